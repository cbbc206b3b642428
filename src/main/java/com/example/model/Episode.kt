/*
 * Holds one episode's metadata and watch state; defaults let callers omit runtime, overview,
 * thumbnail, watched flag and progress.
 */
package com.example.model

data class Episode(
    val id: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String,
    val airDate: String,
    val runtime: String = "48 min",
    val overview: String = "",
    val thumbnailUrl: String = "",
    val isWatched: Boolean = false,
    val progress: Float = 0f
)
