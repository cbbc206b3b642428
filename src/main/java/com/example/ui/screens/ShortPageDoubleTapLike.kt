/*
 * Handles a double tap: likes the item only when not yet liked, so repeat taps never unlike it,
 * then sets the heart flag and clears it 800 ms later in the given coroutine scope.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ShortPageDoubleTapLike(
    private val isLiked: Boolean,
    private val onToggleLike: () -> Unit,
    private val coroutineScope: CoroutineScope,
    private val showDoubleTapHeart: MutableState<Boolean>
) : ((Offset) -> Unit) {
    override fun invoke(offset: Offset) {
        if (!isLiked) {
            onToggleLike()
        }
        showDoubleTapHeart.value = true
        coroutineScope.launch {
            delay(800)
            showDoubleTapHeart.value = false
        }
    }
}
