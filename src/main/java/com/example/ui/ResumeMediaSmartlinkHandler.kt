/*
 * Builds a ResumePlaybackAction for the media and hands it to playWithSmartlink; playback resumes
 * only when that action is invoked.
 */
package com.example.ui

import com.example.model.MediaItem

internal class ResumeMediaSmartlinkHandler(
    val playWithSmartlink: ((() -> Unit) -> Unit),
    val viewModel: StreamHubViewModel
) : (MediaItem) -> Unit {
    override fun invoke(media: MediaItem) {
        playWithSmartlink(ResumePlaybackAction(viewModel, media))
    }
}
