/*
 * Shows Discover's filter choices in a modal bottom sheet and reports each tap to the caller as a
 * four-part change: type, catalog, genre and a flag. The sheet keeps no copy of the filter. What
 * it marks as selected comes only from filterState, so a choice appears ticked once the caller
 * passes a new DiscoverFilter back. Its own state is expandedSection, shared by the Type and
 * Catalog toggles, while the genre chips are always shown. Small callable classes stand in for
 * click lambdas and are wrapped in remember, so each keeps one instance across recompositions.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.model.CatalogType
import com.example.model.MediaType
import com.example.ui.DiscoverFilter
import com.example.ui.theme.darkBg
import com.example.ui.theme.googleSansFontFamily
import com.example.ui.theme.textMuted

// The genres the sheet offers: "All" and the genres of Home's rows, whose See All lands here.
private val filterGenres = listOf("All", "Action", "KDrama", "Animation", "Drama", "Adventure", "Comedy", "Sci-Fi", "Horror", "Thriller")

/**
 * Discover's filter sheet: type, catalog and genre. Each choice goes to onApply at once (the view
 * model's updateDiscoverFilter form); one of the Type and Catalog sections is open at a time.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FilterBottomSheet(
    filterState: DiscoverFilter,
    onApply: (MediaType?, String?, String?, Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    // Holds "Type", "Catalog" or null for nothing open. It is remembered, so it survives
    // recomposition but starts closed whenever the sheet enters composition again.
    val expandedSection = remember { mutableStateOf<String?>(null) }
    // The null type is the "All" choice; the list is rebuilt on each composition.
    val typeOptions = listOf(null to "All", MediaType.MOVIE to "Movies", MediaType.SERIES to "Series")
    // skipPartiallyExpanded opens the sheet fully in one step instead of stopping halfway.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = darkBg
    ) {
        // verticalScroll lets the column run past the sheet's height when a section is open.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(
                text = "Filters",
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = googleSansFontFamily
            )
            // first throws when filterState.type matches none of the three options, so the header
            // relies on type being null, MOVIE or SERIES. The toggle is remembered on the state
            // object, which lives as long as the sheet, so it is built once.
            FilterSectionHeader(
                title = "Type",
                value = typeOptions.first { it.first == filterState.type }.second,
                expanded = expandedSection.value == "Type",
                onClick = remember(expandedSection) { TypeSectionToggle(expandedSection) }
            )
            // The options render right under their header because this check sits between the two
            // headers in the column.
            if (expandedSection.value == "Type") {
                TypeOptionsContent(typeOptions, filterState, onApply)
            }
            // The header shows catalog as stored, so filterState.catalog holds a display name, the
            // same string compared at the tick below.
            FilterSectionHeader(
                title = "Catalog",
                value = filterState.catalog,
                expanded = expandedSection.value == "Catalog",
                onClick = remember(expandedSection) { CatalogSectionToggle(expandedSection) }
            )
            if (expandedSection.value == "Catalog") {
                // Rows come from CatalogType's entries in declaration order, each shown by its
                // displayName.
                for (cat in CatalogType.entries.map { it.displayName }) {
                    // The remember inside the loop is keyed by onApply and the name, so each row
                    // keeps its own CategoryClick.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(onClick = remember(onApply, cat) { CategoryClick(onApply, cat) })
                            .padding(horizontal = 12.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(text = cat, color = Color.White, fontSize = 15.sp, fontFamily = googleSansFontFamily)
                        // A catalog value that matches none of the display names ticks no row.
                        if (cat == filterState.catalog) {
                            Icon(Icons.Default.Check, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
                        }
                    }
                }
            }
            // Genre is plain text, not a toggle, because the chips below are always shown.
            Text(
                text = "Genre",
                color = textMuted,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = googleSansFontFamily,
                modifier = Modifier.padding(top = 10.dp)
            )
            // The remembered GenreRowContent is invoked at once, composing its chips here. It is
            // rebuilt when filterState or onApply changes, so a new genre selection shows;
            // filterGenres needs no key since it never changes.
            remember(filterState, onApply) { GenreRowContent(filterGenres, filterState, onApply) }()
        }
    }
}

// A section's title and its current value; a tap opens or closes the section.
@Composable
private fun FilterSectionHeader(title: String, value: String, expanded: Boolean, onClick: () -> Unit) {
    // The whole tinted row is the tap target, and the arrow points up while the section is open.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.06f))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(text = title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = googleSansFontFamily)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text = value, color = textMuted, fontSize = 14.sp, fontFamily = googleSansFontFamily)
            Icon(
                imageVector = if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                contentDescription = null,
                tint = textMuted
            )
        }
    }
}

// A genre chip's tap sets only the genre; type and catalog stay as they are.
private class GenreFilterChangeHandler(
    private val onFilterChange: (MediaType?, String?, String?, Boolean) -> Unit
) : (String) -> Unit {
    /**
     * Example: tapping "Comedy" calls onFilterChange(null, null, "Comedy", false). The Boolean
     * stays false, as for catalog taps; only the All type option sends true.
     */
    override fun invoke(genre: String) {
        onFilterChange(null, null, genre, false)
    }
}

// The genres as chips that wrap onto as many lines as they need; the selected one is lit.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun GenreFlowRow(
    genres: List<String>,
    selectedGenre: String,
    onGenreClick: (String) -> Unit
) {
    // FlowRow moves chips to a new line as width runs out, with 8 dp between chips in both
    // directions.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        for (genre in genres) {
            // The match is exact and case-sensitive, so a genre stored with other casing or
            // outside the list lights no chip. "All" is itself a chip and is sent as the genre
            // string "All".
            val isSelected = genre == selectedGenre
            Text(
                text = genre,
                color = if (isSelected) Color.White else Color(0xFFC4C4CC),
                fontSize = 13.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                fontFamily = googleSansFontFamily,
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White.copy(alpha = if (isSelected) 0.20f else 0.06f))
                    .border(1.dp, Color.White.copy(alpha = if (isSelected) 0.45f else 0.18f), RoundedCornerShape(20.dp))
                    .clickable { onGenreClick(genre) }
                    .padding(horizontal = 14.dp, vertical = 7.dp)
            )
        }
    }
}

/**
 * Lists the three type choices as rows, each with a radio button, and marks the one equal to
 * filter.type. Example: tapping Movies sends (MOVIE, null, null, false) and tapping All sends
 * (null, null, null, true); catalog and genre are always passed as null.
 */
@Composable
private fun TypeOptionsContent(
    typeOptions: List<Pair<MediaType?, String>>,
    filter: DiscoverFilter,
    onFilterChange: (MediaType?, String?, String?, Boolean) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        for ((typeVal, label) in typeOptions) {
            // A null typeVal counts as selected when filter.type is also null.
            val selected = filter.type == typeVal
            // Keyed on both inputs so the lambda keeps its identity across recompositions and is
            // rebuilt only when either changes.
            val onClick = remember(onFilterChange, typeVal) {
                {
                    // The Boolean is true only for the null option.
                    onFilterChange(typeVal, null, null, typeVal == null)
                }
            }
            // clip comes before background and clickable so the highlight and ripple are rounded;
            // padding comes last so the whole padded row is tappable.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (selected) Color.White.copy(alpha = 0.14f) else Color.Transparent)
                    .clickable(onClick = onClick)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = label,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        color = if (selected) Color.White else Color(0xFFC4C4CC),
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        fontFamily = googleSansFontFamily
                    ),
                )
                // Same call as the row click, so tapping the radio or the row gives one result.
                val onSelect = remember(onFilterChange, typeVal) {
                    { onFilterChange(typeVal, null, null, typeVal == null) }
                }
                RadioButton(
                    selected = selected,
                    onClick = onSelect,
                    colors = RadioButtonDefaults.colors(
                        selectedColor = Color.White,
                        unselectedColor = textMuted
                    )
                )
            }
        }
    }
}

/**
 * A composable callable that reads filter.genre when invoked, so the selection it shows is the one
 * in the filter it was built with. FilterBottomSheet rebuilds it when that filter changes.
 */
class GenreRowContent(
    private val genres: List<String>,
    private val filter: DiscoverFilter,
    private val onFilterChange: (MediaType?, String?, String?, Boolean) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val selectedGenre = filter.genre
        // Keyed on onFilterChange, so the same handler instance survives recomposition and is
        // rebuilt only when that callback changes.
        val handleGenreClick = remember(onFilterChange) {
            GenreFilterChangeHandler(onFilterChange)
        }
        // Chips follow the order of genres, with "All" first.
        GenreFlowRow(
            genres = genres,
            selectedGenre = selectedGenre,
            onGenreClick = handleGenreClick
        )
    }
}

/**
 * Bound to the sheet's expandedSection; writing it recomposes the sheet, which opens or closes the
 * Type options.
 */
private class TypeSectionToggle(
    private val expandedSection: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Re-tapping "Type" collapses it; one shared value keeps one section open.
        expandedSection.value = if (expandedSection.value == "Type") null else "Type"
    }
}

/**
 * Example: with Type open, a tap sets "Catalog", so Type's options close and the catalog list
 * opens in their place.
 */
private class CatalogSectionToggle(
    private val expandedSection: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Re-tapping "Catalog" collapses it; opening it replaces any other open section.
        expandedSection.value = if (expandedSection.value == "Catalog") null else "Catalog"
    }
}

/**
 * One instance per catalog row, holding that row's display name.
 */
private class CategoryClick(
    private val onFilterChange: (MediaType?, String?, String?, Boolean) -> Unit,
    private val cat: String,
) : () -> Unit {
    override fun invoke() {
        // Sets only the category; the type and the third value are passed as null.
        onFilterChange(null, cat, null, false)
    }
}
