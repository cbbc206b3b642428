/*
 * A no-argument action that asks the view model to load more studio media.
 */
package com.example.ui

internal class LoadMoreStudioMediaAction(val viewModel: StreamHubViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadMoreStudioMedia()
    }
}
