package com.example.ui.components

import androidx.compose.runtime.MutableState
import com.example.ui.SubtitleOption

private class SubtitleSelectAction(
    private val onSubtitleChange: (String) -> Unit,
    private val sub: SubtitleOption,
    private val showAudioSubModal: MutableState<Boolean>
) : () -> Unit {

    /**
     * Passes the language, not the id, then hides the modal.
     */
    override fun invoke() {
        onSubtitleChange(sub.language)
        setAudioSubModalVisible(showAudioSubModal, false)
    }

}
