/*
 * Drives MainActivity through one long walk. It goes from splash to board, through the invite
 * prompt, the tab bar and search, into a detail screen, through playback, and ends at Continue
 * Watching. The class rule starts the local servers before the activity rule launches the app.
 * Each step waits through waitFor, which keeps idling the main looper until the screen text, a
 * test tag or the view model's state matches. The view model is read from the activity's own
 * store, so assertions see the same state the screens draw.
 */
package com.example

import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso.pressBack
import com.example.ui.StreamHubViewModel
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app as it starts from its launcher activity, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    companion object {
        /**
         * As a ClassRule it starts before the per-test activity rule, so the app's base URLs
         * already point at local servers when MainActivity launches.
         */
        @ClassRule @JvmField val standIns = StandIns()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Asking the activity's ViewModelProvider for the class returns the instance the activity's
     * screens already use, not a new one.
     */
    private fun vm() = ViewModelProvider(rule.activity)[StreamHubViewModel::class.java]
    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(30_000) {
        // Each poll runs 100 ms of queued and delayed main-thread work before checking, since
        // Robolectric otherwise leaves posted tasks pending; after 30 s waitUntil fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }

    @Test
    fun splashGivesWayToHomeTabsSearchDetailsAndPlayer() {
        waitFor { shows("TRENDING THIS WEEK") }
        waitFor { shows("Join Discord Community") }
        rule.onNode(hasText("Join Discord Community")).performClick()
        // Drains every intent the activity has started and checks that one of them opens a URL
        // ending in /invite.
        val opened = generateSequence { shadowOf(rule.activity).nextStartedActivity }.map { it.dataString }.toList()
        assertTrue(opened.toString(), opened.any { it?.endsWith("/invite") == true })
        // Several icons are described as Close; the first one closes the prompt.
        rule.onAllNodesWithContentDescription("Close").onFirst().performClick()
        waitFor { !shows("Join Discord Community") }

        rule.onNodeWithTag("nav_tab_studio").performClick()
        waitFor { rule.onAllNodes(hasTestTag("studio_screen")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("nav_tab_board").performClick()
        waitFor { shows("TRENDING THIS WEEK") }

        rule.onNodeWithTag("top_search_field").performTextInput("Harbor")
        waitFor { shows("Harbor Lights") && !shows("TRENDING THIS WEEK") }
        pressBack()
        waitFor { shows("TRENDING THIS WEEK") }

        // The title is taken from the view model's trending list, so the hero banner poster can be
        // found by its content description.
        val title = vm().trendingWeekMedia.value.first().title
        rule.onAllNodes(hasAnyAncestor(hasTestTag("hero_banner")) and hasContentDescription(title)).onFirst().performClick()
        waitFor { rule.onAllNodes(hasTestTag("media_detail_screen")).fetchSemanticsNodes().isNotEmpty() }
        pressBack()
        waitFor { shows("TRENDING THIS WEEK") }

        rule.onNode(hasAnyAncestor(hasTestTag("hero_banner")) and hasText("Play")).performClick()
        // Playback is ready once scraping has finished; isScraping becomes false.
        waitFor { vm().activePlayback.value?.isScraping == false }
        rule.onAllNodesWithContentDescription("Close").onFirst().performClick()
        // Closing the player must clear the active playback and leave progress above zero on the
        // played title.
        waitFor { vm().activePlayback.value == null && vm().allMedia.value.any { it.title == title && (it.continueWatchingProgress ?: 0f) > 0f } }
        // performScrollToNode throws when no descendant matches, so this line also asserts that
        // the Continue Watching row exists.
        rule.onNodeWithTag("board_screen").performScrollToNode(hasText("Continue Watching"))
    }
}
