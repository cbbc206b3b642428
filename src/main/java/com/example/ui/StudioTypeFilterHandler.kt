/*
 * Passes the chosen media type, null included, straight to the view model's studio type filter.
 */
package com.example.ui

import com.example.model.MediaType

internal class StudioTypeFilterHandler(val viewModel: StreamHubViewModel) : (MediaType?) -> Unit {
    override fun invoke(type: MediaType?) {
        viewModel.setStudioTypeFilter(type)
    }
}
