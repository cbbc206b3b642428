/*
 * Plays the bound episode through the view model; the stream argument is omitted, so its default
 * applies.
 */
package com.example.ui

import com.example.model.Episode
import com.example.model.MediaItem

internal class PlayEpisodeOnlyAction(
    private val viewModel: StreamHubViewModel,
    private val media: MediaItem,
    private val episode: Episode
) : () -> Unit {
    override fun invoke() {
        viewModel.playStream(media, episode = episode)
    }
}
