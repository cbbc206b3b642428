/*
 * Maps a MediaItem to its id, returned as a nullable Any.
 */
package com.example.ui.screens

import com.example.model.MediaItem

private object MediaItemId : Function1<MediaItem, Any?> {
    override fun invoke(
        it: MediaItem
    ): Any? {
        return it.id
    }
}
