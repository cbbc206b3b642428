package com.example.data

import com.example.model.MediaItem

/**
 * Hands the updated item straight to the callback, on whatever thread or dispatcher the caller is
 * already using.
 */
private suspend fun notifyFullDetailsUpdate14(
    onComplete: (MediaItem) -> Unit,
    updatedItem: MediaItem
) {
    onComplete(updatedItem)
}
