/*
 * Binds one MediaItem to a play callback, giving a no-argument function that passes that item on
 * each call.
 */
package com.example.ui.components

import com.example.model.MediaItem

class MediaPlayAction(
    private val onPlayClick: (MediaItem) -> Unit,
    private val media: MediaItem
) : () -> Unit {
    override fun invoke() {
        onPlayClick(media)
    }
}
