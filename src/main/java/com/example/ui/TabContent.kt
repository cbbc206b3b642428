/*
 * Chooses the screen for the current navigation tab and connects it to StreamHubViewModel. Most
 * lists arrive as parameters, while the Shorts filter and the Library's downloads are collected
 * from the view model inside their own branches. Taps become view model calls, either directly
 * through method references or through small handler objects. playWithSmartlink puts the smartlink
 * check in front of the Board's trailer and continue-watching actions.
 */
package com.example.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.example.ads.SmartlinkManager
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.StudioItem
import com.example.ui.screens.BoardScreen
import com.example.ui.screens.DiscoverScreen
import com.example.ui.screens.LibraryScreen
import com.example.ui.screens.ShortsScreen
import com.example.ui.screens.StudioScreen

/** The screen of the current tab, wired to the view model and, for playback, the smartlink. */
@Composable
fun TabContent(
    currentTab: NavigationTab,
    discoverFilter: DiscoverFilter,
    popularMovies: List<MediaItem>,
    popularSeries: List<MediaItem>,
    featuredMovies: List<MediaItem>,
    trendingWeekMedia: List<MediaItem>,
    discoverMedia: List<MediaItem>,
    isDiscoverLoading: Boolean,
    libraryMedia: List<MediaItem>,
    libraryFilter: String,
    allMedia: List<MediaItem>,
    top10TodayMedia: List<MediaItem>,
    halloweenMedia: List<MediaItem>,
    shortsMedia: List<MediaItem>,
    likedShorts: Set<String>,
    shortsTrailerCache: Map<String, String>,
    studios: List<StudioItem>,
    selectedStudio: StudioItem?,
    studioMedia: List<MediaItem>,
    isStudioLoading: Boolean,
    studioTypeFilter: MediaType?,
    onPosterClick: (String) -> Unit,
    onPlayMedia: (MediaItem) -> Unit,
    viewModel: StreamHubViewModel
) {
    val context = LocalContext.current
    // Remembered per context, so the same wrapper survives recomposition. It runs the smartlink
    // check first and the given action after it, whether or not a link opened. Only the Board's
    // trailer and continue-watching handlers receive it; onPlayMedia and the other play callbacks
    // pass through unwrapped.
    val playWithSmartlink: (() -> Unit) -> Unit = remember(context) {
        { action -> SmartlinkManager.triggerSmartlink(context) { action() } }
    }
    when (currentTab) {
        // continueWatchingList keeps items whose progress is above zero, counting a null progress
        // as zero, then keeps one item per id, the first seen. For example, progress values null,
        // 0f and 0.4f keep only the 0.4f item.
        NavigationTab.BOARD -> BoardScreen(
            allMedia = allMedia,
            popularMovies = popularMovies,
            popularSeries = popularSeries,
            featuredMovies = featuredMovies,
            trendingWeekMedia = trendingWeekMedia,
            top10TodayMedia = top10TodayMedia,
            halloweenMedia = halloweenMedia,
            continueWatchingList = allMedia.filter { (it.continueWatchingProgress ?: 0f) > 0f }.distinctBy { it.id },
            onItemClick = MediaIdClickHandler(onPosterClick),
            onSeeAllClick = DiscoverFilterHandler(viewModel),
            onPlayClick = onPlayMedia,
            onSeeTrailer = PlayTrailerSmartlinkHandler(playWithSmartlink, viewModel),
            onToggleLibrary = ToggleLibraryHandler(viewModel),
            onContinueWatchingClick = ResumeMediaSmartlinkHandler(playWithSmartlink, viewModel),
            onEnsureLogo = EnsureLogoLoadedHandler(viewModel)
        )
        NavigationTab.DISCOVER -> DiscoverScreen(
            discoverMedia = discoverMedia,
            isDiscoverLoading = isDiscoverLoading,
            discoverFilter = discoverFilter,
            onPosterClick = IdClickForwarder(onPosterClick),
            onLoadMore = viewModel::loadMoreDiscover,
            onOpenFilter = OpenFilterModalAction(viewModel)
        )
        NavigationTab.SHORTS -> {
            // Collected here rather than passed in, so the subscription lives only while the
            // Shorts tab is shown. The effect below, keyed on Unit, likewise runs again each time
            // the tab is re-entered.
            val shortsFilter by viewModel.shortsFilter.collectAsState()
            // The home feed's trailers and the site's session token, ready before the first page asks
            LaunchedEffect(Unit) { fetchSessionToken() }
            // The like toggle passes only the item's id, while trailer and load-more requests go
            // straight to the view model.
            ShortsScreen(
                shortsMedia = shortsMedia,
                likedShorts = likedShorts,
                trailerCache = shortsTrailerCache,
                shortsFilter = shortsFilter,
                onFilterSelect = viewModel::setShortsFilter,
                onToggleLike = { viewModel.toggleLikeShort(it.id) },
                onOpenDetails = MediaIdClickHandler(onPosterClick),
                onWatchFull = onPlayMedia,
                onRequestTrailer = viewModel::resolveTrailerForMedia,
                onRequestLoadMore = viewModel::loadMoreShorts
            )
        }
        NavigationTab.LIBRARY -> {
            // Like the Shorts filter, downloads are collected only while the Library tab is
            // composed.
            val downloadedItems by viewModel.downloadedItems.collectAsState()
            LibraryScreen(
                allMedia = allMedia,
                libraryFilter = libraryFilter,
                downloadedItems = downloadedItems,
                onFilterSelect = viewModel::setLibraryFilter,
                onItemClick = onPosterClick,
                onPlayOffline = viewModel::playOfflineItem,
                onDeleteDownload = viewModel::deleteDownload
            )
        }
        // Studio gets the whole view model rather than separate callbacks.
        NavigationTab.STUDIO -> StudioScreen(
            studios = studios,
            selectedStudio = selectedStudio,
            studioMedia = studioMedia,
            isStudioLoading = isStudioLoading,
            studioTypeFilter = studioTypeFilter,
            onPosterClick = onPosterClick,
            viewModel = viewModel
        )
    }
}
