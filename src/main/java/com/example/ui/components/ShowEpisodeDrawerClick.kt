/*
 * Click callback that opens the episode drawer by writing true into showEpisodeDrawer; it never
 * closes it.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState

internal class ShowEpisodeDrawerClick(
    private val showEpisodeDrawer: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        writeShowEpisodeDrawer(showEpisodeDrawer, true)
    }
}
