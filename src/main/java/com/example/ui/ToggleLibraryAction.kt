/*
 * Invoking calls toggleLibrary on the view model with the bound media's id.
 */
package com.example.ui

import com.example.model.MediaItem

internal class ToggleLibraryAction(
    private val viewModel: StreamHubViewModel,
    private val activeMedia: MediaItem
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleLibrary(activeMedia.id)
    }
}
