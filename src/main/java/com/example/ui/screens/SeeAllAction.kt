package com.example.ui.screens

import com.example.model.MediaType

/**
 * Click handler bound to one genre filter, so one instance can be remembered per section.
 */
internal class SeeAllAction(
    private val genreFilter: String,
    private val onSeeAllClick: (MediaType?, String) -> Unit
) : Function0<Unit> {
    override fun invoke() {
        // A "KDrama" section is limited to series; other sections pass no type
        onSeeAllClick(if (genreFilter.equals("KDrama", ignoreCase = true)) MediaType.SERIES else null, genreFilter)
    }
}
