/*
 * A no-argument callback that hands its stored lock state to setScreenLocked with false.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState

internal class UnlockScreenAction(
    private val isScreenLocked: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        setScreenLocked(isScreenLocked, value = false)
    }
}
