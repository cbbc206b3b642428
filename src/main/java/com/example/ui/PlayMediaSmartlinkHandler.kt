/*
 * Gives playWithSmartlink a deferred action that resumes series or plays a stream for other types;
 * nothing starts until invoked.
 */
package com.example.ui

import com.example.model.MediaItem

internal class PlayMediaSmartlinkHandler(
    val playWithSmartlink: ((() -> Unit) -> Unit),
    val viewModel: StreamHubViewModel
) : (MediaItem) -> Unit {
    override fun invoke(media: MediaItem) {
        playWithSmartlink(PlayMediaOrResumeAction(media, viewModel))
    }
}
