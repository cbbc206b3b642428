/*
 * No-argument action that hands its stored media item to the watch-full callback.
 */
package com.example.ui.screens

import com.example.model.MediaItem

internal class WatchFullAction(
    private val onWatchFull: (MediaItem) -> Unit,
    private val media: MediaItem
) : (() -> Unit) {
    override fun invoke() {
        onWatchFull(media)
    }
}
