/*
 * Gives every media item one fixed content type, letting lazy layouts reuse compositions between
 * them.
 */
package com.example.ui.screens

import com.example.model.MediaItem

internal object MediaItemContentType : (MediaItem) -> Any {
    override fun invoke(item: MediaItem): Any = "backdrop_card"
}
