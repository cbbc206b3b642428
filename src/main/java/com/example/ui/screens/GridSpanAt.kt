/*
 * Adapts a span function that takes a media item into one that takes an index, passing the same
 * span scope through.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.example.model.MediaItem

private class GridSpanAt(
    private val span: Function2<LazyGridItemSpanScope, MediaItem, GridItemSpan>,
    private val items: List<MediaItem>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan {
        // An index outside the list throws IndexOutOfBoundsException here.
        val item = items[index]
        return span(scope, item)
    }
}
