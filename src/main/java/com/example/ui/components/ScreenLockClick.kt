/*
 * Click callback that writes true into isScreenLocked; it only locks, never unlocks.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState

internal class ScreenLockClick(
    private val isScreenLocked: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setScreenLocked(isScreenLocked, true)
    }
}
