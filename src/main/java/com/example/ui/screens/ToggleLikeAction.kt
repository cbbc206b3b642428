/*
 * No-argument action that hands its stored media item to the like toggle.
 */
package com.example.ui.screens

import com.example.model.MediaItem

internal class ToggleLikeAction(
    private val onToggleLike: (MediaItem) -> Unit,
    private val media: MediaItem
) : (() -> Unit) {
    override fun invoke() {
        onToggleLike(media)
    }
}
