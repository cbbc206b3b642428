/*
 * Drives the Home board, the top search bar with its results screen, and the bottom pill bar in
 * Compose under Robolectric, using the real StreamHubViewModel over the StandIns data. The board
 * and search tests feed the composables from the view model's state flows and poll for up to ten
 * seconds while it loads, then check the rendered nodes and what the callbacks receive. The
 * tab-bar test renders the bar alone and checks only its callback.
 */
package com.example.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.StandIns
import com.example.model.MediaType
import com.example.ui.components.StreamHubBottomPillNavBar
import com.example.ui.components.TopSearchBar
import com.example.ui.screens.BoardScreen
import com.example.ui.screens.SearchScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Home tab, the search bar with its results and the tab bar, fed by the real view model and the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class HomeSearchTabsTest {
    companion object {
        @ClassRule @JvmField val standIns = StandIns()
    }

    @get:Rule val rule = createComposeRule()
    /**
     * Lazy, so the view model is first built inside setContent, after the class rule is in place.
     */
    private val vm by lazy { StreamHubViewModel(ApplicationProvider.getApplicationContext()) }

    /**
     * True when any node's text contains the given text as a substring.
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls for up to 10 seconds, since the view model fills its lists asynchronously.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { shows(text) }

    @Test
    fun homeShowsBannerTop10AndGenresAndSeeAllOpensTheGenre() {
        var seeAll: Pair<MediaType?, String>? = null
        rule.setContent {
            BoardScreen(
                allMedia = vm.allMedia.collectAsState().value,
                popularMovies = vm.popularMovies.collectAsState().value,
                popularSeries = vm.popularSeries.collectAsState().value,
                featuredMovies = vm.featuredMovies.collectAsState().value,
                trendingWeekMedia = vm.trendingWeekMedia.collectAsState().value,
                top10TodayMedia = vm.top10TodayMedia.collectAsState().value,
                continueWatchingList = emptyList(),
                onItemClick = {},
                onSeeAllClick = { type, genre -> seeAll = type to genre }
            )
        }
        // Both lists must be loaded before their first items are read below.
        rule.waitUntil(10_000) { vm.trendingWeekMedia.value.isNotEmpty() && vm.top10TodayMedia.value.isNotEmpty() }
        val first = vm.trendingWeekMedia.value.first().title
        // The unmerged tree lets the banner's own text node be matched beneath the hero_banner
        // tag.
        rule.onNode(hasAnyAncestor(hasTestTag("hero_banner")) and hasText(first), useUnmergedTree = true).assertExists()
        rule.onNodeWithText("TOP 10 TODAY").assertExists()
        // The spotlight card is described by the first top-10 title.
        rule.onNodeWithTag("top10_spotlight_card").assert(hasContentDescription(vm.top10TodayMedia.value.first().title))

        // The board is scrolled to the Action key so that section is composed before it is
        // queried.
        rule.onNodeWithTag("board_screen").performScrollToKey("Action")
        val action = vm.allMedia.value.first { "Action" in it.genres }
        // Cards show the title and a "year • ★" line.
        rule.onNode(hasText(action.title) and hasText("${action.year} • ★", substring = true)).assertExists()
        // Scrolled to its key, the Action section is the first on screen.
        rule.onAllNodesWithText("See All").onFirst().performClick()
        // A genre section's See All reports a null type along with the genre name.
        assertEquals(null to "Action", seeAll)
    }

    @Test
    fun searchBarShowsMatchesOpensOneAndSaysWhenNothingMatches() {
        var opened: String? = null
        var submitted: String? = null
        rule.setContent {
            // The query flows from the view model back into the bar, so typed text round-trips
            // through setSearchQuery.
            val query by vm.searchQuery.collectAsState()
            Column {
                TopSearchBar(
                    query = query,
                    onQueryChange = vm::setSearchQuery,
                    onSearchSubmit = { submitted = it },
                    isActive = vm.isSearchActive.collectAsState().value,
                    onActiveStateChange = vm::setSearchActive,
                    onClearQuery = { vm.setSearchQuery("") }
                )
                SearchScreen(query, vm.searchResults.collectAsState().value, vm.isSearching.collectAsState().value, { opened = it }, {})
            }
        }
        rule.onNodeWithTag("top_search_field").performTextInput("Harbor")
        waitFor("Harbor Lights")
        // "Harbor" matches exactly these two titles, one of which does not start with it.
        assertEquals(setOf("Harbor Lights", "Star Harbor"), vm.searchResults.value.map { it.title }.toSet())
        rule.onNodeWithText("Star Harbor").assertExists()
        rule.onNodeWithText("Harbor Lights").performClick()
        // Tapping a result hands its media id to the open callback.
        assertEquals("tmdb_tv_2001", opened)

        rule.onNodeWithTag("top_search_field").performTextReplacement("Zebra")
        // With no matches, the screen quotes the query in its empty message.
        waitFor("No results for \"Zebra\"")
        // The IME action passes the current text only to onSearchSubmit.
        rule.onNodeWithTag("top_search_field").performImeAction()
        assertEquals("Zebra", submitted)
        rule.onNodeWithContentDescription("Clear search").performClick()
        // Clearing the query brings back the prompt.
        waitFor("Search for movies and series")
        rule.onNodeWithContentDescription("Close search").performClick()
        // Closing goes through setSearchActive; waiting for idle lets the flow settle before it is
        // read.
        rule.waitForIdle()
        assertFalse(vm.isSearchActive.value)
    }

    @Test
    fun pillBarTapCallsBackWithThatTab() {
        var tapped: NavigationTab? = null
        // The bar only reports the tapped tab; its current tab stays BOARD.
        rule.setContent { StreamHubBottomPillNavBar(currentTab = NavigationTab.BOARD, onTabSelected = { tapped = it }) }
        rule.onNodeWithTag("nav_tab_library").performClick()
        assertEquals(NavigationTab.LIBRARY, tapped)
    }
}
