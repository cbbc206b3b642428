/*
 * Selects library media for a tab label, dropping repeated ids.
 */
package com.example.ui

import com.example.model.MediaItem
import com.example.model.MediaType

internal suspend fun filterLibraryMedia(list: List<MediaItem>, filter: String): List<MediaItem>
{
    // Unknown labels fall to else: library items or any with progress above zero.
    val filtered = when (filter) {
        "Movies" -> list.filter { it.inLibrary && it.type == MediaType.MOVIE }
        "Series" -> list.filter { it.inLibrary && it.type == MediaType.SERIES }
        "Continue Watching" -> list.filter { (it.continueWatchingProgress ?: 0f) > 0f }
        "Completed" -> list.filter { it.isWatched }
        "Watchlist" -> list.filter { it.inLibrary && !it.isWatched }
        else -> list.filter { it.inLibrary || (it.continueWatchingProgress ?: 0f) > 0f }
    }
    // distinctBy keeps each id's first occurrence, preserving list order.
    return filtered.distinctBy { it.id }
}
