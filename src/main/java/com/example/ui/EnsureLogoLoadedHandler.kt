/*
 * Forwards each media item to the view model's ensureLogoLoaded as a one-argument callback.
 */
package com.example.ui

import com.example.model.MediaItem

internal class EnsureLogoLoadedHandler(val viewModel: StreamHubViewModel) : (MediaItem) -> Unit {
    override fun invoke(item: MediaItem) {
        viewModel.ensureLogoLoaded(item)
    }
}
