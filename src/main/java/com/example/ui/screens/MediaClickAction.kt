/*
 * Zero-argument click callback that reports the captured item's id to onMediaClick.
 */
package com.example.ui.screens

import com.example.model.MediaItem

internal class MediaClickAction(
    private val onMediaClick: (String) -> Unit,
    private val item: MediaItem
) : Function0<Unit> {
    override fun invoke() {
        onMediaClick(item.id)
    }
}
