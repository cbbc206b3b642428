package com.example.data.scraper

/**
 * Result from a MovieBox scrape operation.
 */
data class MovieBoxResult(
    val title: String,
    val streams: List<ScrapedStream>,
    val dubs: List<DubTrack>,
    val subtitles: List<SubtitleTrack>,
    val trailerUrl: String? = null
)
