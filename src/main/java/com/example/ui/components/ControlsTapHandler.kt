package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.example.ads.SmartlinkManager

/**
 * Toggles the player controls overlay, notifying the SmartlinkManager on each interaction.
 */
internal class ControlsTapHandler(
    private val context: Context,
    private val showControls: MutableState<Boolean>
) : (Offset) -> Unit {
    /**
     * Each tap flips visibility, so a second tap hides what the first showed; SmartlinkManager is
     * notified on every tap, whether it shows or hides.
     */
    override fun invoke(offset: Offset) {
        showControls.value = !showControls.value
        SmartlinkManager.onUserTap(context)
    }
}
