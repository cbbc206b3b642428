package com.example.ui.components

import androidx.compose.runtime.MutableState

private class CatalogSectionToggle(
    private val expandedSection: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Re-tapping "Catalog" collapses it; opening it replaces any other open section.
        expandedSection.value = if (expandedSection.value == "Catalog") null else "Catalog"
    }
}
