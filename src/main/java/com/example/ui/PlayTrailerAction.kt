/*
 * A deferred action bound to one media item that plays its trailer when invoked.
 */
package com.example.ui

import com.example.model.MediaItem

internal class PlayTrailerAction(
    val viewModel: StreamHubViewModel,
    val media: MediaItem
) : () -> Unit {
    override fun invoke() {
        viewModel.playTrailer(media)
    }
}
