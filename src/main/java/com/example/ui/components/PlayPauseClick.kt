/*
 * Toggles ExoPlayer playback on a button press, then copies the player's resulting playing flag
 * into isPlayingState and calls onPauseResume last.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/** Play/pause button click; restarts from the beginning once playback has ended. */
internal class PlayPauseClick(
    private val exoPlayer: ExoPlayer,
    private val onPauseResume: () -> Unit,
    private val isPlayingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Ended playback is rewound to 0 and restarted; otherwise a playing player is paused and a
        // stopped one is resumed.
        if (exoPlayer.playbackState == Player.STATE_ENDED) { exoPlayer.seekTo(0L); exoPlayer.playWhenReady = true; exoPlayer.play() } else if (exoPlayer.isPlaying) { exoPlayer.pause() } else { exoPlayer.playWhenReady = true; exoPlayer.play() }
        // The state takes exoPlayer.isPlaying as read after the commands, not an assumed toggled
        // value.
        writeIsPlaying(isPlayingState, exoPlayer.isPlaying)
        onPauseResume()
    }
}
