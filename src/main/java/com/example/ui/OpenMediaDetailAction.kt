/*
 * Invoking asks the view model to open the bound media item's detail.
 */
package com.example.ui

internal class OpenMediaDetailAction(
    private val viewModel: StreamHubViewModel,
    private val mediaId: String
) : () -> Unit {
    override fun invoke() {
        viewModel.openMediaDetail(mediaId)
    }
}
