/*
 * A no-argument action that opens the filter modal by setting its flag to true.
 */
package com.example.ui

internal class OpenFilterModalAction(val viewModel: StreamHubViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.setFilterModalOpen(true)
    }
}
