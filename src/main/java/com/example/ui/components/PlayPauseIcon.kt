/*
 * Composable content for the play/pause button that draws a white 56 dp icon chosen from
 * isPlayingState.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Play/pause button center content (icon). */
internal class PlayPauseIcon(
    private val isPlayingState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Reading isPlayingState.value here subscribes this content to the state, so it recomposes
        // whenever a writer such as PlayPauseClick changes it.
        val playPauseIcon = if (isPlayingState.value) Icons.Default.Pause else Icons.Default.PlayArrow
        // The icon and its content description show the action a press would take: Pause while
        // playing, Play when stopped.
        Icon(
            imageVector = playPauseIcon,
            contentDescription = if (isPlayingState.value) "Pause" else "Play",
            modifier = Modifier.size(56.dp),
            tint = Color.White,
        )
    }
}
