/*
 * Toggles playback on each tap and shows the pause indicator, setting its flag and clearing it 700
 * ms later in the given scope.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ShortPageTapPlayPause(
    private val exoPlayer: ExoPlayer,
    private val coroutineScope: CoroutineScope,
    private val showPauseIndicator: MutableState<Boolean>
) : ((Offset) -> Unit) {
    override fun invoke(offset: Offset) {
        // isPlaying is false while buffering, so a tap then calls play rather than pause.
        if (exoPlayer.isPlaying) {
            exoPlayer.pause()
        } else {
            exoPlayer.play()
        }
        showPauseIndicator.value = true
        coroutineScope.launch {
            delay(700)
            showPauseIndicator.value = false
        }
    }
}
