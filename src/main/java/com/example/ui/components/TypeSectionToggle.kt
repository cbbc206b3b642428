package com.example.ui.components

import androidx.compose.runtime.MutableState

private class TypeSectionToggle(
    private val expandedSection: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Re-tapping "Type" collapses it; one shared value keeps one section open.
        expandedSection.value = if (expandedSection.value == "Type") null else "Type"
    }
}
