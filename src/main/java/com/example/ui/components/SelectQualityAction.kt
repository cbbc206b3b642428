/*
 * A per-option callback that reports the chosen option, then passes the menu state to
 * setShowQualityMenu with false.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import com.example.ui.StreamQualityOption

internal class SelectQualityAction(
    private val onQualityChange: (StreamQualityOption) -> Unit,
    private val q: StreamQualityOption,
    private val showQualityMenu: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        onQualityChange(q)
        setShowQualityMenu(showQualityMenu, value = false)
    }
}
