/*
 * Requests the item's trailer, then more items when near the list's end.
 */
package com.example.ui.screens

import com.example.model.MediaItem

internal fun requestTrailerAndLoadMore(
    onRequestTrailer: (MediaItem) -> Unit,
    media: MediaItem,
    mediaList: List<MediaItem>,
    actualIndex: Int,
    onRequestLoadMore: (() -> Unit)?
) {
    onRequestTrailer(media)
    // With 10 items, indices 7 to 9 load more.
    if (mediaList.isNotEmpty() && actualIndex >= mediaList.size - 3) {
        onRequestLoadMore?.invoke()
    }
}
