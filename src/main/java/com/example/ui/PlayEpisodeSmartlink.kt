package com.example.ui

import com.example.data.MockData
import com.example.model.Episode
import com.example.model.MediaItem

internal class PlayEpisodeSmartlink(
    private val activeMedia: MediaItem,
    private val playWithSmartlink: (action: () -> Unit) -> Unit,
    private val viewModel: StreamHubViewModel
) : (Episode) -> Unit {
    override fun invoke(ep: Episode) {
        // Falls back to the first default stream when the media has none of its own
        val stream = activeMedia.streams.firstOrNull() ?: MockData.defaultStreams.firstOrNull()
        // Stream is null when both lists are empty. The episode action is handed to
        // playWithSmartlink without being run.
        playWithSmartlink(PlayEpisodeAction(viewModel, activeMedia, stream, ep))
    }
}
