/*
 * No-argument action that passes its stored media item to the open-details callback.
 */
package com.example.ui.screens

import com.example.model.MediaItem

internal class OpenDetailsAction(
    private val onOpenDetails: (MediaItem) -> Unit,
    private val media: MediaItem
) : (() -> Unit) {
    override fun invoke() {
        onOpenDetails(media)
    }
}
