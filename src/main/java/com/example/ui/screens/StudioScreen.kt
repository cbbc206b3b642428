/*
 * Renders the studio browser from top to bottom. A row of category chips narrows the studio list,
 * and a carousel shows the studios that remain. A header names the active studio and offers a
 * clear button, a row of type chips filters its titles, and a three-column grid shows those titles
 * and asks for more pages. The category filter is read from the view model, the rest of the state
 * comes in as parameters, and every user action goes back to the view model, either directly or
 * through handler objects remembered per view model. The active studio is derived on each
 * composition, and a LaunchedEffect pushes it to the view model whenever it differs from the
 * selection.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.StudioCategory
import com.example.model.StudioItem
import com.example.ui.LoadMoreStudioMediaAction
import com.example.ui.SelectStudioHandler
import com.example.ui.StreamHubViewModel
import com.example.ui.StudioTypeFilterHandler
import com.example.ui.components.PulseRippleLoadingIndicator
import com.example.ui.theme.darkBg
import com.example.ui.theme.googleSansFontFamily
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary

/**
 * The studios of the chosen category as a carousel of chips, and the titles of the active one in
 * a grid with a type filter. With no studio chosen (at first, after clearing, or when the active
 * one is chosen again) the first chip of the carousel is the active one and its titles load.
 */
@Composable
fun StudioScreen(
    studios: List<StudioItem>,
    selectedStudio: StudioItem?,
    studioMedia: List<MediaItem>,
    isStudioLoading: Boolean,
    studioTypeFilter: MediaType?,
    onPosterClick: (String) -> Unit,
    viewModel: StreamHubViewModel
) {
    // Collected as State, so changing the category in the view model recomposes the screen and
    // recomputes visibleStudios.
    val categoryFilter by viewModel.studioCategoryFilter.collectAsState()
    // Each handler is built once per view model instance, so recomposition hands the same objects
    // to the lambdas, the carousel items and the LaunchedEffect below.
    val onSelectStudio = remember(viewModel) { SelectStudioHandler(viewModel) }
    val onTypeFilter = remember(viewModel) { StudioTypeFilterHandler(viewModel) }
    val onLoadMore = remember(viewModel) { LoadMoreStudioMediaAction(viewModel) }

    // Recomputed only when the studio list or the category changes. With ALL the list passes
    // through unchanged; any other category keeps only the studios whose category equals it.
    val visibleStudios = remember(studios, categoryFilter) {
        if (categoryFilter == StudioCategory.ALL) studios else studios.filter { it.category == categoryFilter }
    }
    // The selection is kept only if its id is among the visible studios; otherwise the first
    // visible chip wins. For example, a studio selected under one category falls back to the first
    // chip when another category hides it. At least one studio must be visible, since first()
    // throws on an empty list.
    val activeStudio = visibleStudios.find { it.id == selectedStudio?.id } ?: visibleStudios.first()
    // Loads the carousel's default when no studio (or one outside the category) is selected.
    LaunchedEffect(activeStudio.id, selectedStudio?.id) {
        // The effect is keyed on both ids, so it reruns after a clear or a category change. The
        // guard skips the call once the selection already matches, which stops the effect from
        // selecting the same studio again.
        if (selectedStudio?.id != activeStudio.id) onSelectStudio(activeStudio)
    }
    // Remembered against selectedStudio so the lambda compares with the current selection. Tapping
    // the active chip clears the selection, and the LaunchedEffect above then selects the first
    // visible chip.
    val onChooseStudio: (StudioItem) -> Unit = remember(selectedStudio, onSelectStudio) {
        { studio -> if (studio.id == selectedStudio?.id) viewModel.selectStudio(null) else onSelectStudio(studio) }
    }

    // The test tag studio_screen is what MainActivityTest waits for after switching tabs.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(darkBg)
            .testTag("studio_screen"),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Iterates by index over the enum's entries, so the chips follow declaration order and
            // exactly one chip, the current filter, is drawn as selected.
            items(StudioCategory.entries.size) { index ->
                val category = StudioCategory.entries[index]
                StudioFilterChip(category.label, category == categoryFilter) {
                    // Changing the category can hide the active studio, which moves activeStudio
                    // to the first visible chip and fires the effect above.
                    viewModel.setStudioCategoryFilter(category)
                }
            }
        }

        LazyRow(
            modifier = Modifier.testTag("studio_carousel"),
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Item keys and content types are computed per index from visibleStudios. The item
            // content is built from the list, the active studio and the chooser, then invoked with
            // this item scope and the index.
            items(
                count = visibleStudios.size,
                key = CarouselKeyAt(StudioItemIdKey, visibleStudios),
                contentType = CarouselContentTypeAt(CarouselNullContentType, visibleStudios)
            ) { index ->
                StudioCarouselItemContent(visibleStudios, activeStudio, onChooseStudio)(this, index)
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the name and description all width left over by the icon, keeping
            // the clear button at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = activeStudio.name,
                    style = MaterialTheme.typography.titleLarge.copy(
                        color = textPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = googleSansFontFamily
                    )
                )
                Text(
                    text = activeStudio.description,
                    style = MaterialTheme.typography.bodySmall.copy(color = textMuted, fontFamily = googleSansFontFamily)
                )
            }
            // Clearing sets the selection to null, but the LaunchedEffect then selects the first
            // visible studio, so the header always names some studio.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Clear studio",
                tint = textMuted,
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .clickable { viewModel.selectStudio(null) }
                    .padding(6.dp)
            )
        }

        Row(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A null type stands for all titles. The chip whose type equals studioTypeFilter is
            // highlighted, so a null filter highlights All.
            listOf(null to "All", MediaType.MOVIE to "Movies", MediaType.SERIES to "Series").forEach { (type, label) ->
                StudioFilterChip(label, type == studioTypeFilter) { onTypeFilter(type) }
            }
        }

        // weight(1f) lets the grid take the Column's remaining height, which it needs to scroll
        // lazily.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // The indicator replaces the grid only while the first page is loading. When later
            // pages load with titles already present, the grid stays on screen.
            if (isStudioLoading && studioMedia.isEmpty()) {
                PulseRippleLoadingIndicator(modifier = Modifier.align(Alignment.Center))
            } else {
                // The 120 dp of bottom padding lets the last row scroll clear of whatever is drawn
                // over the screen's bottom edge.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 120.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // Keys come from each MediaItem, so appended pages keep the scroll position
                    // and state of items already shown.
                    items(
                        count = studioMedia.size,
                        key = { index -> MediaItemIdKey(studioMedia[index]) },
                        contentType = { index -> MediaItemContentType(studioMedia[index]) }
                    ) { index ->
                        // The last card coming into view asks for the next page.
                        if (index == studioMedia.lastIndex) LaunchedEffect(studioMedia.size) { onLoadMore() }
                        // The click passes the item's id on to onPosterClick.
                        MediaCard(item = studioMedia[index], onClick = { onPosterClick(it.id) }, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}

@Composable
private fun StudioFilterChip(label: String, isSelected: Boolean, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the fill and the ripple follow the
    // rounded shape. The padding comes after clickable, so the padded area also takes taps.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White.copy(alpha = if (isSelected) 0.20f else 0.06f))
            .border(1.dp, Color.White.copy(alpha = if (isSelected) 0.45f else 0.12f), RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp)
    ) {
        // Selected chips use white bold text on a brighter fill and border (alpha 0.20 and 0.45);
        // unselected chips use muted, normal-weight text at alpha 0.06 and 0.12.
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium.copy(
                color = if (isSelected) Color.White else textMuted,
                fontSize = 13.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                fontFamily = googleSansFontFamily
            )
        )
    }
}
