/*
 * Passes the bound media's id plus the s and e arguments unchanged to toggleEpisodeWatched on the
 * view model.
 */
package com.example.ui

import com.example.model.MediaItem

internal class ToggleEpisodeWatchedAction(
    private val viewModel: StreamHubViewModel,
    private val activeMedia: MediaItem
) : (Int, Int) -> Unit {
    override fun invoke(s: Int, e: Int) {
        viewModel.toggleEpisodeWatched(activeMedia.id, s, e)
    }
}
