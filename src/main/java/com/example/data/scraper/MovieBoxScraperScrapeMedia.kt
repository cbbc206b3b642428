package com.example.data.scraper

import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

suspend fun MovieBoxScraper.scrapeMedia(
    title: String,
    tmdbId: String?,
    dubLanguage: String,
    isTv: Boolean,
    year: String?,
    season: Int,
    episode: Int
): MovieBoxResult = withContext(Dispatchers.IO) {
    // The token is fetched once and reused for search, detail, play and download. When it is
    // blank, requests are sent without an Authorization header.
    val sessionToken = getMovieBoxSessionToken()
    var subjectId = ""
    var detailPath = ""
    val cleanTitle = title.trim()
    val cleanKey = cleanTitle.lowercase(Locale.ROOT)

    // 1. Check if tmdbId is a numeric subject ID (10+ digits for MovieBox subject IDs)
    if (!tmdbId.isNullOrBlank() && tmdbId.matches(Regex("\\d{10,}"))) {
        subjectId = tmdbId
    }

    // 2. Fallback mapping if still empty
    if (subjectId.isBlank()) {
        // The title lookup's let returns Unit when it hits, so the elvis branch runs only when the
        // lowercased title is not a key. The raw tmdbId is then tried as a key.
        KNOWN_TARGETS[cleanKey]?.let {
            subjectId = it.first
            detailPath = it.second
        } ?: tmdbId?.let { tmdbKey -> 
            KNOWN_TARGETS[tmdbKey]?.let {
                subjectId = it.first
                detailPath = it.second
            }
        }
    }

    // 3. Search MovieBox for matching ID if still blank
    if (subjectId.isBlank()) {
        val queriesToTry = mutableListOf<String>()
        queriesToTry.add(cleanTitle)
        if (cleanTitle.contains(":") || cleanTitle.contains("-")) {
            // Splits at the first ':' or '-' of either kind. "Spider-Man: No Way Home" gives
            // "Spider", so hyphenated titles are cut to their first word.
            val shortTitle = cleanTitle.split(":", "-")[0].trim()
            if (shortTitle.isNotBlank() && !queriesToTry.contains(shortTitle)) {
                queriesToTry.add(shortTitle)
            }
        }

        val queryHasAdult = containsAdultContent(cleanTitle)

        for (query in queriesToTry) {
            // Later queries run only if every earlier query failed to produce a subject ID.
            if (subjectId.isNotBlank()) break
            val searchUrl = "https://h5-api.aoneroom.com/wefeed-h5api-bff/subject/search"
            try {
                val jsonBody = JSONObject().apply {
                    put("keyword", query)
                    put("page", 1)
                    put("perPage", 15)
                    put("subjectType", 0)
                }
                val reqBuilder = Request.Builder()
                    .url(searchUrl)
                    .header("Accept", "application/json, text/plain, */*")
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
                    .header("Referer", "https://mzfi.me/search-result?keyword=$query")
                    .header("Origin", "https://mzfi.me")
                    .header("X-Client-Info", "{\"timezone\":\"Asia/Manila\"}")
                    .header("X-Request-Lang", "en")
                    .header("X-No-High-Risk-Restrict", "0")
                    .header("X-Vip-Restrict", "0")
                
                if (sessionToken.isNotBlank()) {
                    reqBuilder.header("Authorization", "Bearer $sessionToken")
                }
                
                val req = reqBuilder.post(jsonBody.toString().toRequestBody("application/json".toMediaType())).build()
                httpClient.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) {
                        // An empty or non-JSON body makes JSONObject throw. The catch below logs
                        // it and the loop moves on to the next query.
                        val sData = JSONObject(resp.body?.string() ?: "")
                        val items = sData.optJSONObject("data")?.optJSONArray("items") ?: JSONArray()
                        
                        // Intelligent Matching Logic
                        var bestCandidateItem: JSONObject? = null
                        // The starting value is below any score, so the first item always becomes
                        // the candidate. Whether it is used is decided at the -500 threshold after
                        // the loop.
                        var bestCandidateScore = -9999
                        
                        val normTarget = normalizeTitleForMatching(cleanTitle, isTv)
                        val targetWords = normTarget.split(Regex("\\s+")).filter { it.length > 1 }.toSet()
                        val cleanTargetYear = year?.filter { it.isDigit() }?.take(4)

                        for (i in 0 until items.length()) {
                            val item = items.optJSONObject(i) ?: continue
                            val sTitle = item.optString("title")
                            val sDesc = item.optString("description")
                            val sDetail = item.optString("detailPath")
                            val sType = item.optInt("subjectType")
                            var sDate = item.optString("releaseDate")
                            if (sDate.isNullOrBlank()) {
                                sDate = item.optString("year")
                            }

                            val fullCandidateText = "$sTitle $sDesc $sDetail".lowercase(Locale.ROOT)
                            // Only accept adult items if user explicitly searched terms related to it
                            if (!queryHasAdult && containsAdultContent(fullCandidateText)) {
                                continue
                            }

                            // An item counts as TV when subjectType is 2 or its title contains "S"
                            // plus digits or "Season", in any case, anywhere in the title.
                            var isTvItem = sType == 2 || sTitle.contains(Regex("S\\d+|Season", RegexOption.IGNORE_CASE))
                            var score = 0

                            // A. TV vs Movie Alignment
                            if (isTv) {
                                // A type mismatch costs 600. Without title or year points such an
                                // item stays under the -500 acceptance threshold.
                                if (isTvItem) score += 350 else score -= 600
                            } else {
                                if (!isTvItem) score += 350 else score -= 600
                            }

                            // B. Title Keyword similarity & absolute exact match
                            val normCandidate = normalizeTitleForMatching(sTitle, isTv)
                            if (normTarget.isNotBlank() && normCandidate == normTarget) {
                                // For a TV request, a TV item with an exact normalized match, 3
                                // shared words, no extra words and the same year scores 350 + 1000
                                // + 360 + 500 = 2210.
                                score += 1000 // divine match from normalization
                            }

                            // Word level overlap score
                            val candidateWords = normCandidate.split(Regex("\\s+")).filter { it.length > 1 }.toSet()
                            val matchingWords = targetWords.intersect(candidateWords).size
                            // Only words longer than one character count on either side, so single
                            // letters and digits neither add nor subtract.
                            score += matchingWords * 120

                            // Word level penalization (unmatched words decrease confidence)
                            val extraWords = candidateWords.subtract(targetWords).size
                            score -= extraWords * 15

                            // C. Season Matching boost for TV Series
                            if (isTv && season > 0) {
                                // Match strings like "S2", "Season 2", "S1-S5"
                                val sePattern = Regex("\\b(s$season\\b|s1-s\\d+|season\\s*$season\\b)", RegexOption.IGNORE_CASE)
                                if (sePattern.containsMatchIn(sTitle)) {
                                    score += 250
                                }
                            }

                            // D. Year proximity verification
                            val candYear = sDate.filter { it.isDigit() }.take(4)
                            if (!cleanTargetYear.isNullOrBlank() && candYear.length == 4) {
                                if (candYear == cleanTargetYear) {
                                    score += 500
                                } else {
                                    val candYearInt = candYear.toIntOrNull() ?: 0
                                    val targetYearInt = cleanTargetYear.toIntOrNull() ?: 0
                                    val yearDiff = Math.abs(candYearInt - targetYearInt)
                                    // A gap of 1–2 years adds 100 and a gap of exactly 3 changes
                                    // nothing. Above 3 it costs 50 per year, capped at 450: 5
                                    // years costs 250, and 9 or more costs 450.
                                    if (yearDiff in 1..2) {
                                        score += 100
                                    } else if (yearDiff > 3) {
                                        score -= minOf(450, yearDiff * 50)
                                    }
                                }
                            }

                            // Strict '>' means a tie keeps the earlier item, so the API's result
                            // order breaks ties.
                            if (score > bestCandidateScore) {
                                bestCandidateScore = score
                                bestCandidateItem = item
                            }
                        }

                        bestCandidateItem?.let { bestItem ->
                            if (bestCandidateScore > -500) {
                                subjectId = bestItem.optString("subjectId")
                                detailPath = bestItem.optString("detailPath")
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                logW("MovieBoxScraper", "Search error for '$query': ${e.message}")
            }
        }
    }

    val allStreams = mutableListOf<ScrapedStream>()
    val allDubs = mutableListOf<DubTrack>()
    val allSubtitles = mutableListOf<SubtitleTrack>()
    val seenStreamUrls = mutableSetOf<String>()
    var extractedTrailerUrl: String? = null

    // Extract detail and support dubs
    if (subjectId.isNotBlank() || detailPath.isNotBlank()) {
        try {
            // detailPath is preferred over subjectId as the detail lookup key when both are known.
            val detailParam = if (detailPath.isNotBlank()) "detailPath=$detailPath" else "subjectId=$subjectId"
            val dUrl = "https://h5-api.aoneroom.com/wefeed-h5api-bff/detail?$detailParam"
            val referer = "https://mzfi.me/spa/videoPlayPage/movies/${detailPath.ifBlank { "item" }}?id=$subjectId&type=/movie/detail"
            
            val reqBuilder = Request.Builder()
                .url(dUrl)
                .header("Accept", "application/json, text/plain, */*")
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
                .header("Referer", referer)
                .header("Origin", "https://mzfi.me")
                .header("X-Client-Info", "{\"timezone\":\"Asia/Manila\"}")
                .header("X-Request-Lang", "en")
                .header("X-No-High-Risk-Restrict", "0")
                .header("X-Vip-Restrict", "0")
                
            if (sessionToken.isNotBlank()) {
                reqBuilder.header("Authorization", "Bearer $sessionToken")
            }

            httpClient.newCall(reqBuilder.build()).execute().use { dResp ->
                if (dResp.isSuccessful) {
                    val dBody = dResp.body?.string() ?: ""
                    val dObj = JSONObject(dBody)
                    val subjectObj = dObj.optJSONObject("data")?.optJSONObject("subject")
                    if (subjectObj != null) {
                        // Values from the detail response only fill fields that are still blank.
                        // An ID from tmdbId, the mapping or search is never replaced.
                        if (subjectId.isBlank()) subjectId = subjectObj.optString("subjectId")
                        if (detailPath.isBlank()) detailPath = subjectObj.optString("detailPath")

                        // Extract trailer URL
                        val trailerObj = subjectObj.optJSONObject("trailer")
                        val vAddr = trailerObj?.optJSONObject("videoAddress")?.optString("url")?.takeIf { it.startsWith("http") }
                        // If "videoAddress" is an object, optString returns its JSON text starting
                        // with "{", which fails the http check. The nested form is read separately
                        // above.
                        val directUrl = trailerObj?.optString("videoAddress")?.takeIf { it.startsWith("http") }
                        val urlKey = trailerObj?.optString("url")?.takeIf { it.startsWith("http") }
                        val playUrlKey = trailerObj?.optString("playUrl")?.takeIf { it.startsWith("http") }
                        val direct = subjectObj.optString("trailerUrl").takeIf { it.startsWith("http") }
                        // First http URL wins in this order: nested videoAddress.url, then
                        // videoAddress as a string, then url, then playUrl, then the subject-level
                        // trailerUrl.
                        extractedTrailerUrl = vAddr ?: directUrl ?: urlKey ?: playUrlKey ?: direct

                        // Dubs population
                        val dubsArr = subjectObj.optJSONArray("dubs")
                        if (dubsArr != null) {
                            for (d in 0 until dubsArr.length()) {
                                val dubItem = dubsArr.optJSONObject(d) ?: continue
                                val dSubId = dubItem.optString("subjectId")
                                val dLanName = dubItem.optString("lanName")
                                val dLanCode = dubItem.optString("lanCode")
                                val dPath = dubItem.optString("detailPath")
                                
                                val formattedLang = formatDubLanguage(dLanName, dLanCode)
                                val dubTrack = DubTrack(
                                    id = "dub_$dSubId",
                                    name = formattedLang,
                                    language = formattedLang,
                                    subjectId = dSubId,
                                    detailPath = dPath
                                )
                                allDubs.add(dubTrack)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            logW("MovieBoxScraper", "Detail fetch error: ${e.message}")
        }
    }

    // Add a default English dub if none exists
    if (allDubs.isEmpty() && subjectId.isNotBlank()) {
        allDubs.add(
            DubTrack(
                id = "dub_$subjectId",
                name = "English [Original]",
                language = "English",
                subjectId = subjectId,
                detailPath = detailPath
            )
        )
    }

    /**
     * Helper utility to hit the /subject/play and /subject/download endpoints
     * and populate streams + subtitles for a specific subject variation.
     */
    fun fetchStreamsForSubject(
        sId: String,
        sPath: String,
        languageName: String
    ) {
        val hasPath = sPath.isNotBlank()
        val dParam = if (hasPath) "&detailPath=$sPath" else ""
        val referer = "https://mzfi.me/spa/videoPlayPage/movies/${if (sPath.isBlank()) "item" else sPath}?id=$sId&type=/movie/detail"
        
        val baseBuilder = Request.Builder()
            .header("Accept", "application/json, text/plain, */*")
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
            .header("Referer", referer)
            .header("Origin", "https://mzfi.me")
            .header("X-Client-Info", "{\"timezone\":\"Asia/Manila\"}")
            .header("X-Request-Lang", "en")
            .header("X-No-High-Risk-Restrict", "0")
            .header("X-Vip-Restrict", "0")
            
        if (sessionToken.isNotBlank()) {
            baseBuilder.header("Authorization", "Bearer $sessionToken")
        }

        // TV: try the requested season/episode, then se=1, ep=1, then se=0, ep=0.
        // Movies only use se=0, ep=0.
        val attempts = mutableListOf<Pair<Int, Int>>()
        if (isTv) {
            // Non-positive season or episode numbers are treated as 1. Season 3 episode 5 tries
            // (3,5), (1,1), (0,0). Season 0 episode 0 tries only (1,1), (0,0).
            val targetSe = if (season <= 0) 1 else season
            val targetEp = if (episode <= 0) 1 else episode
            attempts.add(Pair(targetSe, targetEp))
            if (targetSe != 1 || targetEp != 1) {
                attempts.add(Pair(1, 1))
            }
            attempts.add(Pair(0, 0))
        } else {
            attempts.add(Pair(0, 0))
        }

        var streamsFound = false
        for ((se, ep) in attempts) {
            // streamsFound is set only when a new URL is added. A response whose streams are all
            // already seen moves on to the next attempt. Captions are collected from every
            // response that is tried.
            if (streamsFound) break
            val playUrl = "https://h5-api.aoneroom.com/wefeed-h5api-bff/subject/play?subjectId=$sId&se=$se&ep=$ep$dParam"
            try {
                // The shared builder keeps its headers, and url() replaces the previous attempt's
                // URL on each call.
                val pReq = baseBuilder.url(playUrl).build()
                httpClient.newCall(pReq).execute().use { pResp ->
                    if (pResp.isSuccessful) {
                        val pBody = pResp.body?.string() ?: ""
                        val pData = JSONObject(pBody).optJSONObject("data")

                        val strArr = pData?.optJSONArray("streams")
                        if (strArr != null && strArr.length() > 0) {
                            for (s in 0 until strArr.length()) {
                                val st = strArr.optJSONObject(s) ?: continue
                                val url = st.optString("url")
                                if (url.startsWith("http") && !seenStreamUrls.contains(url)) {
                                    seenStreamUrls.add(url)
                                    
                                    // "resolutions" is read before "resolution", defaulting to
                                    // "1080". The download branch reverses the order and defaults
                                    // to "720".
                                    val rawRes = st.optString("resolutions", st.optString("resolution", "1080"))
                                    val res = parseResolution(rawRes)
                                    val qualityTag = formatQualityTag(res)
                                    val fmt = st.optString("format", "MP4").uppercase(Locale.ROOT)
                                    val sizeBytes = st.optLong("size", 0)
                                    // Integer MiB: 1,572,864,000 bytes gives "1500 MB". Size 0 or
                                    // missing shows the quality tag instead.
                                    val sizeFmt = if (sizeBytes > 0) "${(sizeBytes / 1024 / 1024).toInt()} MB" else "$qualityTag Direct"
                                    
                                    allStreams.add(
                                        ScrapedStream(
                                            id = "stream_${sId}_${res}_play_${se}_$ep",
                                            name = "$languageName - $qualityTag",
                                            quality = qualityTag,
                                            resolution = res,
                                            format = fmt,
                                            url = url,
                                            language = languageName,
                                            size = sizeFmt
                                        )
                                    )
                                    streamsFound = true
                                }
                            }
                        }

                        // Populate Subtitles captions
                        val capArr = pData?.optJSONArray("captions")
                        if (capArr != null) {
                            for (c in 0 until capArr.length()) {
                                val cap = capArr.optJSONObject(c) ?: continue
                                val cUrl = cap.optString("url")
                                if (cUrl.startsWith("http")) {
                                    val lanName = cap.optString("lanName", "English")
                                    val lanCode = cap.optString("lan", "en")
                                    // Subtitles are deduplicated by URL across all subjects and
                                    // attempts. IDs come from the list size, so they run sub_0,
                                    // sub_1, … in order of discovery.
                                    if (allSubtitles.none { it.url == cUrl }) {
                                        allSubtitles.add(SubtitleTrack("sub_${allSubtitles.size}", lanName, lanCode, cUrl))
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                logW("MovieBoxScraper", "Play fetch error for $sId (se=$se, ep=$ep): ${e.message}")
            }
        }

        // Fallback to /subject/download if play returned nothing
        if (!streamsFound) {
            // The download fallback always asks for se=1, ep=1, whatever season and episode were
            // requested. It runs only when no play attempt added a stream.
            val dlUrl = "https://h5-api.aoneroom.com/wefeed-h5api-bff/subject/download?subjectId=$sId&se=1&ep=1$dParam"
            try {
                val dlReq = baseBuilder.url(dlUrl).build()
                httpClient.newCall(dlReq).execute().use { dlResp ->
                    if (dlResp.isSuccessful) {
                        val dlBody = dlResp.body?.string() ?: ""
                        val dlData = JSONObject(dlBody).optJSONObject("data")
                        val downloadsArr = dlData?.optJSONArray("downloads")
                        if (downloadsArr != null) {
                            for (d in 0 until downloadsArr.length()) {
                                val dl = downloadsArr.optJSONObject(d) ?: continue
                                val url = dl.optString("url")
                                if (url.startsWith("http") && !seenStreamUrls.contains(url)) {
                                    seenStreamUrls.add(url)
                                    
                                    val rawRes = dl.optString("resolution", dl.optString("resolutions", "720"))
                                    val res = parseResolution(rawRes)
                                    val qualityTag = formatQualityTag(res)
                                    val fmt = "MP4"
                                    val sizeBytes = dl.optLong("size", 0)
                                    val sizeFmt = if (sizeBytes > 0) "${(sizeBytes / 1024 / 1024).toInt()} MB" else "$qualityTag MP4"
                                    
                                    allStreams.add(
                                        ScrapedStream(
                                            id = "stream_${sId}_${res}_dl",
                                            name = "$languageName - $qualityTag",
                                            quality = qualityTag,
                                            resolution = res,
                                            format = fmt,
                                            url = url,
                                            language = languageName,
                                            size = sizeFmt
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                logW("MovieBoxScraper", "Download fetch error for $sId: ${e.message}")
            }
        }
    }

    // 1. Check requested dub first
    if (subjectId.isNotBlank()) {
        // The requested dub is fetched first. The stable sort below then keeps its streams ahead
        // of other dubs at the same resolution.
        fetchStreamsForSubject(subjectId, detailPath, dubLanguage)
    }

    // 1.5 Fetch streams for up to five other dub tracks
    val audioDubCandidates = allDubs.filter { it.subjectId != subjectId }
    audioDubCandidates.take(5).forEach { dub ->
        fetchStreamsForSubject(dub.subjectId, dub.detailPath, dub.language)
    }

    // 2. Sort streams by resolution descending
    if (allStreams.size > 1) {
        allStreams.sortByDescending { it.resolution }
    }

    // 3. Universal safety fallback: Trailer if no playable streams found at all
    if (allStreams.isEmpty()) {
        // The trailer is used only when no stream came from play or download for any subject. If
        // the detail response had no trailer, getFallbackTrailer is asked by title. A blank result
        // adds nothing.
        val safeTrailer = extractedTrailerUrl?.takeIf { it.startsWith("http") } ?: getFallbackTrailer(cleanTitle)
        if (safeTrailer.isNotBlank()) {
            allStreams.add(
                ScrapedStream(
                    id = "mb_stream_trailer",
                    name = "MovieBox - Official Trailer (HD)",
                    quality = "720p HD",
                    resolution = 720,
                    format = "MP4",
                    url = safeTrailer,
                    language = "English [Original]",
                    size = "Preview MP4"
                )
            )
        }
    }

    // Default dubs if none exist to guarantee a usable array
    if (allDubs.isEmpty() && subjectId.isNotBlank()) {
        allDubs.add(DubTrack("dub_en", "English [Original]", "English", subjectId, detailPath))
    }

    logD("MovieBoxScraper", "Scraping finished for '$cleanTitle': ${allStreams.size} streams, ${allDubs.size} dubs, ${allSubtitles.size} subs")
    
    MovieBoxResult(
        title = cleanTitle,
        streams = allStreams,
        dubs = allDubs,
        subtitles = allSubtitles,
        trailerUrl = extractedTrailerUrl
    )
}
