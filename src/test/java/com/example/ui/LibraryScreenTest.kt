/*
 * Drives the Library screen in Compose under Robolectric, using the real StreamHubViewModel and
 * the StandIns data, signed out, with the catalogue loaded before each test. One test checks that
 * a library title shows only under its matching filter chip and opens when tapped. The other
 * starts an episode download, feeds progress and completion through Robolectric's DownloadManager
 * shadow, then plays the download offline and deletes it. Polling advances the main looper's
 * clock, so the view model's timed download poll keeps running.
 */
package com.example.ui

import android.app.DownloadManager
import android.content.Context
import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.StandIns
import com.example.auth.AuthManager
import com.example.auth.useGoogleAccountStandIn
import com.example.model.MediaType
import com.example.ui.screens.LibraryScreen
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Library tab with its filter chips and the downloads, fed by the real view model and the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class LibraryScreenTest {
    companion object {
        @ClassRule @JvmField val standIns = StandIns()
    }

    @get:Rule val rule = createComposeRule()
    private lateinit var vm: StreamHubViewModel
    /**
     * Records every id passed to onItemClick.
     */
    private val opened = mutableListOf<String>()

    @Before
    fun setUp() {
        useGoogleAccountStandIn()
        AuthManager.signOut()
        vm = StreamHubViewModel(ApplicationProvider.getApplicationContext())
        rule.setContent {
            LibraryScreen(
                allMedia = vm.allMedia.collectAsState().value,
                libraryFilter = vm.libraryFilter.collectAsState().value,
                downloadedItems = vm.downloadedItems.collectAsState().value,
                onFilterSelect = vm::setLibraryFilter,
                onItemClick = { opened += it },
                onPlayOffline = vm::playOfflineItem,
                onDeleteDownload = vm::deleteDownload
            )
        }
        // Waiting for a series ensures the catalogue has loaded before a test picks titles from
        // it.
        waitUntil { vm.allMedia.value.any { it.type == MediaType.SERIES } }
    }

    // Advances the main looper's clock too, for the download poll's delay.
    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(10_000) {
        // Each poll moves the looper clock on by 100 ms before checking the condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }

    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aTitleInTheLibraryShowsUnderItsChipOnlyAndOpens() {
        val movie = vm.allMedia.value.first { it.type == MediaType.MOVIE }
        // The movie is put in the library and is shown later under the Movies chip.
        vm.toggleLibrary(movie.id)
        rule.onNodeWithText("Series").performClick()
        waitUntil { vm.libraryFilter.value == "Series" }
        // Under the Series chip the movie must not appear.
        rule.onNodeWithText(movie.title).assertDoesNotExist()
        rule.onNodeWithText("Movies").performClick()
        waitUntil { shows(movie.title) }
        rule.onNodeWithText(movie.title).performClick()
        assertEquals(listOf(movie.id), opened)
    }

    @Test
    fun aDownloadShowsItsProgressThenItsSizeAndIsPlayedOfflineAndDeleted() {
        vm.openMediaDetail("tmdb_tv_2001")
        // The detail must finish loading so the show's seasons are filled in.
        waitUntil { !vm.isDetailLoading.value }
        val show = vm.selectedMedia.value!!
        vm.startDownload(show, show.seasons[0].episodes[0])
        // Robolectric's DownloadManager shadow records each enqueued request, so the test can
        // drive its state.
        val dm = shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // The download is enqueued asynchronously, so the test waits for the one request.
        waitUntil { dm.requestCount == 1 }
        val request = shadowOf(dm.getRequest(0))
        request.status = DownloadManager.STATUS_RUNNING
        request.totalSize = 1000
        // 250 of 1000 bytes is shown as 25%.
        request.bytesSoFar = 250
        waitUntil { shows("Downloading 25%") }
        // The row is titled with the show's title.
        rule.onNodeWithText("Harbor Lights").assertExists()
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // After success the row shows quality, format, source and save folder in place of
        // progress.
        waitUntil { shows("1080p FHD MP4 Direct • Saved in freekz") }

        rule.onNodeWithContentDescription("Play offline").performClick()
        // Offline play sets the active playback to the show's title and id.
        assertEquals("Harbor Lights" to "tmdb_tv_2001", vm.activePlayback.value!!.title to vm.activePlayback.value!!.mediaId)
        rule.onNodeWithContentDescription("Delete download").performClick()
        waitUntil { !shows("Saved in freekz") }
        // With the list empty, the Downloads heading goes away too.
        rule.onNodeWithText("Downloads").assertDoesNotExist()
        assertEquals(emptyList<DownloadedItem>(), vm.downloadedItems.value)
    }
}
