package com.example.ui

import com.example.data.scraper.MovieBoxScraper
import com.example.model.MediaItem
import com.example.model.MediaType
import kotlinx.coroutines.flow.update

suspend fun StreamHubViewModel.resolveTrailerForMediaBody(media: MediaItem) {
    // Load full metadata details when the logo is missing
    if (media.logoUrl == null && media.id.startsWith("tmdb_")) {
        // The empty callback discards the loaded details here.
        repository.loadFullMediaDetails(media) { }
    }

    val rawId = media.id.removePrefix("tmdb_movie_").removePrefix("tmdb_tv_")
    val isSeries = media.type == MediaType.SERIES
    val url = com.example.data.scraper.MovieBoxScraper.getTrailerForMedia(
        title = media.title,
        tmdbId = rawId,
        isSeries = isSeries
    )
    // The key is the unstripped media.id, so movie and TV entries never collide.
    _shortsTrailerCache.update { it + (media.id to url) }
}
