package com.example.ui

import com.example.model.Episode
import com.example.model.MediaItem

// Represents a downloaded or downloading media file
data class DownloadedItem(
    val id: String,
    val mediaId: String,
    val title: String,
    val subtitle: String,
    val posterUrl: String?,
    val backdropUrl: String?,
    val videoUrl: String,
    val localFilePath: String = "",
    val fileSizeFormatted: String = "1.2 GB MP4 Direct",
    val isDownloading: Boolean = false,
    val downloadProgress: Float = 1.0f,
    val episode: Episode? = null,
    val mediaItem: MediaItem? = null
)
