/*
 * Invoking calls toggleWatched on the view model with the bound media's id.
 */
package com.example.ui

import com.example.model.MediaItem

internal class ToggleWatchedAction(
    private val viewModel: StreamHubViewModel,
    private val activeMedia: MediaItem
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleWatched(activeMedia.id)
    }
}
