package com.example.ui.components

import androidx.compose.runtime.MutableState
import com.example.ui.DubOption

/** Click handler for one dub row — sets audio track + current dub + hides modal. */
internal class DubSelectClick(
    private val onAudioTrackChange: (String) -> Unit,
    private val dub: DubOption,
    private val onDubChange: (DubOption) -> Unit,
    private val showAudioSubModal: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The audio track is switched by dub name before the dub is recorded; then the modal
        // closes.
        onAudioTrackChange(dub.name); onDubChange(dub)
        setShowAudioSubModal(showAudioSubModal, false)
    }
}
