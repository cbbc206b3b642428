package com.example.ui

import com.example.model.MediaItem

/**
 * No-op callback used when ensuring a logo is loaded.
 */
internal object EnsureLogoLoadedAction : (MediaItem) -> Unit {
    /**
     * Invoking it does nothing with the item.
     */
    override fun invoke(it: MediaItem) {}
}
