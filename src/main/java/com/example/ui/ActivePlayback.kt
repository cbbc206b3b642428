/*
 * Holds one immutable snapshot of the current playback: the stream URL and media identity, the
 * play state and position, and both the selected and the offered quality, audio dub, subtitle and
 * speed choices.
 */
package com.example.ui

import com.example.model.Episode
import com.example.model.MediaItem

/**
 * Only title, subtitle, videoUrl and mediaId have no defaults; other fields change through copy(),
 * and headers default to a fixed Referer, Origin and User-Agent set.
 */
data class ActivePlayback(
    val title: String,
    val subtitle: String,
    val videoUrl: String,
    val mediaId: String,
    val isPlaying: Boolean = true,
    val currentPositionSeconds: Long = 0L,
    val durationSeconds: Long = 8700L,
    val currentQuality: String = "1080p FHD",
    val availableQualities: List<StreamQualityOption> = emptyList(),
    val selectedAudioTrack: String = "English [Original]",
    val availableDubs: List<DubOption> = emptyList(),
    val selectedSubtitle: String = "Off",
    val availableSubtitles: List<SubtitleOption> = emptyList(),
    val playbackSpeed: Float = 1.0f,
    val isScraping: Boolean = false,
    val headers: Map<String, String> = mapOf(
        "Referer" to "https://mzfi.me/",
        "Origin" to "https://mzfi.me",
        "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
    ),
    val currentEpisode: Episode? = null,
    val allEpisodes: List<Episode> = emptyList(),
    val mediaItem: MediaItem? = null
)
