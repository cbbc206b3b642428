package com.example.ui

import com.example.model.MediaItem

/**
 * Passes the whole media item, not only its id, to playTrailer.
 */
internal class PlayTrailerAction(
    private val viewModel: StreamHubViewModel,
    private val activeMedia: MediaItem
) : () -> Unit {
    override fun invoke() {
        viewModel.playTrailer(activeMedia)
    }
}
