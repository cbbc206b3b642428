package com.example.ui.components

import androidx.compose.runtime.MutableState
import com.example.model.Season

// Selects the season and closes the dropdown
internal fun SeasonDropdownItemClick(onSeasonSelect: (Int) -> Unit, season: Season, showSeasonDropdown: MutableState<Boolean>) {
    onSeasonSelect(season.seasonNumber)
    // The caller owns this state; setting it false closes the dropdown.
    showSeasonDropdown.value = false
}
