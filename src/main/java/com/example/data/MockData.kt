/*
 * Holds fixed in-memory data as one object: a single stream source, a set of addon configurations,
 * and two empty lists for media items and calendar events. Each value is a read-only property
 * built once, when the object is first accessed, so every caller shares the same list instances
 * and cannot add or remove entries through the read-only List type. Five of the six addon entries
 * are marked installed and three are flagged official. All addon ids begin with "addon_" and are
 * distinct within the list. Code that iterates the media or calendar lists gets no items.
 */
package com.example.data

import com.example.model.AddonItem
import com.example.model.CalendarEvent
import com.example.model.MediaItem
import com.example.model.StreamSource

// Default fallback streams
object MockData {
    /**
     * The only entry has a quality of 1080p, the text "Auto" in place of a concrete size, and a
     * constant seeder count of 100. Its id and provider are plain strings, so code that looks this
     * stream up by id or provider must use exactly these values.
     */
    val defaultStreams = listOf(
        StreamSource(
            id = "default_mb",
            name = "MovieBox Direct MP4",
            quality = "1080p",
            size = "Auto",
            seeders = 100,
            provider = "MovieBox"
        )
    )

    // Empty list of movies.
    val sampleMediaList = emptyList<MediaItem>()

    // Built-in addon configurations
    val sampleAddons = listOf(
        AddonItem(
            id = "addon_torrentio",
            name = "Torrentio",
            description = "High speed multi-source torrent streams provider with RealDebrid, AllDebrid and Premiumize support.",
            version = "1.0.12",
            author = "TheCommunity",
            isInstalled = true,
            types = listOf("Movie", "Series", "4K HDR"),
            isOfficial = false
        ),
        AddonItem(
            id = "addon_watchhub",
            name = "WatchHub",
            description = "Aggregates links to official streaming platforms like Netflix, HBO Max, Prime Video, and Apple TV+.",
            version = "2.1.0",
            author = "Stremio Official",
            isInstalled = true,
            types = listOf("Movie", "Series", "Official Streams"),
            isOfficial = true
        ),
        AddonItem(
            id = "addon_opensubtitles",
            name = "OpenSubtitles v3",
            description = "Multi-language subtitles synchronized automatically with active video stream playback.",
            version = "3.2.0",
            author = "OpenSubtitles",
            isInstalled = true,
            types = listOf("Subtitles", "Multi-Language"),
            isOfficial = true
        ),
        AddonItem(
            id = "addon_cyberflix",
            name = "CyberFlix Catalog",
            description = "Comprehensive catalog organizer for trending Netflix, Disney+, Hulu, and Apple TV+ media.",
            version = "1.5.4",
            author = "CyberFlix",
            isInstalled = false,
            types = listOf("Catalogs", "Trending", "Movie", "Series"),
            isOfficial = false
        ),
        AddonItem(
            id = "addon_tmdb_catalogs",
            name = "The Movie Database (TMDB)",
            description = "Discover popular, trending, and top-rated movies and TV shows from The Movie Database API.",
            version = "4.1.0",
            author = "TMDB Community",
            isInstalled = true,
            types = listOf("Catalog", "Movie", "Series", "TMDB"),
            isOfficial = true
        ),
        AddonItem(
            id = "addon_youtube",
            name = "YouTube Trailers & Streams",
            description = "Stream high-definition official movie trailers, behind-the-scenes teasers, and creator clips.",
            version = "1.8.0",
            author = "Community",
            isInstalled = true,
            types = listOf("Trailers", "YouTube", "4K 60fps"),
            isOfficial = false
        )
    )

    // Empty list of calendar events.
    val calendarEvents = emptyList<CalendarEvent>()
}
