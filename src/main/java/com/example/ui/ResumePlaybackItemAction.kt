/*
 * Holds one media item and resumes its playback through the view model each time it is invoked.
 */
package com.example.ui

import com.example.model.MediaItem

internal class ResumePlaybackItemAction(
    val viewModel: StreamHubViewModel,
    val item: MediaItem
) : () -> Unit {
    override fun invoke() {
        viewModel.resumePlayback(item)
    }
}
