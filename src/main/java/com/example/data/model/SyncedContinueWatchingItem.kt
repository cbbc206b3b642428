/*
 * Describes one synced continue-watching entry as immutable values.
 */
package com.example.data.model

/**
 * Every property has a default, so an instance can be built with no arguments; the season and
 * episode fields stay null unless they are set.
 */
data class SyncedContinueWatchingItem(
    val mediaId: String = "",
    val title: String = "",
    val posterUrl: String = "",
    val backdropUrl: String = "",
    val type: String = "MOVIE",
    val progress: Double = 0.0,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val episodeTitle: String? = null,
    val updatedAt: String = ""
)
