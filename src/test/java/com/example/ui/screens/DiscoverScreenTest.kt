/*
 * Drives the Discover tab through Compose UI under Robolectric and checks the StreamHubViewModel
 * state behind it. DiscoverTab collects four StateFlows from the view model and passes them to
 * DiscoverScreen and, while the modal flag is set, to FilterBottomSheet, so clicks go back into
 * the view model and its new state recomposes the tab. setUp must wait through settled until the
 * first load ends with twelve titles before any test reads the grid. Each test then checks titles,
 * the filter, the page counter or the id reported on open.
 */
package com.example.ui.screens

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.example.StandIns
import com.example.model.MediaType
import com.example.stubs.TmdbStandIn
import com.example.ui.DiscoverFilter
import com.example.ui.OpenFilterModalAction
import com.example.ui.StreamHubViewModel
import com.example.ui.components.FilterBottomSheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Discover tab and its filter sheet, wired to the real view model as the app wires them, over the TMDB stand-in. */
@RunWith(RobolectricTestRunner::class)
class DiscoverScreenTest {
    companion object {
        // Six titles a page: the first page (six films, six series) fills more than the screen.
        @ClassRule @JvmField val standIns = StandIns(TmdbStandIn(pageSize = 6))
    }

    @get:Rule
    val rule = createComposeRule()
    private lateinit var vm: StreamHubViewModel
    /**
     * Receives the id that DiscoverScreen reports when a tile is clicked, and stays null until
     * then.
     */
    private var opened: String? = null

    @Composable
    private fun DiscoverTab() {
        val media by vm.discoverMedia.collectAsState()
        val loading by vm.isDiscoverLoading.collectAsState()
        val filter by vm.discoverFilter.collectAsState()
        val sheetOpen by vm.isFilterModalOpen.collectAsState()
        // The fourth argument records the opened id locally instead of navigating, so a test can
        // read it.
        DiscoverScreen(media, loading, filter, { opened = it }, vm::loadMoreDiscover, OpenFilterModalAction(vm))
        // The sheet is composed only while isFilterModalOpen is true, and its dismiss lambda is
        // the only place in this tab that clears the flag.
        if (sheetOpen) FilterBottomSheet(filter, vm::updateDiscoverFilter) { vm.setFilterModalOpen(false) }
    }

    private fun titles() = vm.discoverMedia.value.map { it.title }

    /**
     * Polls for up to ten seconds until loading is over and the list holds exactly size items. A
     * count that overshoots or never arrives fails with a timeout: for example, 12 after setUp,
     * and 15 once page two appends three.
     */
    private fun settled(size: Int) = rule.waitUntil(10_000) { !vm.isDiscoverLoading.value && vm.discoverMedia.value.size == size }

    @Before
    fun setUp() {
        vm = StreamHubViewModel(ApplicationProvider.getApplicationContext<Application>())
        rule.setContent { DiscoverTab() }
        settled(12)
    }

    @Test
    fun gridShowsPopularTitlesAndOpensOne() {
        assertEquals(listOf("Star Harbor", "Ironclad Dawn", "Night Freight"), titles().take(3))
        listOf("Star Harbor", "Night Freight").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Ironclad Dawn").performClick()
        assertEquals("tmdb_movie_1002", opened)
        // The first page alone filled the grid, so no load-more has run yet.
        assertEquals(1, vm.discoverPage.value)
    }

    @Test
    fun sheetChoosesSeriesAndGenre() {
        rule.onNodeWithText("Filters").performClick()
        rule.onNodeWithText("Type").performClick()
        rule.onNodeWithText("Series").performClick()
        // Changing the type reloads the list, and six results means only the series page remains.
        settled(6)
        // One section open at a time: opening Catalog closes Type.
        rule.onNodeWithText("Catalog").performClick()
        rule.onNodeWithText("Movies").assertDoesNotExist()
        rule.onNodeWithText("Top Rated").assertExists()
        // performScrollTo runs first because the genre chip may lie below the visible part of the
        // sheet.
        rule.onNodeWithText("Drama").performScrollTo().performClick()
        // Adding the genre narrows the series to three.
        settled(3)
        // Type and genre changed, while the catalog value stayed at Popular.
        assertEquals(DiscoverFilter(MediaType.SERIES, "Popular", "Drama"), vm.discoverFilter.value)
        assertEquals(listOf("Harbor Lights", "Moonlit Bakery", "The Night Desk"), titles())
        rule.onNodeWithText("Harbor Lights").assertExists()
        rule.onNodeWithText("Star Harbor").assertDoesNotExist()
        // The sheet closes on back.
        Espresso.pressBack()
        // Lets the sheet's dismissal recompose before the flag and the node are checked.
        rule.waitForIdle()
        assertFalse(vm.isFilterModalOpen.value)
        rule.onNodeWithText("Genre").assertDoesNotExist()
    }

    @Test
    fun scrollingToTheEndLoadsPageTwo() {
        // Index 12 is the item after the last loaded title at index 11, and reaching it makes the
        // screen ask for more.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(12)
        // Page two adds three titles: 12 + 3 = 15.
        settled(15)
        assertEquals(2, vm.discoverPage.value)
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(15)
        // This title exists only after page two, so finding it proves the appended items were
        // rendered.
        rule.onNodeWithText("A Quiet Alphabet").assertExists()
    }
}
