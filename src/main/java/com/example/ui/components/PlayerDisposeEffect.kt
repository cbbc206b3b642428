/*
 * On disposal, reports the playback position in whole seconds through onSeek, then detaches the
 * listener and releases the player; a failed position read still lets the release run.
 */
package com.example.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Saves the last playback position on disposal and releases the ExoPlayer instance.
 */
internal class PlayerDisposeEffect(
    private val exoPlayer: ExoPlayer,
    private val onSeek: (Long) -> Unit,
    private val listener: VideoPlayerListener
) : DisposableEffectResult {
    override fun dispose() {
        try {
            // Integer division truncates, so 2999 ms gives 2, and anything under 1000 ms gives 0,
            // which is not reported.
            val lastPosSec = (exoPlayer.currentPosition / 1000L).coerceAtLeast(0L)
            if (lastPosSec > 0) {
                onSeek(lastPosSec)
            }
        } catch (_: Exception) {}
        exoPlayer.removeListener(listener)
        exoPlayer.release()
    }
}
