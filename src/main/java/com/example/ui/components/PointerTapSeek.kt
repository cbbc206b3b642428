/*
 * Seeks the player 10 s back or forward depending on which half of the input area an offset falls
 * in. It copies the new position into currentPosMs and sets the rewind or forward flag, and does
 * nothing while the screen is locked.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

// Double tap on the left half rewinds 10 s, on the right half skips forward 10 s
internal class PointerTapSeek(
    private val scope: PointerInputScope,
 private val player: ExoPlayer,
    private val isScreenLocked: MutableState<Boolean>,
    private val currentPosMs: MutableLongState,
    private val isDoubleTapRewind: MutableState<Boolean>,
    private val totalDurationMs: MutableLongState,
    private val isDoubleTapForward: MutableState<Boolean>,
) : ((Offset) -> Unit) {
    override fun invoke(offset: Offset) {
        if (!isScreenLocked.value) {
            // Width is an integer pixel count halved with integer division, so a tap exactly on
            // the midpoint takes the forward branch.
            if (offset.x < scope.size.width / 2) {
                val rewindTarget = player.currentPosition - 10000
                // Clamped at zero: at 4,000 ms the target of -6,000 becomes 0.
                val newPos = rewindTarget.coerceAtLeast(0L)
                player.seekTo(newPos)
                currentPosMs.longValue = newPos
                isDoubleTapRewind.value = true
            } else {
                val forwardTarget = player.currentPosition + 10000
                // Capped at totalDurationMs: at 95,000 ms of a 100,000 ms total, the target of
                // 105,000 becomes 100,000.
                val newPos = forwardTarget.coerceAtMost(totalDurationMs.longValue)
                player.seekTo(newPos)
                currentPosMs.longValue = newPos
                isDoubleTapForward.value = true
            }
        }
    }
}
