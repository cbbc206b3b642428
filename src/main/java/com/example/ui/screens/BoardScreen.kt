/*
 * Builds a scrollable home board from media lists handed in by the caller: a hero banner, a Top 10
 * strip, an optional continue-watching row and genre carousels. Each section's list is derived
 * inside a remember block, so filtering and deduplication rerun only when their input lists
 * change. A section is emitted only when its derived list is non-empty. Two LaunchedEffects pass
 * items lacking a logo URL back through onEnsureLogo, leaving the lookup to the caller, and every
 * click leaves through a callback, so the screen keeps no mutable state. MediaSectionCarousel
 * draws one titled horizontal row with a See All link.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.ui.components.Top10TodaySection
import com.example.ui.theme.darkBg
import com.example.ui.theme.googleSansFontFamily
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary

/**
 * The default callbacks chain: onPlayClick falls back to onItemClick and onSeeTrailer falls back
 * to onPlayClick, so a caller that passes only onItemClick gets the same action for a tap, Play
 * and See Trailer; onToggleLibrary and onEnsureLogo default to doing nothing.
 */
@Composable
fun BoardScreen(
    allMedia: List<MediaItem>,
    popularMovies: List<MediaItem>,
    popularSeries: List<MediaItem>,
    featuredMovies: List<MediaItem>,
    trendingWeekMedia: List<MediaItem> = emptyList(),
    top10TodayMedia: List<MediaItem> = emptyList(),
    halloweenMedia: List<MediaItem> = emptyList(),
    continueWatchingList: List<MediaItem>,
    onItemClick: (MediaItem) -> Unit,
    onSeeAllClick: (MediaType?, String) -> Unit,
    onPlayClick: (MediaItem) -> Unit = onItemClick,   // Play button on hero banner
    onSeeTrailer: (MediaItem) -> Unit = onPlayClick,  // "See Trailer" button on Top10 hero
    onToggleLibrary: (MediaItem) -> Unit = {},        // My Library add/remove button
    onContinueWatchingClick: (MediaItem) -> Unit = onItemClick,
    onEnsureLogo: (MediaItem) -> Unit = {},           // logo lookup for items without one
    modifier: Modifier = Modifier
) {
    // ── Hero banner — "Trending This Week" ──
    // Uses the trending week list when present, otherwise falls back to the local lists
    // (only items with a backdrop). At most 7 distinct items.
    val bannerItems = remember(trendingWeekMedia, featuredMovies, popularMovies, popularSeries, allMedia) {
        val weekPool = if (trendingWeekMedia.isNotEmpty()) {
            // The trending list is looser than the fallback: an item with only a poster still
            // qualifies here, while the fallback branch below demands a backdrop.
            trendingWeekMedia.filter { it.backdropUrl.isNotBlank() || it.posterUrl.isNotBlank() }
        } else {
            (featuredMovies + popularSeries + popularMovies + allMedia)
                .filter { it.backdropUrl.isNotBlank() }
        }
        // distinctBy keeps the first occurrence of each id, so in the fallback an item found in
        // both featuredMovies and allMedia is kept at its featured position; for example, 12
        // pooled items with 3 repeated ids leave 9, and take(7) keeps the first 7.
        weekPool.distinctBy { it.id }.take(7)
    }

    // ── Request logos for banner items that don't have one yet.
    LaunchedEffect(bannerItems) {
        // The effect restarts whenever bannerItems changes, and each restart calls onEnsureLogo
        // again for every banner item whose logo is still null or blank.
        bannerItems.forEach { item ->
            if (item.logoUrl.isNullOrBlank()) onEnsureLogo(item)
        }
    }

    // ── Top 10 Today ──
    // Uses the top-10 list when present, otherwise any local item with a backdrop or poster.
    val top10TodayItems = remember(top10TodayMedia, featuredMovies, popularMovies, popularSeries) {
        // allMedia is not a key here because neither branch reads it.
        if (top10TodayMedia.isNotEmpty()) {
            // A supplied top-10 list is used as given, in its own order, with no image filter or
            // id deduplication; only the local fallback applies those.
            top10TodayMedia.take(10)
        } else {
            (featuredMovies + popularMovies + popularSeries)
                .filter { it.backdropUrl.isNotBlank() || it.posterUrl.isNotBlank() }
                .distinctBy { it.id }
                .take(10)
        }
    }

    // Request the logo for the first Top 10 item if it has none.
    LaunchedEffect(top10TodayItems) {
        // Only the first Top 10 item is checked; the other items are never passed to onEnsureLogo
        // from here.
        top10TodayItems.firstOrNull()?.let { first ->
            if (first.logoUrl.isNullOrBlank()) onEnsureLogo(first)
        }
    }

    // ── Genre sections ──
    // Each genre appears at most once and only if it has matching items
    val genreSections = remember(allMedia) {
        // Each pair maps the heading shown on screen to the genre string matched against
        // item.genres, which is why "Cartoon" searches for "Animation".
        val pairs = listOf(
            "Action" to "Action",
            "Kdrama" to "KDrama",
            "Cartoon" to "Animation",
            "Drama" to "Drama",
            "Adventure" to "Adventure",
            "Comedy" to "Comedy",
            "Sci-Fi" to "Sci-Fi",
            "Horror" to "Horror",
            "Thriller" to "Thriller"
        )
        // mapNotNull walks the pairs in declared order, so sections always appear in this fixed
        // order whatever the order of allMedia, and one item can appear in several sections.
        pairs.mapNotNull { (displayTitle, genreFilter) ->
            val filteredList = allMedia.filter { item ->
                item.genres.any { 
                    // Matching is an exact, case-insensitive string comparison, so a genre of
                    // "KDrama" matches the Kdrama section but not Drama; only the Animation filter
                    // also accepts substrings, so "Anime" or "animated" land under Cartoon.
                    it.equals(genreFilter, ignoreCase = true) || 
                    (genreFilter == "Animation" && it.contains("Anim", ignoreCase = true))
                }
            }.distinctBy { it.id }
            // Genres with no matching items are dropped, so between zero and nine sections reach
            // the list.
            if (filteredList.isNotEmpty()) Triple(displayTitle, genreFilter, filteredList) else null
        }
    }

    // ── Main Vertical layout list ──
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(darkBg)
            .testTag("board_screen"),
        contentPadding = PaddingValues(top = 10.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp)
    ) {
        // Section 1: Full-width trending hero banner
        if (bannerItems.isNotEmpty()) {
            // A fixed key lets the LazyColumn keep this item's state when other sections appear or
            // disappear above or below it.
            item(key = "hero_banner") {
                HeroBannerContent(
                    items = bannerItems,
                    onPlayClick = onPlayClick,
                    onToggleLibrary = onToggleLibrary,
                    onItemClick = onItemClick
                )
            }
        }

        // Section 2: Top 10 Today
        if (top10TodayItems.isNotEmpty()) {
            item(key = "top_10_today") {
                // The My List action here receives the same onToggleLibrary as the hero banner, so
                // both sections add and remove items through one callback.
                Top10TodaySection(
                    items = top10TodayItems,
                    onItemClick = onItemClick,
                    onSeeTrailer = onSeeTrailer,
                    onMyListClick = onToggleLibrary
                )
            }
        }

        // Section 3: Continue Watching (only if there are items in progress)
        if (continueWatchingList.isNotEmpty()) {
           // Shown only when the caller supplies at least one in-progress item.
           item(key = "continue_watching") {
               ContinueWatchingSection(
                   continueWatchingList = continueWatchingList,
                   onContinueWatchingClick = onContinueWatchingClick
               )(this)
           }
        }

        // Sections 4+: Horizontal Media Carousels grouped by specific Genre filters
        items(
            count = genreSections.size,
            key = { index -> FirstOfTriple(genreSections[index]) }
        ) { index ->
            MediaSectionItem(
                items = genreSections,
                onItemClick = onItemClick,
                onSeeAllClick = onSeeAllClick
            )(this, index)
        }
    }
}

/**
 * Draws one titled section: a header row with the title and a See All link that calls onSeeAll,
 * then a horizontally scrolling row with one MediaCard per entry of items.
 */
@Composable
fun MediaSectionCarousel(
    title: String,
    items: List<MediaItem>,
    onItemClick: (MediaItem) -> Unit,
    onSeeAll: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // SpaceBetween pushes the title to the start and the See All link to the end of the
        // 16dp-padded header.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge.copy(
                    color = textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = googleSansFontFamily
                )
            )

            // "See All" link
            Row(
                modifier = Modifier
                    .clickable { onSeeAll() }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // clickable is applied before padding in the enclosing Row, so the 4dp vertical
                // padding is inside the tappable area and enlarges the touch target.
                Text(
                    text = "See All",
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = textMuted,
                        fontSize = 14.sp,
                        fontFamily = googleSansFontFamily
                    )
                )
                // The auto-mirrored arrow flips in right-to-left layouts, so it keeps pointing
                // toward the end of the row.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = "See All",
                    modifier = Modifier.size(18.dp),
                    tint = textMuted
                )
            }
        }

        // Horizontal row of item cards
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // MediaItemIdKey must give distinct keys within one row; this list is not deduplicated
            // here.
            items(
                count = items.size,
                key = { index -> MediaItemIdKey(items[index]) }
            ) { index ->
                MediaCard(
                    item = items[index],
                    onClick = { onItemClick(it) }
                )
            }
        }
    }
}
