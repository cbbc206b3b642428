package com.example.data.scraper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Scrape trailer URL for a specific movie/TV show by title.
 * Uses a 3-tier strategy:
 *   1. Homepage dump match (exact title, then normalized title; no HTTP)
 *   2. Search fallback — scrape the title and use its trailer or a direct stream
 *   3. Fallback trailer
 */
internal suspend fun MovieBoxScraper.getTrailerForMedia(
    title: String,
    isTv:  Boolean,
    tmdbId: String
): String? = withContext(Dispatchers.IO) {
    val cleanTitle = title.trim().lowercase()

    // --- TIER 1: Homepage dump match ---
    val normTarget = normalizeTitleForMatching(title, isTv)
    // Exact lookup keys on the trimmed, lowercased title. Normalized matching only runs when that
    // misses.
    var homepageMatch = MOVIEBOX_TRAILERS_BY_TITLE[cleanTitle]
    if (homepageMatch == null) {
        homepageMatch = MOVIEBOX_TRAILERS_BY_TITLE.entries
            .firstOrNull { (dumpTitle, _) ->
                val normDump = normalizeTitleForMatching(dumpTitle, isTv)
                // Blank normalized titles are skipped so that two titles that both normalize to
                // nothing never match. The first match in iteration order wins.
                normDump.isNotBlank() && normDump == normTarget
            }?.value
    }
    if (!homepageMatch.isNullOrBlank()) {
        return@withContext homepageMatch
    }

    // --- TIER 2: Search fallback — scrape the show by title ---
    try {
        val result = scrapeMedia(title, tmdbId, isTv)
        val trailerUrl = result.trailerUrl
        if (!trailerUrl.isNullOrBlank()) {
            // Cache it for future lookups
            MOVIEBOX_TRAILERS_BY_TITLE[cleanTitle] = trailerUrl
            return@withContext trailerUrl
        }

        // No parsed trailer: use a direct stream, preferring MP4
        if (result.streams.isNotEmpty()) {
            val fallbackStream = result.streams.firstOrNull { stream ->
                stream.format.equals("MP4", ignoreCase = true)
            } ?: result.streams.first()
            // A non-http stream URL is skipped, so the lookup falls through to the fallback
            // trailer.
            if (fallbackStream.url.startsWith("http")) {
                return@withContext fallbackStream.url
            }
        }
    } catch (e: Exception) {
        logW("MovieBoxScraper", "Failed to get trailer for '$title': ${e.message}")
    }

    // --- TIER 3: No trailer found, use the fallback ---
    getFallbackTrailer(title + tmdbId)
}
