package com.example.model

/**
 * Represents a season of a series and its episodes.
 */
data class Season(
    val seasonNumber: Int,
    val title: String = "Season $seasonNumber",
    val episodes: List<Episode>
)
