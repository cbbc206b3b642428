/*
 * Turns a raw media list into the shorts-page list: it filters by image and genre, optionally
 * narrows to one type, then ranks and removes duplicate ids.
 */
package com.example.ui

import com.example.model.MediaItem
import com.example.model.MediaType

fun filterShortsMedia(items: List<MediaItem>, filterType: MediaType?): List<MediaItem> {
    // Shorts page excludes K-Drama content
    val clean = items
        .filter { !it.posterUrl.isBlank() || !it.backdropUrl.isBlank() }
        .filterNot { media -> media.genres.any { it.contains("KDrama", true) || it.contains("K-Drama", true) || it.contains("Korean", true) } }
    
    // A null filter, or any other type, keeps every type.
    val byType = when (filterType) {
        MediaType.MOVIE -> clean.filter { it.type == MediaType.MOVIE }
        MediaType.SERIES -> clean.filter { it.type == MediaType.SERIES }
        else -> clean
    }
    
    // Deduping after the sort keeps each id's highest-ranked copy.
    return byType
        .sortedWith(
            compareByDescending<MediaItem> { it.year }
                .thenByDescending { it.imdbRating }
                .thenByDescending { it.isPopular }
        )
        .distinctBy { it.id }
}
