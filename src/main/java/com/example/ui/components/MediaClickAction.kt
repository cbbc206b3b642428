/*
 * Binds one MediaItem to a click callback, giving a no-argument function that passes that item on
 * each call.
 */
package com.example.ui.components

import com.example.model.MediaItem

class MediaClickAction(
    private val onItemClick: (MediaItem) -> Unit,
    private val media: MediaItem
) : () -> Unit {
    override fun invoke() {
        onItemClick(media)
    }
}
