package com.example.ui.screens

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.media3.common.MediaItem as ExoMediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import com.example.StandIns
import com.example.data.scraper.MovieBoxScraper
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.stubs.TmdbStandIn
import com.example.ui.StreamHubViewModel
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Shorts tab over the real view model, wired as the app's tab content wires it, with the TMDB and stream-site stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ShortsScreenTest {
    companion object {
        // Two titles a page, so the trending feed has further pages.
        @ClassRule @JvmField val standIns = StandIns(TmdbStandIn(pageSize = 2))
    }

    @get:Rule val rule = createComposeRule()
    private lateinit var vm: StreamHubViewModel
    private val opened = mutableListOf<MediaItem>()
    private val played = mutableListOf<MediaItem>()
    // The stand-in's start-up titles as the feed shows them.
    private val feed = listOf("tmdb_tv_2004", "tmdb_movie_1005", "tmdb_movie_1002", "tmdb_movie_1011", "tmdb_movie_1003", "tmdb_tv_2001", "tmdb_movie_1004")

    private val page = SemanticsMatcher("a shorts page") {
        it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("short_page_") == true
    }
    // Read once the pager has come to rest, with a single page on screen.
    private fun currentId(): String {
        rule.waitUntil(10_000) { rule.onAllNodes(page).fetchSemanticsNodes().size == 1 }
        return rule.onNode(page).fetchSemanticsNode().config[SemanticsProperties.TestTag].removePrefix("short_page_")
    }

    // Swipes to the end of the feed and gives the ids of the pages shown.
    private fun pageThrough(): List<String> {
        val seen = mutableListOf(currentId())
        while (true) {
            rule.onNodeWithTag("shorts_pager").performTouchInput { swipeUp() }
            rule.waitForIdle()
            if (currentId() == seen.last()) return seen
            seen += currentId()
        }
    }

    @Before
    fun setUp() {
        vm = StreamHubViewModel(ApplicationProvider.getApplicationContext<Application>())
        rule.setContent {
            val shortsMedia by vm.shortsMedia.collectAsState()
            val likedShorts by vm.likedShorts.collectAsState()
            val shortsTrailerCache by vm.shortsTrailerCache.collectAsState()
            val shortsFilter by vm.shortsFilter.collectAsState()
            ShortsScreen(
                shortsMedia = shortsMedia,
                likedShorts = likedShorts,
                trailerCache = shortsTrailerCache,
                shortsFilter = shortsFilter,
                onFilterSelect = vm::setShortsFilter,
                onToggleLike = { vm.toggleLikeShort(it.id) },
                onOpenDetails = { opened += it },
                onWatchFull = { played += it },
                onRequestTrailer = vm::resolveTrailerForMedia,
                onRequestLoadMore = vm::loadMoreShorts
            )
        }
        rule.waitUntil(20_000) {
            // The feed's flow is collected on the main looper, which the rule alone doesn't always run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            vm.trendingWeekMedia.value.isNotEmpty() && vm.shortsMedia.value.map { it.id }.containsAll(feed)
        }
        rule.waitForIdle()
    }

    @Test
    fun feedShowsTrendingTitlesAndAsksForMoreAtTheEnd() {
        val first = vm.shortsMedia.value.first { it.id == currentId() }
        rule.onNodeWithText(first.title).assertExists()
        val before = vm.allMedia.value.size
        // Newest first, the K-dramas and repeats left out; the trending titles among them. Titles
        // that the next pages bring may join while it pages.
        assertEquals(feed, pageThrough().filter { it in feed })
        assertTrue(feed.containsAll(vm.trendingWeekMedia.value.map { it.id }))
        // The last pages ask for the next trending pages, which bring titles the feed lacked.
        rule.waitUntil(10_000) { vm.allMedia.value.size > before }
    }

    @Test
    fun doubleTapLikesTheCurrentTitleAndButtonsActOnIt() {
        val id = currentId()
        repeat(2) { rule.onNode(page).performTouchInput { doubleClick() } }
        rule.waitForIdle()
        // A double tap only likes; the like button then takes it back.
        assertEquals(setOf(id), vm.likedShorts.value)
        rule.onNodeWithContentDescription("Unlike").performClick()
        assertEquals(emptySet<String>(), vm.likedShorts.value)

        rule.onNodeWithContentDescription("Mute").performClick()
        rule.onNodeWithContentDescription("Unmute").assertExists()
        rule.onNodeWithContentDescription("Details").performClick()
        rule.onNodeWithText("Watch Full").performClick()
        assertEquals(listOf(id, id), (opened + played).map { it.id })
    }

    @Test
    fun moviesFilterLeavesFilmsOnly() {
        rule.onNodeWithText("Movies").performClick()
        rule.waitForIdle()
        assertEquals(MediaType.MOVIE, vm.shortsFilter.value)
        val seen = pageThrough()
        assertTrue(seen.all { it.startsWith("tmdb_movie_") })
        assertEquals(feed.filter { it.startsWith("tmdb_movie_") }, seen.filter { it in feed })
    }

    @Test
    fun aFailingFallbackTrailerIsNotReloaded() {
        runBlocking { MovieBoxScraper.fetchMovieBoxSessionToken() }
        val player = ExoPlayer.Builder(ApplicationProvider.getApplicationContext()).build()
        var errors = 0
        player.addListener(object : Player.Listener { override fun onPlayerError(error: PlaybackException) { errors++ } })
        val buffering = mutableStateOf(true)
        player.addListener(ShortPlayerListener(mutableStateOf(false), buffering, mutableStateOf(false), vm.shortsMedia.value[0], player))
        // The trailer is missing, then the pool's fallback is no video.
        player.setMediaItem(ExoMediaItem.fromUri(MovieBoxScraper.apiBase + "/files/missing.mp4"))
        player.prepare()
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); errors >= 2 }
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
        assertEquals(2 to false, errors to buffering.value)
        player.release()
    }
}
