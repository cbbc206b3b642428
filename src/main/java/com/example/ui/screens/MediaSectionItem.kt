/*
 * Renders one entry of a list of sections: the entry at the given index is unpacked into a title,
 * a genre filter and its media items, and drawn as a MediaSectionCarousel.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.model.MediaItem
import com.example.model.MediaType

public class MediaSectionItem(
    private val items: List<Any?>,
    private val onItemClick: (MediaItem) -> Unit,
    private val onSeeAllClick: (MediaType?, String) -> Unit
) {
    @Composable
    public operator fun invoke(
        scope: LazyItemScope, 
        index: Int
    ) {
        // Each entry in items must be such a Triple, and index must be in range.
        val sectionTriple = items[index] as Triple<String, String, List<MediaItem>>
        val displayTitle = sectionTriple.first
        val genreFilter = sectionTriple.second
        val sectionItems = sectionTriple.third

        // remember keeps one SeeAllAction per genreFilter and callback pair, so the carousel gets
        // the same instance across recompositions until either changes.
        val onSeeAll = remember(genreFilter, onSeeAllClick) {
            SeeAllAction(genreFilter, onSeeAllClick)
        }

        MediaSectionCarousel(
            title = displayTitle,
            items = sectionItems,
            onItemClick = onItemClick,
            onSeeAll = onSeeAll
        )
    }
}
