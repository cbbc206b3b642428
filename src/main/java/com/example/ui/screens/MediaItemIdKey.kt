/*
 * Keys each media item by its id, so keys stay stable when items move.
 */
package com.example.ui.screens

import com.example.model.MediaItem

internal object MediaItemIdKey : (MediaItem) -> Any {
    override fun invoke(item: MediaItem): Any = item.id
}
