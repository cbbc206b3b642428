/*
 * Flips the shared mute flag on each call; two calls restore it.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal class ToggleMuteAction(
    private val isMuted: MutableState<Boolean>
) : (() -> Unit) {
    override fun invoke() {
        isMuted.value = !isMuted.value
    }
}
