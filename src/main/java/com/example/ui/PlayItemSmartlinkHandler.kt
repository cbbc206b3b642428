/*
 * Gives playWithSmartlink a deferred action that resumes playback of the item; nothing resumes
 * until that action is invoked.
 */
package com.example.ui

import com.example.model.MediaItem

internal class PlayItemSmartlinkHandler(
    val playWithSmartlink: ((() -> Unit) -> Unit),
    val viewModel: StreamHubViewModel
) : (MediaItem) -> Unit {
    override fun invoke(item: MediaItem) {
        playWithSmartlink(ResumePlaybackItemAction(viewModel, item))
    }
}
