/*
 * Turns a media-item callback into an id callback by passing on only item.id.
 */
package com.example.ui

import com.example.model.MediaItem

internal class MediaIdClickHandler(val onClick: (String) -> Unit) : (MediaItem) -> Unit {
    override fun invoke(item: MediaItem) {
        onClick(item.id)
    }
}
