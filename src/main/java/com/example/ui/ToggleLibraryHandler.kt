/*
 * Passes only the item's id to the view model's toggleLibrary, so the toggle is keyed by id.
 */
package com.example.ui

import com.example.model.MediaItem

internal class ToggleLibraryHandler(val viewModel: StreamHubViewModel) : (MediaItem) -> Unit {
    override fun invoke(item: MediaItem) {
        viewModel.toggleLibrary(item.id)
    }
}
