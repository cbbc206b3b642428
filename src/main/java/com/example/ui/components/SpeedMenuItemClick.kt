/*
 * Applies one chosen speed: it reports it to onSpeedChange, sets it as the player's
 * PlaybackParameters, then closes the speed menu.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer

/** Click handler for a single speed item inside [SpeedMenuContent]. */
internal class SpeedMenuItemClick(
    private val onSpeedChange: (Float) -> Unit,
    private val spd: Float,
    private val exoPlayer: ExoPlayer,
    private val showSpeedMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // PlaybackParameters(spd) changes only the speed and leaves pitch at its default.
        onSpeedChange(spd); exoPlayer.playbackParameters = PlaybackParameters(spd)
        writeShowSpeedMenu(showSpeedMenu, false)
    }
}
