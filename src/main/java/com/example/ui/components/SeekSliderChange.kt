/*
 * Turns a slider value in seconds into a millisecond position, seeks the player there, and reports
 * whole seconds to onSeek.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableLongState
import androidx.media3.exoplayer.ExoPlayer

/** Seek slider change handler (slider value in seconds → ExoPlayer position). */
internal class SeekSliderChange(
    private val exoPlayer: ExoPlayer,
    private val onSeek: (Long) -> Unit,
    private val currentPosMs: MutableLongState,
) : (Float) -> Unit {
    override fun invoke(newSec: Float) {
        // toLong truncates before scaling, so 12.7 s becomes 12,000 ms and onSeek receives 12.
        writeCurrentPosMs(currentPosMs, newSec.toLong() * 1000L); exoPlayer.seekTo(readCurrentPosMs(currentPosMs))
        onSeek(newSec.toLong())
    }
}
