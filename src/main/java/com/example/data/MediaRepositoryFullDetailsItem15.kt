package com.example.data

import com.example.model.MediaItem

/**
 * A null item is passed through unchanged, so the callback must handle null itself.
 */
private suspend fun notifyFullDetailsItem15(
    onComplete: (MediaItem?) -> Unit,
    mediaItem: MediaItem?
) {
    onComplete(mediaItem)
}
