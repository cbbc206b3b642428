/*
 * On each invocation, builds a PlayTrailerAction for the bound media and passes it to
 * playWithSmartlink instead of running it directly.
 */
package com.example.ui

import com.example.model.MediaItem

internal class PlayTrailerSmartlinkAction(
    private val playWithSmartlink: (action: () -> Unit) -> Unit,
    private val viewModel: StreamHubViewModel,
    private val activeMedia: MediaItem
) : () -> Unit {
    override fun invoke() {
        playWithSmartlink(PlayTrailerAction(viewModel, activeMedia))
    }
}
