/*
 * A no-argument callback that hands its stored modal state to setShowAudioSubModal with true.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState

internal class OpenAudioSubModal(
    private val showAudioSubModal: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        setShowAudioSubModal(showAudioSubModal, value = true)
    }
}
