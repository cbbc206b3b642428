/*
 * Builds the playback-speed dropdown. For each of five fixed speeds it emits a DropdownMenuItem
 * whose label comes from SpeedMenuItemText and whose click is a SpeedMenuItemClick bound to that
 * speed.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.example.ui.ActivePlayback

/** Speed popover menu content: one item per selectable playback speed. */
internal class SpeedMenuContent(
    private val playback: ActivePlayback,
    private val onSpeedChange: (Float) -> Unit,
    private val exoPlayer: ExoPlayer,
    private val showSpeedMenu: MutableState<Boolean>,
) {
    /**
     * The extension on ColumnScope lets the caller lay these items out in the menu's column
     * content.
     */
    @Composable operator fun ColumnScope.invoke() {
        // Menu rows follow this list's order, slowest first; adding a speed here adds a row.
        val speeds = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f)
        speeds.forEach { spd ->
            DropdownMenuItem(text = SpeedMenuItemText(playback = playback, spd = spd), onClick = SpeedMenuItemClick(onSpeedChange = onSpeedChange, spd = spd, exoPlayer = exoPlayer, showSpeedMenu = showSpeedMenu))
        }
    }
}
