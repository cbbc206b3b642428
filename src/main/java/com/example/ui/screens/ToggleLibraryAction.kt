/*
 * No-argument action that passes its stored media item to the library toggle callback.
 */
package com.example.ui.screens

import com.example.model.MediaItem

internal class ToggleLibraryAction(
    private val onToggleLibrary: (MediaItem) -> Unit,
    private val media: MediaItem
) : (() -> Unit) {
    override fun invoke() {
        onToggleLibrary(media)
    }
}
