/*
 * Seeks the player 10 s forward and stores the target position in currentPosMs.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableLongState
import androidx.media3.exoplayer.ExoPlayer

/** Seek-forward button click (10 s forward, not past the total duration). */
internal class SeekForwardClick(
    private val exoPlayer: ExoPlayer,
    private val totalDurationMs: MutableLongState,
    private val currentPosMs: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        // The target is capped at totalDurationMs, so at 95,000 of 100,000 ms it becomes 100,000;
        // when totalDurationMs holds 0, every press seeks to 0.
        val newPos = (exoPlayer.currentPosition + 10_000L).coerceAtMost(totalDurationMs.value); exoPlayer.seekTo(newPos)
        writeCurrentPosMs(currentPosMs, newPos)
    }
}
