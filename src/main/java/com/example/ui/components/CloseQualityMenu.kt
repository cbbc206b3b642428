/*
 * A no-argument callback that hands its stored quality-menu state to setShowQualityMenu with
 * false.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState

internal class CloseQualityMenu(
    private val showQualityMenu: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        setShowQualityMenu(showQualityMenu, value = false)
    }
}
