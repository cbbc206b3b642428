/*
 * Shows a paged discover grid: a fixed three-column LazyVerticalGrid holding a full-width header,
 * one card per media item and, while loading, a full-width spinner row. Paging follows the scroll
 * position. A derived flag watches the grid's layout info, and a LaunchedEffect calls onLoadMore
 * while the flag is set, again each time the list size changes. GridFullRowSpan gives the header
 * and spinner the whole row, and GridKeyAt turns item-based key and content-type functions into
 * the index-based form the grid's items call expects.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.ui.DiscoverFilter
import com.example.ui.MediaIdClickHandler
import com.example.ui.components.PulseRippleLoadingIndicator
import com.example.ui.theme.darkBg
import com.example.ui.theme.googleSansFontFamily
import com.example.ui.theme.textMuted

/**
 * The Discover tab: the discover list as a three-column grid under a full-width header whose
 * button opens the filter sheet. A card opens its title; nearing the end asks for the next page.
 */
@Composable
fun DiscoverScreen(
    discoverMedia: List<MediaItem>,
    isDiscoverLoading: Boolean,
    discoverFilter: DiscoverFilter,
    onPosterClick: (String) -> Unit,
    onLoadMore: () -> Unit,
    onOpenFilter: () -> Unit
) {
    // Hoisted here because both the grid and the near-end check read it.
    val gridState = rememberLazyGridState()
    // Remembered per callback, so every card receives the same click handler instance across
    // recompositions.
    val onCardClick = remember(onPosterClick) { MediaIdClickHandler(onPosterClick) }
    // Near the end once the last shown cell is within about a row of the last one.
    val isNearEnd by remember {
        // derivedStateOf re-reads the layout info as the grid scrolls, but readers are only
        // notified when the boolean result flips.
        derivedStateOf {
            val info = gridState.layoutInfo
            // totalItemsCount also counts the header and any spinner row. With the header and 30
            // cards (31 items), the flag turns true once index 27 is visible. A grid holding only
            // the header (total 1) never counts as near the end.
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: 0
            info.totalItemsCount > 1 && last >= info.totalItemsCount - 4
        }
    }
    // Asked again only when the list has grown, so an empty last page ends the paging.
    LaunchedEffect(isNearEnd, discoverMedia.size) {
        // Runs once per change of either key. Staying near the end with an unchanged size does not
        // call again.
        if (isNearEnd) onLoadMore()
    }

    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        state = gridState,
        modifier = Modifier.fillMaxSize().background(darkBg),
        contentPadding = PaddingValues(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 110.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The header is the first grid cell, so card i sits at layout index i + 1.
        item(span = GridFullRowSpan) {
            DiscoverHeader(discoverFilter, onOpenFilter)
        }
        items(
            count = discoverMedia.size,
            key = GridKeyAt(MediaItemIdKey, discoverMedia),
            contentType = GridKeyAt(MediaItemContentType, discoverMedia)
        ) { index ->
            MediaCard(item = discoverMedia[index], onClick = onCardClick, modifier = Modifier.fillMaxWidth())
        }
        // The spinner row is appended after the cards only while a page is loading, which adds one
        // to totalItemsCount for the near-end check.
        if (isDiscoverLoading) {
            item(span = GridFullRowSpan) {
                Box(modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
                    PulseRippleLoadingIndicator(size = 48.dp)
                }
            }
        }
    }
}

// The title, the filter in words, and the button that opens the filter sheet.
@Composable
private fun DiscoverHeader(filter: DiscoverFilter, onOpenFilter: () -> Unit) {
    // Any type value other than movie or series reads as "All".
    val typeLabel = when (filter.type) {
        MediaType.MOVIE -> "Movies"
        MediaType.SERIES -> "Series"
        else -> "All"
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Column {
            Text(text = "Discover", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = googleSansFontFamily)
            // Catalog and genre are shown exactly as held in the filter, joined with middle dots
            // after the type label.
            Text(
                text = "$typeLabel · ${filter.catalog} · ${filter.genre}",
                color = textMuted,
                fontSize = 13.sp,
                fontFamily = googleSansFontFamily
            )
        }
        // The clip comes before background and clickable, so both the tint and the ripple follow
        // the rounded shape. Placing padding after clickable keeps the padded area tappable.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White.copy(alpha = 0.12f))
                .clickable(onClick = onOpenFilter)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Icon(Icons.Default.Tune, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
            Text(text = "Filters", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = googleSansFontFamily)
        }
    }
}

/**
 * Ignores the scope and always returns a span of 3 columns.
 */
private object GridFullRowSpan : Function1<LazyGridItemSpanScope, GridItemSpan> {
    /**
     * The 3 must stay equal to the column count given to GridCells.Fixed in DiscoverScreen so the
     * header and spinner fill one whole row.
     */
    override fun invoke(scope: LazyGridItemSpanScope): GridItemSpan {
        return GridItemSpan(3)
    }
}

/**
 * Turns a per-item key function into an index lookup. The index must fall within items.
 */
private class GridKeyAt(
    private val key: Function1<MediaItem, Any>,
    private val items: List<MediaItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // Reads the list captured at construction. DiscoverScreen builds a new instance on each
        // composition with the current discoverMedia.
        val item = items[index]
        return key(item)
    }
}
