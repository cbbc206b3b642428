/*
 * Drives MediaDetailScreen under Robolectric with a real StreamHubViewModel and checks that clicks
 * and text input land in the view model's state. open waits for the catalogue to hold an id,
 * selects it with openMediaDetail, composes Detail and then waits for the detail load. Detail
 * recomposes from four StateFlows and renders nothing once selectedMedia is null. Each callback
 * forwards to the view model; onOpenExternalSource also records the chosen StreamSource in played,
 * so tests can see which source a click chose. waitFor advances Robolectric's main looper by hand
 * between checks.
 */
package com.example.ui.screens

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.StandIns
import com.example.model.StreamSource
import com.example.ui.StreamHubViewModel
import com.example.ui.ToggleWatchedAction
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The detail screen with the real view model, TMDB and the stream site served by their stand-ins, on a
 * tall screen so that the whole page is composed and a missing row is really filtered out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1500dp")
class MediaDetailScreenTest {
    companion object {
        @ClassRule @JvmField val standIns = StandIns()
    }

    @get:Rule val rule = createComposeRule()
    /**
     * Created at construction, so each test's instance starts its own loads before open is called.
     */
    private val vm = StreamHubViewModel(ApplicationProvider.getApplicationContext<Application>())
    /**
     * Set only by onOpenExternalSource, and stays null when playback starts by another route.
     */
    private var played: StreamSource? = null

    /**
     * Loops until the condition holds. Each pass runs the main-looper tasks due within the next
     * 100 ms of Robolectric's clock, then checks a ten-second wall-clock deadline and fails with
     * the label, so a hang names what it waited for.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // The short real sleep lets work on other threads progress between passes.
            Thread.sleep(10)
        }
        // Drains Compose once the state is ready, so assertions see the recomposed UI.
        rule.waitForIdle()
    }

    // Wired to the view model as StreamHubApp wires it, with the smartlink left out.
    @Composable
    private fun Detail() {
        val media by vm.selectedMedia.collectAsState()
        val season by vm.selectedSeasonNumber.collectAsState()
        val query by vm.episodeSearchQuery.collectAsState()
        val loading by vm.isDetailLoading.collectAsState()
        // With no selected title nothing is composed, which is how a back click empties the
        // screen.
        val m = media ?: return
        // onPosterClick reopens the detail in place through openMediaDetail, which the
        // related-title click in filmPlaysWithAStreamAndOpensRelatedTitles relies on.
        MediaDetailScreen(
            media = m, selectedSeasonNumber = season, episodeSearchQuery = query, isDetailLoading = loading,
            onBackClick = vm::closeMediaDetail, onSeasonSelect = vm::setSelectedSeason,
            onEpisodeSearchQueryChange = vm::setEpisodeSearchQuery,
            onPlayEpisode = { vm.playStream(m, episode = it) }, onToggleLibrary = { vm.toggleLibrary(m.id) },
            onToggleWatched = ToggleWatchedAction(vm, m), onDownload = { vm.startDownload(m) },
            onEpisodeWatched = { s, e -> vm.toggleEpisodeWatched(m.id, s, e) }, onStream = { vm.playStream(m, null) },
            onPlayTrailer = { vm.playTrailer(m) }, onOpenExternalSource = { played = it; vm.playStream(m, it) },
            onDownloadEpisode = { media, ep -> vm.startDownload(media, ep) }, onPosterClick = vm::openMediaDetail
        )
    }

    private fun open(id: String) {
        // Waits for the view model's initial catalogue load to include the id before selecting it.
        waitFor("catalogue") { vm.allMedia.value.any { it.id == id } }
        vm.openMediaDetail(id)
        // Composing after the selection means Detail's first frame already has a title.
        rule.setContent { Detail() }
        waitFor("details of $id") { !vm.isDetailLoading.value }
    }

    @Test
    fun seriesShowsDetailsSeasonsAndSearchableEpisodes() {
        open("tmdb_tv_2001")
        listOf("Harbor Lights", "A port city's night shift of detectives and dockers keeps its secrets.",
            "Cast: Cara Dunne, Milo Grant, Saul Ibe", "Directed by: Nell Avery", "Play S1 E1", "1. Low Tide", "3. Fog Bell")
            .forEach { rule.onNodeWithText(it).assertExists() }

        // Upper-case FOG still finds Fog Bell, so the episode filter ignores case.
        rule.onNodeWithTag("episode_search_field").performTextInput("FOG")
        rule.onNodeWithText("3. Fog Bell").assertExists()
        rule.onNodeWithText("1. Low Tide").assertDoesNotExist()
        // Clearing the query restores the full list for the season steps below.
        rule.onNodeWithTag("episode_search_field").performTextClearance()

        rule.onNodeWithTag("season_selector").performClick()
        rule.onNodeWithText("Season 2").performClick()
        assertEquals(2, vm.selectedSeasonNumber.value)
        // Season 2's episodes arrive after the switch, and seasons[1] is season 2 because the list
        // is zero-based.
        waitFor("season 2") { vm.selectedMedia.value!!.seasons[1].episodes.isNotEmpty() }
        rule.onNodeWithText("2. Ballast").assertExists()
        rule.onNodeWithText("1. Low Tide").assertDoesNotExist()

        // An episode is marked watched, downloaded and played; back closes the title.
        rule.onAllNodesWithContentDescription("Not watched")[0].performClick()
        assertTrue(vm.selectedMedia.value!!.seasons[1].episodes[0].isWatched)
        rule.onAllNodesWithContentDescription("Download episode")[0].performClick()
        // The download id joins the media id, season and episode: tmdb_tv_2001 plus _ep_2_1 for
        // season 2, episode 1.
        assertTrue(vm.downloadedItems.value.any { it.id == "tmdb_tv_2001_ep_2_1" })
        rule.onNodeWithText("2. Ballast").performClick()
        // Clicking the row plays through onPlayEpisode, so playback's current episode is the one
        // clicked.
        assertEquals("2. Ballast", vm.activePlayback.value?.currentEpisode?.title)
        rule.onNodeWithContentDescription("Back").performClick()
        // Back calls closeMediaDetail, which must clear the selection.
        assertNull(vm.selectedMedia.value)
    }

    @Test
    fun libraryAndWatchedButtonsFlipTheTitle() {
        open("tmdb_tv_2004")
        // Two rounds: the first click of each button turns library and watched on, and the second
        // turns both off, so a button that only sets would fail round two.
        for (state in listOf(true, false)) {
            rule.onNodeWithTag("detail_library_button").performClick()
            rule.onNodeWithTag("detail_watched_button").performClick()
            assertEquals(state, vm.selectedMedia.value!!.inLibrary)
            assertEquals(state, vm.selectedMedia.value!!.isWatched)
            // The catalogue's copy must change too, not only the selected one.
            assertEquals(state, vm.allMedia.value.first { it.id == "tmdb_tv_2004" }.inLibrary)
        }
    }

    @Test
    fun filmPlaysWithAStreamAndOpensRelatedTitles() {
        open("tmdb_movie_1002")
        rule.onNodeWithText("Directed by: Sam Ortega").assertExists()
        // The play button reports the title's own stream, whose id is stream_ plus the media id.
        rule.onNodeWithTag("detail_play_button").performClick()
        assertEquals("stream_tmdb_movie_1002", played?.id)
        assertEquals("tmdb_movie_1002", vm.activePlayback.value?.mediaId)
        // Choosing a listed source replaces played with that source.
        rule.onNodeWithText("MovieBox - Ironclad Dawn (1080p)").performClick()
        assertEquals("default_mb", played?.id)

        rule.onNodeWithText("Star Harbor").performClick()
        // Waits on both the new id and the end of loading, so the description below belongs to the
        // related title's loaded details.
        waitFor("related title") { vm.selectedMedia.value?.id == "tmdb_movie_1005" && !vm.isDetailLoading.value }
        rule.onNodeWithText("Dock workers on an orbital port smuggle a stowaway prince past the fleet.").assertExists()
    }

    @Test
    @Config(qualifiers = "w1500dp-h1500dp") // wide enough to lay out the whole row
    fun relatedRowShowsARepeatedTitleOnce() {
        // No related titles from TMDB: the row is filled from the catalogue, which lists an id once per list.
        open("tmdb_movie_1006")
        // This assertion proves that a repeated id really exists, so the once-only check after it
        // means something.
        val related = vm.selectedMedia.value!!.similarMedia
        assertTrue(related.size > related.distinctBy { it.id }.size)
        // onNodeWithText fails when more than one node matches, so each title must appear exactly
        // once in the row.
        related.distinctBy { it.id }.forEach { rule.onNodeWithText(it.title).assertExists() }
    }
}
