package com.example.ui.screens

import com.example.model.MediaItem

/**
 * Returns each media item's id as its key; ids must be unique within the grid.
 */
private object MediaItemIdKey : Function1<MediaItem, Any?> {
    override fun invoke(item: MediaItem): Any? {
        return item.id
    }
}
