/*
 * Describes one synced watchlist entry as immutable values.
 */
package com.example.data.model

/**
 * Every property has a default, so an instance can be built with no arguments; type starts as
 * "MOVIE".
 */
data class SyncedWatchlistItem(
    val mediaId: String = "",
    val title: String = "",
    val posterUrl: String = "",
    val backdropUrl: String = "",
    val type: String = "MOVIE",
    val year: String = "",
    val rating: Double = 0.0,
    val addedAt: String = ""
)
