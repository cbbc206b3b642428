/*
 * Adapts a per-item span function to the grid's index-based span callback, passing the span scope
 * through unchanged along with the list entry at that index.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class LibraryGridSpanLookup(
    private val span: (LazyGridItemSpanScope, (Any?)) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
