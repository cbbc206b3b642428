package com.example.data.scraper

/**
 * Represents an available dub / audio language track for the current title.
 *
 * Each dub has its own [subjectId] / [detailPath] pair.
 */
data class DubTrack(
    val id: String,
    val name: String,
    val language: String,    // display name
    val subjectId: String,
    val detailPath: String = ""
)
