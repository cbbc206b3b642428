/*
 * Maps a section triple to its first element, the title string, typed as Any.
 */
package com.example.ui.screens

import com.example.model.MediaItem

internal object FirstOfTriple : Function1<Triple<String, String, List<MediaItem>>, Any> {
    override fun invoke(
        it: Triple<String, String, List<MediaItem>>
    ): Any {
        return it.first
    }
}
