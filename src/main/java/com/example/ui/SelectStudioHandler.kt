/*
 * Forwards each chosen studio to the view model's selectStudio as a one-argument callback.
 */
package com.example.ui

import com.example.model.StudioItem

internal class SelectStudioHandler(val viewModel: StreamHubViewModel) : (StudioItem) -> Unit {
    override fun invoke(studio: StudioItem) {
        viewModel.selectStudio(studio)
    }
}
