/*
 * Seeks the player 10 s back and stores the new position in currentPosMs.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableLongState
import androidx.media3.exoplayer.ExoPlayer

/** Seek-back button click (10 s backward, not before the start). */
internal class SeekBackClick(
    private val exoPlayer: ExoPlayer,
    private val currentPosMs: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        // The position is clamped at 0, so from 4,000 ms the result is 0, not -6,000.
        val newPos = (exoPlayer.currentPosition - 10_000L).coerceAtLeast(0L); exoPlayer.seekTo(newPos)
        writeCurrentPosMs(currentPosMs, newPos)
    }
}
