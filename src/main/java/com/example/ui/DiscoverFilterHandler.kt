/*
 * Updates the discover filter from a type and genre, then switches to the discover tab.
 */
package com.example.ui

import com.example.model.MediaType

internal class DiscoverFilterHandler(val viewModel: StreamHubViewModel) : (MediaType?, String) -> Unit {
    override fun invoke(type: MediaType?, genre: String) {
        // The second value is always "All"; the flag is true only when type is null.
        viewModel.updateDiscoverFilter(type, "All", genre, type == null)
        viewModel.selectTab(NavigationTab.DISCOVER)
    }
}
