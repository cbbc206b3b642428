/*
 * Hosts VideoPlayerDialog in a ComponentActivity on a wide, short screen, wired to a real
 * StreamHubViewModel the way the app shows it. play sets content that shows the dialog only while
 * activePlayback is non-null, then starts playStream and waits for the scrape to finish. Tests
 * click controls and read back the view model's playback, the visible texts, the activity's
 * requested orientation and its saved preferences. The last test drives a real ExoPlayer with
 * VideoPlayerListener to count how many failing qualities it moves through. waitFor idles the main
 * looper on every poll, for up to 30 s.
 */
package com.example.ui.components

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.media3.common.MediaItem as ExoMediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.example.StandIns
import com.example.model.Episode
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.ui.StreamHubViewModel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The player over the real view model, with the TMDB, stream site and subtitle cache stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w820dp-h400dp")
class VideoPlayerDialogTest {
    companion object {
        @ClassRule @JvmField val standIns = StandIns()
    }

    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Lazy, because rule.activity exists only once the rule has started.
     */
    private val vm by lazy { StreamHubViewModel(rule.activity.application) }
    private val film = MediaItem(
        id = "tmdb_movie_9101", title = "Harbor Lights", type = MediaType.MOVIE, posterUrl = "", backdropUrl = "",
        year = "2021", runtime = "1h 52m", imdbRating = 7.1, genres = emptyList(), cast = emptyList(),
        directors = emptyList(), summary = ""
    )

    private fun playback() = vm.activePlayback.value
    private fun file() = playback()?.videoUrl?.substringAfterLast('/')
    // Advances the main looper's clock too, for the view model's delays.
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }
    private fun scraped() = waitFor { playback()?.isScraping == false }
    /**
     * Finds the node exposing SetProgress, which is the seek bar, and sets its value in seconds.
     */
    private fun seekTo(seconds: Float) = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        .performSemanticsAction(SemanticsActions.SetProgress) { it(seconds) }
    /**
     * Matches the toggle in whichever state it is in.
     */
    private fun playButton() = rule.onNode(hasContentDescription("Play") or hasContentDescription("Pause"))

    // The player as StreamHubApp shows it while a playback is active.
    private fun play(media: MediaItem, episode: Episode? = null) {
        rule.setContent {
            val playback by vm.activePlayback.collectAsState()
            playback?.let { p ->
                VideoPlayerDialog(
                    playbackState = p, onPlayPause = vm::pauseOrResumePlayback, onSeek = vm::seekPlayback,
                    onSpeedChange = vm::setPlaybackSpeed, onAudioChange = vm::setAudioTrack, onSubtitleChange = vm::setSubtitle,
                    onClose = vm::closePlayback, onPreferenceChange = vm::switchQuality, onLanguageChange = vm::switchAudioDub,
                    onExternalSource = vm::closePlayback, onEpisodeChange = { ep -> vm.playStream(media, episode = ep) }
                )
            }
        }
        // Started after setContent, so the dialog appears as soon as the playback becomes
        // non-null.
        vm.playStream(media, episode = episode)
        scraped()
    }

    @Test
    fun filmShowsTheScrapedQualitiesAndChoosingOneSwitchesTheStream() {
        play(film)
        assertEquals("harbor-lights-1080.mp4", file())
        // Clicking the current quality opens the list of every scraped quality.
        rule.onNodeWithText("1080p FHD").performClick()
        listOf("1080p FHD (MP4)", "480p SD (MP4)").forEach { rule.onNodeWithText(it).assertExists() }
        // Choosing 720p swaps the stream and the shown label.
        rule.onNodeWithText("720p HD (MP4)").performClick()
        assertEquals("harbor-lights-720.mp4", file())
        rule.onNodeWithText("720p HD").assertExists()
    }

    @Test
    fun choosingADubScrapesItsStream() {
        play(film)
        rule.onNodeWithContentDescription("Audio and subtitles").performClick()
        // The dubs come first, the subtitle tracks second.
        rule.onAllNodesWithText("Spanish")[0].performClick()
        assertEquals("Spanish", playback()!!.selectedAudioTrack)
        scraped()
        assertEquals("harbor-lights-es-1080.mp4", file())
    }

    @Test
    fun theChosenSubtitleShowsItsCueAtItsTime() {
        play(film)
        rule.onNodeWithContentDescription("Audio and subtitles").performClick()
        // Index 1 is the Spanish subtitle track, not the dub.
        rule.onAllNodesWithText("Spanish")[1].performClick()
        seekTo(2f)
        waitFor { rule.onAllNodesWithText("La marea está cambiando.").fetchSemanticsNodes().isNotEmpty() }
        seekTo(5f)
        // Each cue shows only at its own time; seeking to 5 s replaces the 2 s cue.
        rule.onNodeWithText("Enciende las lámparas.").assertExists()
        rule.onNodeWithText("La marea está cambiando.").assertDoesNotExist()
        assertEquals(5L, playback()!!.currentPositionSeconds)
    }

    @Test
    fun theLockIgnoresThePlayButtonAndTapsUntilUnlocked() {
        play(film)
        rule.onNodeWithContentDescription("Lock").performClick()
        // While locked, the play button is hidden; the double tap below is ignored, so the clock
        // still reads 0:00 after unlocking.
        playButton().assertDoesNotExist()
        rule.onRoot().performTouchInput { doubleClick(centerRight) }
        rule.onNodeWithContentDescription("Unlock").performClick()
        rule.onNodeWithText("0:00").assertExists()
        playButton().performClick()
        // The player starts out playing, so one click pauses it.
        assertEquals(false, playback()!!.isPlaying)
    }

    @Test
    fun nextEpisodePlaysEpisodeTwo() {
        // The show must be in allMedia before its detail is opened.
        waitFor { vm.allMedia.value.any { it.id == "tmdb_tv_2001" } }
        vm.openMediaDetail("tmdb_tv_2001")
        waitFor { !vm.isDetailLoading.value }
        val show = vm.selectedMedia.value!!
        play(show, show.seasons[0].episodes[0])
        rule.onNodeWithText("Next Episode").performClick()
        assertEquals(2, playback()!!.currentEpisode!!.episodeNumber)
        scraped()
        rule.onNodeWithText("Season 1 Episode 2: 2. Manifest").assertExists()
    }

    @Test
    fun closingRecordsThePositionAsProgressAndRestoresTheWindow() {
        play(film)
        // Playing requests sensor landscape; closing resets it to unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, rule.activity.requestedOrientation)
        // A double tap on the right half skips 10 s without telling the view model.
        rule.onRoot().performTouchInput { doubleClick(centerRight) }
        rule.onNodeWithText("0:10").assertExists()
        rule.onNodeWithContentDescription("Close").performClick()
        assertNull(playback())
        // Lets the close path finish its writes before the preferences are read.
        rule.waitForIdle()
        val prefs = rule.activity.getSharedPreferences("streamhub_prefs", Context.MODE_PRIVATE)
        // The -1 defaults would show up if the key had never been written.
        assertEquals(10L, prefs.getLong("cw_pos_sec_${film.id}", -1))
        // 10 s of 8700 is under closing's floor of 0.01.
        assertEquals(0.01f, prefs.getFloat("cw_progress_${film.id}", -1f))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, rule.activity.requestedOrientation)
    }

    @Test
    fun aFailingFallbackQualityMovesOnOnceThenStops() {
        play(film)
        // A separate real player. The first listener counts every error, and VideoPlayerListener
        // is the one whose fallback behaviour is checked.
        val player = ExoPlayer.Builder(rule.activity).build()
        var errors = 0
        player.addListener(object : Player.Listener { override fun onPlayerError(error: PlaybackException) { errors++ } })
        player.addListener(VideoPlayerListener(mutableStateOf(false), player, mutableStateOf(false), mutableLongStateOf(0L), playback()!!))
        // The stand-in's streams are no video: 1080p fails, then 720p, then 480p.
        player.setMediaItem(ExoMediaItem.fromUri(playback()!!.videoUrl))
        player.prepare()
        waitFor { errors >= 3 }
        // Two more seconds of looper time with real sleeps: the count stays at 3, so nothing is
        // tried after 480p.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
        assertEquals(3, errors)
        player.release()
    }
}
