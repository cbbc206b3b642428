package com.example.ui.components

import com.example.model.MediaType

private class CategoryClick(
    private val onFilterChange: (MediaType?, String?, String?, Boolean) -> Unit,
    private val cat: String,
) : () -> Unit {
    override fun invoke() {
        // Sets only the category; the type and the third value are passed as null.
        onFilterChange(null, cat, null, false)
    }
}
