/*
 * Invoking tells the view model to play the next episode.
 */
package com.example.ui

internal class PlayNextEpisodeAction(
    private val viewModel: StreamHubViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.playNextEpisode()
    }
}
