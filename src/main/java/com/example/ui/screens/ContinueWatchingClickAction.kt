/*
 * Turns a per-item click callback into a no-argument action that passes along the stored item.
 */
package com.example.ui.screens

import com.example.model.MediaItem

internal class ContinueWatchingClickAction(
    private val onContinueWatchingClick: (MediaItem) -> Unit,
    private val item: MediaItem
) : () -> Unit {
    override fun invoke() {
        onContinueWatchingClick(item)
    }
}
