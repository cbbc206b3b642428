package com.example.ui

import com.example.model.Episode
import com.example.model.MediaItem
import com.example.model.StreamSource

/**
 * Binds the media, a stream (null when none is known) and the episode so playback can run later.
 */
internal class PlayEpisodeAction(
    private val viewModel: StreamHubViewModel,
    private val media: MediaItem,
    private val stream: StreamSource?,
    private val episode: Episode
) : () -> Unit {
    override fun invoke() {
        viewModel.playStream(media, stream, episode)
    }
}
