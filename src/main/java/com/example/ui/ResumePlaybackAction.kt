/*
 * A deferred action that resumes playback of the bound media when it is invoked.
 */
package com.example.ui

import com.example.model.MediaItem

internal class ResumePlaybackAction(
    val viewModel: StreamHubViewModel,
    val media: MediaItem
) : () -> Unit {
    override fun invoke() {
        viewModel.resumePlayback(media)
    }
}
