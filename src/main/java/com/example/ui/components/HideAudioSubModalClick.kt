/*
 * Click callback that closes the audio/subtitle modal by writing false into showAudioSubModal
 * through setShowAudioSubModal.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState

/** Dismisses the audio/subtitle modal. */
internal class HideAudioSubModalClick(
    private val showAudioSubModal: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowAudioSubModal(showAudioSubModal, false)
    }
}
