package com.example.ui

import com.example.data.MockData
import com.example.model.MediaItem
import com.example.model.MediaType

import kotlin.collections.firstOrNull

internal class PlayMediaOrResumeAction(
    val media: MediaItem,
    val viewModel: StreamHubViewModel
) : () -> Unit {
    override fun invoke() {
        // Series always resume. Every other type starts a stream directly.
        if (media.type == MediaType.SERIES) {
            viewModel.resumePlayback(media)
        } else {
            // Falls back to the default streams when the media has none of its own
            val stream = media.streams.firstOrNull() ?: MockData.defaultStreams.firstOrNull()
            // The stream is null when neither the media nor the defaults have any entries.
            viewModel.playStream(media, stream)
        }
    }
}
