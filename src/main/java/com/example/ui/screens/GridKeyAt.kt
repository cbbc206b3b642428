package com.example.ui.screens

import com.example.model.MediaItem

/**
 * Turns a per-item key function into an index lookup. The index must fall within items.
 */
private class GridKeyAt(
    private val key: Function1<MediaItem, Any?>,
    private val items: List<MediaItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
