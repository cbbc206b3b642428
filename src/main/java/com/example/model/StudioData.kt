/*
 * Defines the fixed, ordered catalog of 24 StudioItem entries that the rest of the program can
 * read through StudioData.allStudios. Each entry pairs a display name and a relative logo path
 * with a StudioCategory and one or more numeric identifiers. StudioItem turns these into request
 * values: fullLogoUrl prefixes the relative path with the TMDb image base, and the effective
 * network and company params pick the pipe-joined query string when present, else the single ID.
 * Every entry sets at least a networkId or a companyId, so at least one effective param is
 * non-null for each.
 */
package com.example.model

/**
 * Entries use only STREAMING, NETWORK and PRODUCTION, so none would match a filter on ALL by
 * equality. The string ids are unique, but numeric IDs can repeat: companyId 2 appears on both
 * disney_plus and disney_pictures. The value 174 is a companyId for warner_bros and a networkId
 * for amc, and these sit in different fields. Worked example: hbo_max has networkId 49 and
 * networkQuery "49|3186", so effectiveNetworkParam yields "49|3186" and effectiveCompanyParam
 * yields "3268". For hulu, both company fields are null, so its effectiveCompanyParam is null.
 * Every originCountry is "US" except vivamax, which is "PH".
 */
object StudioData {
    
    // Curated streaming services, networks and studios with their TMDB IDs
    val allStudios = listOf(
        StudioItem(
            id = "netflix",
            name = "Netflix",
            logoPath = "/wwemzKWzjKYJFfCeiB57q3r4Bcm.png",
            category = StudioCategory.STREAMING,
            networkId = 213,
            companyId = 178464,
            originCountry = "US",
            description = "Netflix Originals & Premieres"
        ),
        StudioItem(
            id = "vivamax",
            name = "Vivamax",
            logoPath = "/25oYoXHsfWYlddAzJSBReajN3BM.png",
            category = StudioCategory.STREAMING,
            companyId = 149142,
            companyQuery = "149142|9993",
            originCountry = "PH",
            description = "Viva Films & Vivamax Exclusives"
        ),
        StudioItem(
            id = "apple",
            name = "Apple TV+",
            logoPath = "/bngHRFi794mnMq34gfVcm9nDxN1.png",
            category = StudioCategory.STREAMING,
            networkId = 2552,
            companyId = 194232,
            originCountry = "US",
            description = "Apple Original Films & Series"
        ),
        StudioItem(
            id = "shudder",
            name = "Shudder",
            logoPath = "/c0Qhy9uvdXfvAZQ9e8GnT5Nb75m.png",
            category = StudioCategory.STREAMING,
            companyId = 142877,
            companyQuery = "142877|51159",
            originCountry = "US",
            description = "Horror, Thriller & Supernatural"
        ),
        StudioItem(
            id = "disney_plus",
            name = "Disney+",
            logoPath = "/1edZOYAfoyZyZ3rklNSiUpXX30Q.png",
            category = StudioCategory.STREAMING,
            networkId = 2739,
            companyId = 2,
            originCountry = "US",
            description = "Disney, Pixar & Marvel Originals"
        ),
        StudioItem(
            id = "hbo_max",
            name = "HBO / Max",
            logoPath = "/tuomPhY2UtuPTqqFnKMVHvSb724.png",
            category = StudioCategory.STREAMING,
            networkId = 49,
            companyId = 3268,
            networkQuery = "49|3186",
            originCountry = "US",
            description = "HBO Originals & Warner Bros."
        ),
        StudioItem(
            id = "prime_video",
            name = "Prime Video",
            logoPath = "/w7HfLNm9CWwRmAMU58udl2L7We7.png",
            category = StudioCategory.STREAMING,
            networkId = 1024,
            companyId = 20580,
            originCountry = "US",
            description = "Amazon MGM Studios & Originals"
        ),
        StudioItem(
            id = "paramount_plus",
            name = "Paramount+",
            logoPath = "/fi83B1oztoS47xxcemFdPMhIzK.png",
            category = StudioCategory.STREAMING,
            networkId = 4330,
            companyId = 4,
            originCountry = "US",
            description = "Paramount Pictures & CBS Series"
        ),
        StudioItem(
            id = "hulu",
            name = "Hulu",
            logoPath = "/pqUTCleNUiTLAVlelGxUgWn1ELh.png",
            category = StudioCategory.STREAMING,
            networkId = 453,
            originCountry = "US",
            description = "Hulu Exclusives & FX Shows"
        ),
        StudioItem(
            id = "peacock",
            name = "Peacock",
            logoPath = "/gIAcGTjKKr0KOHL5s4O36roJ8p7.png",
            category = StudioCategory.STREAMING,
            networkId = 3353,
            originCountry = "US",
            description = "NBCUniversal Exclusives"
        ),
        StudioItem(
            id = "a24",
            name = "A24",
            logoPath = "/1ZXsGaFPgrgS6ZZGS37AqD5uU12.png",
            category = StudioCategory.PRODUCTION,
            companyId = 41077,
            originCountry = "US",
            description = "Acclaimed Indie Cinema"
        ),
        
        StudioItem(
            id = "warner_bros",
            name = "Warner Bros.",
            logoPath = "/zhD3hhtKB5qyv7ZeL4uLpNxgMVU.png",
            category = StudioCategory.PRODUCTION,
            companyId = 174,
            originCountry = "US",
            description = "Warner Bros. Pictures"
        ),
        StudioItem(
            id = "universal",
            name = "Universal",
            logoPath = "/8lvHyhjr8oUKOOy2dKXoALWKdp0.png",
            category = StudioCategory.PRODUCTION,
            companyId = 33,
            originCountry = "US",
            description = "Universal Pictures"
        ),
        StudioItem(
            id = "marvel",
            name = "Marvel Studios",
            logoPath = "/hUzeosd33nzE5MCNsZxCGEKTXaQ.png",
            category = StudioCategory.PRODUCTION,
            companyId = 420,
            originCountry = "US",
            description = "Marvel Cinematic Universe"
        ),
        StudioItem(
            id = "columbia",
            name = "Columbia",
            logoPath = "/71BqEFAF4V3qjjMPCpLuyJFB9A.png",
            category = StudioCategory.PRODUCTION,
            companyId = 5,
            originCountry = "US",
            description = "Columbia Pictures"
        ),
        StudioItem(
            id = "lionsgate",
            name = "Lionsgate",
            logoPath = "/cisLn1YAUuptXVBa0xjq7ST9cH0.png",
            category = StudioCategory.PRODUCTION,
            companyId = 1632,
            originCountry = "US",
            description = "Lionsgate Films & TV"
        ),
        StudioItem(
            id = "crunchyroll",
            name = "Crunchyroll",
            logoPath = "/qqyXcZlJQKlRmAD1TCKV7mGLQlt.png",
            category = StudioCategory.STREAMING,
            networkId = 1112,
            originCountry = "US",
            description = "World's Largest Anime Library"
        ),
        StudioItem(
            id = "amc",
            name = "AMC+",
            logoPath = "/pmvRmATOCaDykE6JrVoeYxlFHw3.png",
            category = StudioCategory.NETWORK,
            networkId = 174,
            networkQuery = "174|3919",
            originCountry = "US",
            description = "AMC Networks & Shudder"
        ),
        StudioItem(
            id = "starz",
            name = "STARZ",
            logoPath = "/qx3Y9LCaK4mq1ykFuDIfjshlo3U.png",
            category = StudioCategory.NETWORK,
            networkId = 318,
            originCountry = "US",
            description = "STARZ Original Series"
        ),
        StudioItem(
            id = "disney_pictures",
            name = "Walt Disney",
            logoPath = "/wdrCwmRnLFJhEoH8GSfymY85KHT.png",
            category = StudioCategory.PRODUCTION,
            companyId = 2,
            originCountry = "US",
            description = "Walt Disney Pictures"
        ),
        StudioItem(
            id = "lucasfilm",
            name = "Lucasfilm",
            logoPath = "/o86DbpburjxrqAzEDhXZcyE8pDb.png",
            category = StudioCategory.PRODUCTION,
            companyId = 1,
            originCountry = "US",
            description = "Star Wars & Indiana Jones"
        ),
        StudioItem(
            id = "century20",
            name = "20th Century",
            logoPath = "/qZCc1lty5FzX3294JnstNxJPRho.png",
            category = StudioCategory.PRODUCTION,
            companyId = 25,
            originCountry = "US",
            description = "20th Century Studios"
        ),
        StudioItem(
            id = "sony_pictures",
            name = "Sony Pictures",
            logoPath = "/GagSvqWlyPdkFOSRI3J5q4Hj9q.png",
            category = StudioCategory.PRODUCTION,
            companyId = 34,
            originCountry = "US",
            description = "Sony Pictures Entertainment"
        ),
        StudioItem(
            id = "showtime",
            name = "Showtime",
            logoPath = "/Allse9kbjiP6ExaQrnSpIhkurEi.png",
            category = StudioCategory.NETWORK,
            networkId = 67,
            originCountry = "US",
            description = "Showtime Championship & Drama"
        )
    )
}
