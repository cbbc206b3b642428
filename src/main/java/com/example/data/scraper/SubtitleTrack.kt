package com.example.data.scraper

/**
 * A class representing a subtitle track in a specific language.
 */
data class SubtitleTrack(
    val id: String,
    val languageName: String,
    val languageCode: String,
    val url: String
)
