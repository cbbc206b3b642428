package com.example.data

import com.example.data.scraper.MovieBoxScraper

/**
 * Fallback trailer for a media id, picked from MovieBoxScraper's fallback pool. The same id always
 * gets the same trailer.
 */
object GlobalMediaFallbacks {
    fun hasValidTrailer(mediaId: String): Boolean = getTrailerUrl(mediaId).startsWith("http")

    fun getTrailerUrl(mediaId: String): String = MovieBoxScraper.getFallbackTrailer(mediaId)
}
