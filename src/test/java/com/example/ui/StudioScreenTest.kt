/*
 * Renders StudioScreen fed by a real StreamHubViewModel and drives it through the studio carousel,
 * the type chips and the category chips. Each test checks both the view model's studioMedia and
 * the text on screen. show passes the view model's state flows in as Compose state, so the screen
 * recomposes as loads land. chooseA24 scrolls the lazy carousel to the "a24" key before clicking,
 * because an item off screen has no node to click. waitFor is the rule's waitUntil with a 10 s
 * limit.
 */
package com.example.ui

import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.test.core.app.ApplicationProvider
import com.example.StandIns
import com.example.model.MediaType
import com.example.ui.screens.StudioScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Studio tab fed by the real view model and the TMDB stand-in. */
@RunWith(RobolectricTestRunner::class)
class StudioScreenTest {
    companion object {
        @ClassRule @JvmField val standIns = StandIns()
    }

    @get:Rule val rule = createComposeRule()
    /**
     * Lazy, so the view model is built on first use inside show, after the rules have started.
     */
    private val vm by lazy { StreamHubViewModel(ApplicationProvider.getApplicationContext()) }
    /**
     * Holds the id the screen last passed to onPosterClick.
     */
    private var opened: String? = null

    /**
     * True when any node shows the text; it never throws when nothing matches.
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(what: String, condition: () -> Boolean) = rule.waitUntil(what, 10_000) { condition() }
    private fun chooseA24() {
        rule.onNodeWithTag("studio_carousel").performScrollToKey("a24")
        rule.onNodeWithTag("studio_carousel_item_a24").performClick()
    }
    /**
     * A set, so the order of titles does not matter.
     */
    private fun titles() = vm.studioMedia.value.map { it.title }.toSet()

    private fun show() = rule.setContent {
        StudioScreen(
            studios = vm.studios,
            selectedStudio = vm.selectedStudio.collectAsState().value,
            studioMedia = vm.studioMedia.collectAsState().value,
            isStudioLoading = vm.isStudioLoading.collectAsState().value,
            studioTypeFilter = vm.studioTypeFilter.collectAsState().value,
            onPosterClick = { opened = it },
            viewModel = vm
        )
    }

    @Test
    fun choosingAStudioShowsItsTitlesAndChoosingItAgainReturnsToTheDefault() {
        show()
        // The carousel's first studio (Netflix) loads at first: a film by company, a series by network.
        waitFor("netflix") { titles() == setOf("The Last Comedian", "Moonlit Bakery") && shows("Moonlit Bakery") }
        chooseA24()
        waitFor("a24") { shows("The Glass Orchard") && !shows("The Last Comedian") }
        assertEquals(setOf("The Glass Orchard", "Hollow Pines", "A Quiet Alphabet"), titles())
        // Clicking a poster passes that title's id to onPosterClick.
        rule.onNodeWithText("Hollow Pines").performClick()
        assertEquals("tmdb_movie_1003", opened)

        // Choosing the studio that is already selected falls back to the default, Netflix.
        chooseA24()
        waitFor("back to netflix") { vm.selectedStudio.value?.id == "netflix" && shows("The Last Comedian") }
        chooseA24()
        waitFor("a24 again") { shows("The Glass Orchard") }
        // The clear button also returns to Netflix.
        rule.onNodeWithContentDescription("Clear studio").performClick()
        waitFor("cleared to netflix") { vm.selectedStudio.value?.id == "netflix" && shows("Moonlit Bakery") }
    }

    @Test
    fun seriesFilterLeavesOnlySeries() {
        show()
        waitFor("netflix") { shows("The Last Comedian") }
        rule.onNodeWithText("Series").performClick()
        waitFor("series") { !shows("The Last Comedian") && shows("Moonlit Bakery") }
        assertEquals(MediaType.SERIES, vm.studioTypeFilter.value)
        assertTrue(vm.studioMedia.value.all { it.type == MediaType.SERIES })
        // The category chips' "All" comes first and the type chips' "All" second, so index 1
        // resets the type filter.
        rule.onAllNodesWithText("All")[1].performClick()
        waitFor("all types") { shows("The Last Comedian") }
    }

    @Test
    fun categoryFilterNarrowsTheChips() {
        show()
        // The unfiltered page first: studio fetches are not cancelled, so a late one would land last.
        waitFor("netflix") { shows("The Last Comedian") }
        rule.onNodeWithText("Production").performClick()
        // The Production category hides Netflix and AMC from the carousel and keeps A24.
        rule.onNodeWithTag("studio_carousel_item_netflix").assertDoesNotExist()
        rule.onNodeWithTag("studio_carousel_item_a24").assertExists()
        rule.onNodeWithTag("studio_carousel_item_amc").assertDoesNotExist()
        // The category's first studio becomes the active one.
        waitFor("a24 titles") { shows("The Glass Orchard") }
        rule.onNodeWithText("Network").performClick()
        rule.onNodeWithTag("studio_carousel_item_amc").assertExists()
        rule.onNodeWithTag("studio_carousel_item_a24").assertDoesNotExist()
        rule.onAllNodesWithText("All").onFirst().performClick()
        // performScrollToKey fails if no item has the key, so this checks that Netflix is back
        // after the category is reset.
        rule.onNodeWithTag("studio_carousel").performScrollToKey("netflix")
    }
}
