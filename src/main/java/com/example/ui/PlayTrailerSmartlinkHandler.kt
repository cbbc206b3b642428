/*
 * Wraps the media in PlayTrailerAction and hands it to playWithSmartlink, so the trailer starts
 * only when that action runs.
 */
package com.example.ui

import com.example.model.MediaItem

internal class PlayTrailerSmartlinkHandler(
    val playWithSmartlink: ((() -> Unit) -> Unit),
    val viewModel: StreamHubViewModel
) : (MediaItem) -> Unit {
    override fun invoke(media: MediaItem) {
        playWithSmartlink(PlayTrailerAction(viewModel, media))
    }
}
