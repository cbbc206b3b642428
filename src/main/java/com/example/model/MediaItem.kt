package com.example.model

/**
 * Represents a movie, series, channel, or anime.
 */
data class MediaItem(
    val id: String,
    val title: String,
    val type: MediaType,
    val posterUrl: String,
    val backdropUrl: String,
    val logoUrl: String? = null,
    val year: String,
    val runtime: String,
    val imdbRating: Double,
    val genres: List<String>,
    val cast: List<String>,
    val directors: List<String>,
    val summary: String,
    val seasons: List<Season> = emptyList(),
    val streams: List<StreamSource> = emptyList(),
    val trailerUrl: String = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/TearsOfSteel.mp4",
    val inLibrary: Boolean = false,
    val isWatched: Boolean = false,
    val isFeatured: Boolean = false,
    val isPopular: Boolean = false,
    val releaseDate: String = "2026-09-16",
    val continueWatchingProgress: Float? = null,
    val continueWatchingSeason: Int? = null,
    val continueWatchingEpisode: Int? = null,
    val continueWatchingPositionSeconds: Long? = null,
    val continueWatchingDurationSeconds: Long? = null,
    val continueWatchingEpisodeTitle: String? = null,
    val similarMedia: List<MediaItem> = emptyList(),
    val isLocalFile: Boolean = false
)
