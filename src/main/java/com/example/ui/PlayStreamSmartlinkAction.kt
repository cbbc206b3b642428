/*
 * For each chosen stream, builds a PlayStreamAction for the bound media and passes it to
 * playWithSmartlink instead of starting playback directly.
 */
package com.example.ui

import com.example.model.MediaItem
import com.example.model.StreamSource

internal class PlayStreamSmartlinkAction(
    private val playWithSmartlink: (action: () -> Unit) -> Unit,
    private val viewModel: StreamHubViewModel,
    private val activeMedia: MediaItem
) : (StreamSource) -> Unit {
    override fun invoke(stream: StreamSource) {
        playWithSmartlink(PlayStreamAction(viewModel, activeMedia, stream))
    }
}
