/*
 * Binds one MediaItem to the given callback, giving a no-argument function that passes that item
 * on each call.
 */
package com.example.ui.components

import com.example.model.MediaItem

class MediaSelectAction(
    private val onItemClick: (MediaItem) -> Unit,
    private val media: MediaItem
) : () -> Unit {
    override fun invoke() {
        onItemClick(media)
    }
}
