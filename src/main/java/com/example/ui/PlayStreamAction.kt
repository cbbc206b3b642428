/*
 * Plays a fixed stream of the bound media through the view model; PlayStreamSmartlinkAction builds
 * one per chosen stream.
 */
package com.example.ui

import com.example.model.MediaItem
import com.example.model.StreamSource

internal class PlayStreamAction(
    private val viewModel: StreamHubViewModel,
    private val activeMedia: MediaItem,
    private val stream: StreamSource
) : () -> Unit {
    override fun invoke() {
        viewModel.playStream(activeMedia, stream)
    }
}
