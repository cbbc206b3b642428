package com.example.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.model.MediaType
import com.example.ui.DiscoverFilter

class GenreRowContent(
    private val genres: List<String>,
    private val filter: DiscoverFilter,
    private val onFilterChange: (MediaType, String, String, Boolean) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val selectedGenre = filter.genre
        // Keyed on onFilterChange, so the same handler instance survives recomposition and is
        // rebuilt only when that callback changes.
        val handleGenreClick = remember(onFilterChange) {
            GenreFilterChangeHandler(onFilterChange)
        }
        OptInGenreFlowRow(
            genres = genres,
            selectedGenre = selectedGenre,
            onGenreClick = handleGenreClick
        )
    }
}
