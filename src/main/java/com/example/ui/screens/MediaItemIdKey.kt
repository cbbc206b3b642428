package com.example.ui.screens

import com.example.model.MediaItem

internal object MediaItemIdKey : (MediaItem) -> Any {
    /**
     * Keys by id, so items sharing an id produce equal keys.
     */
    override fun invoke(item: MediaItem): Any = item.id
}
