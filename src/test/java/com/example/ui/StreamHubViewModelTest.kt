/*
 * Drives StreamHubViewModel end to end under Robolectric, polling its state flows until each
 * background load settles. setUp builds a fresh view model for every test and subscribes to its
 * shared lists. The tests then check home lists, search, discover paging, details, cloud sync on
 * sign-in, playback, shorts, studios, downloads, library filters and progress arithmetic. waitFor
 * idles the main looper and also sleeps in real time, so main-thread posts and background work
 * both move forward; it fails after 10 s. The small helpers are built on top of it and are called
 * only after the matching action has been started.
 */
package com.example.ui

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.os.Environment
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.StandIns
import com.example.auth.AuthManager
import com.example.auth.useGoogleAccountStandIn
import com.example.data.model.SyncedContinueWatchingItem
import com.example.data.model.SyncedWatchlistItem
import com.example.data.repository.UserRepository
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.StudioCategory
import com.example.model.StudioData
import com.example.stubs.TmdbStandIn
import com.google.android.gms.auth.GoogleAccountProvider
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The view model's jobs through the real repositories, with the TMDB, stream site, subtitle cache and Firebase stand-ins. */
@RunWith(RobolectricTestRunner::class)
class StreamHubViewModelTest {
    companion object {
        // Two titles a page, so Discover, studios and shorts have further pages.
        @ClassRule @JvmField val standIns = StandIns(TmdbStandIn(pageSize = 2))
    }

    /**
     * This one application context builds the view model, builds the second UserRepository and
     * fetches the DownloadManager, so all three share the same Robolectric app.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * setUp writes a 1 MiB file into this Download/freekz folder before the view model exists.
     * 1024 × 1024 bytes is what the downloads test sees formatted as "1.0 MB".
     */
    private val freekz = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "freekz")
    /**
     * The collectors run on the main dispatcher, so they only make progress when the main looper
     * is idled. tearDown cancels the scope so one test's collectors do not outlive it.
     */
    private val scope = MainScope()
    /**
     * Rebuilt in setUp before each test. Anything held by the class-wide StandIns rule, however,
     * is shared across tests.
     */
    private lateinit var vm: StreamHubViewModel
    /**
     * Tests compare lists by id only, so changes to other fields such as progress do not affect
     * those checks.
     */
    private fun ids(list: List<MediaItem>) = list.map { it.id }

    @Before
    fun setUp() {
        // Signing out before the view model is built means it starts with no current user. Only
        // the sign-in test sets GoogleAccountProvider.account afterwards.
        useGoogleAccountStandIn()
        AuthManager.signOut()
        // mkdirs must run first: writeBytes throws if the parent folder is missing.
        freekz.mkdirs()
        File(freekz, "Home_Movie.mp4").writeBytes(ByteArray(1024 * 1024))
        // Built only after the file exists, because the downloads test expects the start-up scan
        // to list that file.
        vm = StreamHubViewModel(app)
        // The screens' collectors: these lists are shared only while someone collects them.
        listOf(vm.popularMovies, vm.popularSeries, vm.featuredMovies, vm.libraryMedia, vm.shortsMedia)
            .forEach { flow -> scope.launch { flow.collect {} } }
        // Start-up counts as done only when these five ids are in allMedia. Later tests look them
        // up with first { } and would throw NoSuchElementException if a load were still pending.
        waitFor("start-up") {
            vm.popularMovies.value.isNotEmpty() && vm.trendingWeekMedia.value.isNotEmpty() &&
                ids(vm.allMedia.value).containsAll(listOf("tmdb_movie_1002", "tmdb_movie_1005", "tmdb_movie_1011", "tmdb_tv_2001", "tmdb_tv_2004"))
        }
    }

    @After
    fun tearDown() = scope.cancel()

    /**
     * The condition is checked before any idling, so a condition that is already true returns at
     * once.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        // The deadline is wall-clock time, not the looper's clock, so idleFor cannot use it up
        // early.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // Advances the main looper's clock too, for the download poll's delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // check throws IllegalStateException with the message, which fails the calling test.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // A short real sleep gives background threads time to run between polls.
            Thread.sleep(10)
        }
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * The !! throws if nothing is playing, so tests call this only after starting a playback.
     */
    private fun playback() = vm.activePlayback.value!!
    /**
     * With ?. a null playback yields null, which is not false, so the wait continues until a
     * playback exists and its scrape has finished.
     */
    private fun scraped() = waitFor("scrape") { vm.activePlayback.value?.isScraping == false }
    /**
     * Keeps the last path segment, e.g. ".../harbor-lights-1080.mp4" gives
     * "harbor-lights-1080.mp4". A null URL passes through as null.
     */
    private fun file(url: String?) = url?.substringAfterLast('/')

    /**
     * Opening sets selectedMedia right away but fills it in asynchronously. The helper returns
     * only after isDetailLoading drops, so callers always get the full details.
     */
    private fun opened(id: String): MediaItem {
        vm.openMediaDetail(id)
        waitFor("details of $id") { !vm.isDetailLoading.value }
        return vm.selectedMedia.value!!
    }

    @Test
    fun homeListsSearchAndDiscover() {
        val movies = vm.popularMovies.value
        assertTrue(movies.all { it.type == MediaType.MOVIE })
        // Popular movies must already be in descending imdbRating order; sorting them again must
        // give the same list.
        assertEquals(movies.sortedByDescending { it.imdbRating }, movies)
        assertTrue(vm.popularSeries.value.isNotEmpty() && vm.popularSeries.value.all { it.type == MediaType.SERIES })
        // The featured row holds at least one and at most 12 movies.
        assertTrue(vm.featuredMovies.value.size in 1..12)
        listOf(vm.top10TodayMedia, vm.halloweenMedia, vm.calendarEvents).forEach { assertTrue(it.value.isNotEmpty()) }

        // "harbor" matches one series and one movie; the check is on the set of ids, so result
        // order is free.
        vm.setSearchQuery("harbor")
        waitFor("search") { !vm.isSearching.value && vm.searchResults.value.isNotEmpty() }
        assertTrue(vm.isSearchActive.value)
        assertEquals(setOf("tmdb_tv_2001", "tmdb_movie_1005"), ids(vm.searchResults.value).toSet())
        // A blank query empties the results at once, with no wait, while search stays active.
        vm.setSearchQuery("  ")
        assertTrue(vm.isSearchActive.value && vm.searchResults.value.isEmpty())
        // Deactivating search also clears the query text.
        vm.setSearchActive(false)
        assertEquals("", vm.searchQuery.value)

        vm.updateDiscoverFilter(MediaType.MOVIE, "Top Rated")
        // With two titles per page, page 1 holds exactly two.
        waitFor("discover") { !vm.isDiscoverLoading.value && vm.discoverMedia.value.size == 2 }
        val first = ids(vm.discoverMedia.value)
        assertEquals(DiscoverFilter(MediaType.MOVIE, "Top Rated", "All"), vm.discoverFilter.value)
        assertTrue(vm.discoverMedia.value.all { it.type == MediaType.MOVIE })
        // Loading more appends page 2 behind page 1 and keeps page 1's order at the front; the
        // page counter becomes 2.
        vm.loadMoreDiscover()
        waitFor("discover page 2") { !vm.isDiscoverLoading.value && vm.discoverMedia.value.size == 4 }
        assertEquals(2, vm.discoverPage.value)
        assertEquals(first, ids(vm.discoverMedia.value).take(2))
        // The genre rows' See All handler clears the type, sets the catalog to "All" and switches the tab.
        DiscoverFilterHandler(vm)(null, "Drama")
        // The handler also resets the page counter to 1.
        assertEquals(DiscoverFilter(null, "All", "Drama") to 1, vm.discoverFilter.value to vm.discoverPage.value)
        assertEquals(NavigationTab.DISCOVER, vm.currentTab.value)
    }

    @Test
    fun openingATitleShowsAPlaceholderThenItsDetailsAndASeasonLoadsItsEpisodes() {
        // Summit Run is only in the calendar, so the catalogue lists don't hold it.
        vm.openMediaDetail("tmdb_movie_1010")
        // Before the details arrive, the placeholder already carries the movie type while
        // isDetailLoading is true.
        assertEquals(listOf("Loading...", MediaType.MOVIE, true),
            vm.selectedMedia.value!!.let { listOf(it.title, it.type, vm.isDetailLoading.value) })
        waitFor("details") { !vm.isDetailLoading.value }
        assertTrue(vm.selectedMedia.value!!.summary.isNotBlank() && vm.selectedMedia.value!!.genres.isNotEmpty())

        val show = opened("tmdb_tv_2001")
        // Season 1 arrives with its three episodes. Season 2 is listed with none until it is
        // selected.
        assertEquals(listOf(1 to 3, 2 to 0), show.seasons.map { it.seasonNumber to it.episodes.size })
        vm.setSelectedSeason(2)
        // Selecting season 2 fills its episode list in place at seasons[1], asynchronously.
        waitFor("season 2") { vm.selectedMedia.value!!.seasons[1].episodes.isNotEmpty() }
        assertEquals(2, vm.selectedSeasonNumber.value)
        assertEquals(listOf(1, 2), vm.selectedMedia.value!!.seasons[1].episodes.map { it.episodeNumber })
        vm.closeMediaDetail()
        assertNull(vm.selectedMedia.value)
    }

    @Test
    fun signInMirrorsTheCloudAndTogglesWriteBack() = runBlocking {
        // "77" is the uid the view model signs in as; the direct cloud writes and reads below use
        // the same uid.
        GoogleAccountProvider.account = GoogleAccountProvider.Account("77", "mae@example.com", "Mae")
        // A second repository on the same app writes and reads the account's cloud data outside
        // the view model.
        val cloud = UserRepository(app)
        vm.signInWithGoogle(app)
        waitFor("sign-in") { vm.currentUser.value != null && vm.userProfile.value != null }
        assertFalse(vm.isAuthLoading.value)
        assertEquals("Welcome, Mae!", toast())
        // A first sign-in creates the profile.
        assertEquals("mae@example.com", vm.userProfile.value!!.email)

        cloud.addToWatchlist("77", SyncedWatchlistItem("tmdb_movie_1002", "Ironclad Dawn"))
        cloud.saveContinueWatching("77", SyncedContinueWatchingItem("tmdb_tv_2004", progress = 0.3, seasonNumber = 1, episodeNumber = 2))
        // Both cloud entries must be merged into allMedia. The watchlist entry sets inLibrary, and
        // the continue-watching entry sets progress and episode; the stored 0.3 is compared as
        // 0.3f because the local field is a Float.
        waitFor("cloud mirrored") {
            val cw = vm.allMedia.value.first { it.id == "tmdb_tv_2004" }
            vm.allMedia.value.first { it.id == "tmdb_movie_1002" }.inLibrary && cw.continueWatchingProgress == 0.3f && cw.continueWatchingEpisode == 2
        }

        opened("tmdb_movie_1005")
        // The added cloud entry carries the title's rating, 7.8, which the wait below looks for.
        ToggleLibraryAction(vm, vm.selectedMedia.value!!)()
        assertEquals("Added to Watchlist: Star Harbor", toast())
        assertTrue(vm.selectedMedia.value!!.inLibrary)
        // An inner runBlocking is needed because waitFor's condition is not a suspend lambda and
        // first() suspends.
        waitFor("cloud add") { runBlocking { cloud.getWatchlistFlow("77").first() }.any { it.mediaId == "tmdb_movie_1005" && it.rating == 7.8 } }
        // Toggling by id a second time removes the title both locally and from the cloud
        // watchlist.
        vm.toggleLibrary("tmdb_movie_1005")
        assertEquals("Removed from Watchlist: Star Harbor", toast())
        waitFor("cloud remove") { runBlocking { cloud.getWatchlistFlow("77").first() }.none { it.mediaId == "tmdb_movie_1005" } }

        vm.toggleWatched("tmdb_movie_1005")
        // Both the selected copy and the allMedia copy must show the change.
        assertTrue(vm.selectedMedia.value!!.isWatched && vm.allMedia.value.first { it.id == "tmdb_movie_1005" }.isWatched)
        val show = opened("tmdb_tv_2001")
        // Marks only season 1, episode 2, which is the second of the three flags.
        ToggleEpisodeWatchedAction(vm, show)(1, 2)
        assertEquals(listOf(false, true, false), vm.selectedMedia.value!!.seasons[0].episodes.map { it.isWatched })

        vm.signOut()
        assertEquals("Signed out successfully", toast())
        waitFor("sign-out") { vm.currentUser.value == null }
        assertNull(vm.userProfile.value)
        // The signed-out account's cloud profile, changed elsewhere, no longer reaches local state.
        FirebaseFirestore.getInstance().collection("users").document("77").set(mapOf("displayName" to "Mae B"))
        // Idling lets any pending main-thread callback from the Firestore write run before the
        // profile is checked again.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(vm.userProfile.value)
    }

    @Test
    fun playingAnEpisodeAppliesTheScrapedStreamsThenSwitchesSeeksClosesAndResumes() {
        val show = opened("tmdb_tv_2001")
        val episodes = show.seasons[0].episodes
        // The runner { it() } runs the play block at once. Playback starts with an empty URL and
        // isScraping true, and its subtitle reads "Season S Episode E: title".
        PlayEpisodeSmartlink(show, { it() }, vm)(episodes[0])
        assertEquals(listOf("", true, "Season 1 Episode 1: 1. Low Tide"), playback().let { listOf(it.videoUrl, it.isScraping, it.subtitle) })
        // Progress is written before the streams arrive.
        assertEquals(0.05f to 1, vm.selectedMedia.value!!.let { it.continueWatchingProgress to it.continueWatchingEpisode })
        scraped()
        val p = playback()
        // The highest quality, 1080, is applied first.
        assertEquals("harbor-lights-1080.mp4", file(p.videoUrl))
        // Qualities are listed from highest to lowest resolution.
        assertEquals(listOf(1080, 720, 480), p.availableQualities.map { it.resolution })
        // Each quality's label adds the container in parentheses; currentQuality shows the bare
        // name.
        assertEquals(listOf("1080p FHD (MP4)", "1080p FHD"), listOf(p.availableQualities[0].label, p.currentQuality))
        assertEquals(listOf("English", "Spanish"), p.availableDubs.map { it.name })
        // "Off" comes before the scraped subtitle languages.
        assertEquals(listOf("Off", "English", "Spanish"), p.availableSubtitles.map { it.language })
        assertEquals("English" to "English", p.selectedAudioTrack to p.selectedSubtitle)

        // Switching quality swaps the URL at once with no new scrape.
        vm.switchQuality(p.availableQualities[1])
        assertEquals("harbor-lights-720.mp4" to "720p HD", file(playback().videoUrl) to playback().currentQuality)
        // Switching dub starts a new scrape, so isScraping is true until it ends with the Spanish
        // stream.
        vm.switchAudioDub(p.availableDubs[1])
        assertEquals("Spanish" to true, playback().selectedAudioTrack to playback().isScraping)
        scraped()
        assertTrue(file(playback().videoUrl)!!.startsWith("harbor-lights-es"))

        // 1200 s of the episode's 3000 s gives 1200 / 3000 = 0.4, written to the selected media on
        // seek.
        vm.seekPlayback(1200)
        assertEquals(1200L, playback().currentPositionSeconds)
        assertEquals(0.4f, vm.selectedMedia.value!!.continueWatchingProgress)
        vm.setPlaybackSpeed(1.5f)
        // Pausing keeps the speed of 1.5 and only flips isPlaying from true to false.
        vm.pauseOrResumePlayback()
        assertEquals(1.5f to false, playback().playbackSpeed to playback().isPlaying)

        PlayNextEpisodeAction(vm)()
        // Next moves from episode 1 to episode 2 of the same season.
        assertEquals(2, playback().currentEpisode!!.episodeNumber)
        scraped()
        vm.seekPlayback(600)
        vm.closePlayback()
        assertNull(vm.activePlayback.value)
        val saved = vm.selectedMedia.value!!
        // Closing at 600 s of 3000 gives 0.2 and stores season, episode, seconds, duration and the
        // episode title.
        assertEquals(listOf(0.2f, 1, 2, 600L, 3000L, "2. Manifest"), saved.let {
            listOf(it.continueWatchingProgress, it.continueWatchingSeason, it.continueWatchingEpisode,
                it.continueWatchingPositionSeconds, it.continueWatchingDurationSeconds, it.continueWatchingEpisodeTitle)
        })

        ResumePlaybackAction(vm, saved)()
        // Resume reopens the stored episode at its stored 600 s.
        assertEquals(2 to 600L, playback().currentEpisode!!.episodeNumber to playback().currentPositionSeconds)
        scraped()
        PlayTrailerAction(vm, saved)()
        // A trailer plays from trailerUrl with a fixed subtitle and a 150 s duration.
        assertEquals(listOf(saved.trailerUrl, "Official Trailer (4K)", 150L),
            playback().let { listOf(it.videoUrl, it.subtitle, it.durationSeconds) })
        // The trailer leaves the episode's resume point as it was.
        vm.seekPlayback(100)
        vm.closePlayback()
        // Closing after seeking the trailer to 100 s leaves the stored 600 s unchanged.
        assertEquals(600L, vm.selectedMedia.value!!.continueWatchingPositionSeconds)
    }

    @Test
    fun shortsFeedFiltersLikesResolvesTrailersAndLoadsMore() {
        // Waits until every trending title has an entry in the trailer cache.
        waitFor("trailers") { vm.trendingWeekMedia.value.all { it.id in vm.shortsTrailerCache.value } }
        val cache = vm.shortsTrailerCache.value
        // A trending title with a TMDB trailer gets its YouTube link; one without gets a fallback from the pool.
        assertTrue(cache.getValue("tmdb_movie_1005").startsWith("https://www.youtube.com/watch?v="))
        assertTrue(cache.values.all { it.startsWith("https://") })

        vm.setShortsFilter(MediaType.SERIES)
        // The series filter must leave a non-empty list that holds only series.
        waitFor("series shorts") { vm.shortsMedia.value.isNotEmpty() && vm.shortsMedia.value.all { it.type == MediaType.SERIES } }
        vm.toggleLikeShort("tmdb_tv_2001")
        vm.toggleLikeShort("tmdb_tv_2002")
        vm.toggleLikeShort("tmdb_tv_2001")
        // Liking 2001 twice cancels out, so only 2002 stays liked.
        assertEquals(setOf("tmdb_tv_2002"), vm.likedShorts.value)

        val before = vm.allMedia.value.size
        vm.loadMoreShorts()
        vm.loadMoreShorts()
        // Only growth of allMedia is checked, not how many titles the two calls added.
        waitFor("more shorts") { vm.allMedia.value.size > before }
    }

    @Test
    fun studiosSelectFilterAndPage() {
        // first throws if the list has no studio with this id.
        val a24 = StudioData.allStudios.first { it.id == "a24" }
        SelectStudioHandler(vm)(a24)
        // Page 1 gives two titles and page 2 adds one more, for three in all.
        waitFor("a24") { !vm.isStudioLoading.value && vm.studioMedia.value.size == 2 }
        assertEquals(a24, vm.selectedStudio.value)
        LoadMoreStudioMediaAction(vm)()
        waitFor("a24 page 2") { !vm.isStudioLoading.value && vm.studioMedia.value.size == 3 }

        val hbo = StudioData.allStudios.first { it.id == "hbo_max" }
        vm.selectStudio(hbo)
        // Its unfiltered page first, so the filtered one is the last to land.
        waitFor("hbo") { vm.selectedStudio.value == hbo && ids(vm.studioMedia.value).toSet() == setOf("tmdb_movie_1007", "tmdb_tv_2001") }
        // The handler sets the type filter and refetches, leaving only the studio's series.
        StudioTypeFilterHandler(vm)(MediaType.SERIES)
        waitFor("hbo series") { ids(vm.studioMedia.value) == listOf("tmdb_tv_2001") }
        assertEquals(MediaType.SERIES, vm.studioTypeFilter.value)
        vm.setStudioCategoryFilter(StudioCategory.NETWORK)
        assertEquals(StudioCategory.NETWORK, vm.studioCategoryFilter.value)
        // Clearing the studio also empties its list and resets the type filter.
        vm.selectStudio(null)
        assertTrue(vm.selectedStudio.value == null && vm.studioMedia.value.isEmpty() && vm.studioTypeFilter.value == null)
    }

    @Test
    fun downloadsAreScannedStartedListedWithProgressPlayedAndDeleted() {
        // The file placed in Download/freekz before start is listed.
        val local = vm.downloadedItems.value.single()
        assertEquals(listOf("file_Home_Movie.mp4", "Home Movie", "1.0 MB MP4 Direct", false),
            listOf(local.id, local.title, local.fileSizeFormatted, local.isDownloading))

        val show = opened("tmdb_tv_2001")
        vm.startDownload(show, show.seasons[0].episodes[0])
        assertEquals("Download queued: Harbor Lights...", toast())
        // Robolectric's shadow DownloadManager records enqueued requests; the view model's poll
        // reads back the status and sizes set on them here.
        val dm = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        waitFor("enqueued") { dm.requestCount == 1 }
        val request = shadowOf(dm.getRequest(0))
        // The enqueued URI is the scraped 1080 stream.
        assertEquals("harbor-lights-1080.mp4", file(request.uri.toString()))
        request.status = DownloadManager.STATUS_RUNNING
        request.totalSize = 1000
        request.bytesSoFar = 250
        // 250 of 1000 bytes gives a progress of 0.25.
        waitFor("progress") { vm.downloadedItems.value.any { it.downloadProgress == 0.25f } }
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // An episode download's id is the media id, "_ep_", then season and episode:
        // tmdb_tv_2001_ep_1_1.
        waitFor("done") { vm.downloadedItems.value.any { it.id == "tmdb_tv_2001_ep_1_1" && it.downloadProgress == 1f } }
        val done = vm.downloadedItems.value.first { it.id == "tmdb_tv_2001_ep_1_1" }
        // The saved file is named title_SxEy.mp4, and the label adds the quality and the folder.
        assertEquals(listOf(1.0f, "harbor-lights-1080.mp4", "Harbor Lights_S1E1.mp4", "1080p FHD MP4 Direct • Saved in freekz"),
            listOf(done.downloadProgress, file(done.videoUrl), file(done.localFilePath), done.fileSizeFormatted))
        assertEquals("Downloaded Harbor Lights to /Download/freekz/", toast())

        vm.playOfflineItem(local)
        // Offline playback uses "local_" plus the file name as its media id.
        assertEquals("Home Movie" to "local_Home_Movie.mp4", playback().title to playback().mediaId)
        scraped()
        // After the scrape step, the URL is the local file path itself.
        assertEquals(local.localFilePath, playback().videoUrl)
        vm.deleteDownload(local.id)
        assertEquals("Download removed", toast())
        // Deleting the local file leaves only the finished episode download.
        assertEquals(listOf("tmdb_tv_2001_ep_1_1"), vm.downloadedItems.value.map { it.id })
    }

    @Test
    fun pastedLinkOpensInTheLibraryAndACalendarReminderToggles() {
        // The title comes from the link's dn parameter with + read as spaces. The item is returned
        // and selected at once, while the library list updates asynchronously.
        val media = vm.handlePasteOrSearchLink("magnet:?xt=urn:btih:abc&dn=Big+Buck+Bunny")
        assertEquals("Big Buck Bunny", media.title)
        assertEquals(media.id, vm.selectedMediaId.value)
        waitFor("library") { media.id in ids(vm.libraryMedia.value) }

        val event = vm.calendarEvents.value.first()
        vm.toggleCalendarReminder(event.id)
        // Only the first event is checked; toggling sets its reminder flag.
        assertTrue(vm.calendarEvents.value.first().hasReminder)
    }

    /**
     * Reads progress from the selected media, which playback calls keep updating.
     */
    private fun selectedProgress() = vm.selectedMedia.value!!.continueWatchingProgress

    @Test
    fun progressArithmeticForResumeSeekAndClose() {
        // This movie's duration is 8700 s, so progress 0.5 starts at 0.5 × 8700 = 4350 s.
        val movie = opened("tmdb_movie_1011")
        // A movie at progress 0.5 with no stored seconds or duration starts half-way through 8700 s.
        vm.playStream(movie.copy(continueWatchingProgress = 0.5f))
        assertEquals(4350L to 8700L, playback().currentPositionSeconds to playback().durationSeconds)
        // A negative seek is clamped to 0, giving progress 0.
        vm.seekPlayback(-30)
        assertEquals(0L to 0f, playback().currentPositionSeconds to selectedProgress())
        // A seek past the end is clamped to 8700 s, giving progress 1.
        vm.seekPlayback(99_999)
        assertEquals(8700L to 1f, playback().currentPositionSeconds to selectedProgress())
        vm.seekPlayback(0)
        vm.closePlayback()
        // Closing at 0 s still records a start.
        assertEquals(0.01f, selectedProgress())

        // Stored seconds win over progress, and a caller's start position wins over both.
        vm.playStream(movie.copy(continueWatchingPositionSeconds = 300, continueWatchingProgress = 0.9f))
        assertEquals(300L, playback().currentPositionSeconds)
        vm.playStream(movie, startPositionSeconds = 42)
        assertEquals(42L, playback().currentPositionSeconds)
        // A stored duration of 0 records 0.05 on seek and on close.
        vm.playStream(movie.copy(continueWatchingDurationSeconds = 0, continueWatchingPositionSeconds = 0))
        vm.seekPlayback(100)
        assertEquals(0L to 0.05f, playback().currentPositionSeconds to selectedProgress())
        vm.closePlayback()
        assertEquals(0.05f, selectedProgress())

        // A series resumes its stored episode at progress x 3000 s when no seconds were stored.
        val show = opened("tmdb_tv_2001")
        // 0.4 × 3000 = 1200 s in episode 3, with a duration of 3000 s.
        vm.resumePlayback(show.copy(continueWatchingSeason = 1, continueWatchingEpisode = 3, continueWatchingProgress = 0.4f))
        assertEquals(Triple(3, 1200L, 3000L), playback().let { Triple(it.currentEpisode!!.episodeNumber, it.currentPositionSeconds, it.durationSeconds) })
        // The season's last episode has no next one: playback stays on it.
        vm.playNextEpisode()
        assertEquals(3, playback().currentEpisode!!.episodeNumber)
        scraped()
    }

    @Test
    fun aFinishedDownloadBlocksAnotherWhileAnUnfinishedOneIsReplaced() {
        val movie = opened("tmdb_movie_1011")
        vm.startDownload(movie)
        // Starting again before the first download finishes replaces its entry, so the list still
        // holds one item for the movie, though two requests are enqueued.
        vm.startDownload(movie)
        // A movie's download id is its media id.
        assertEquals(listOf("file_Home_Movie.mp4", "tmdb_movie_1011"), vm.downloadedItems.value.map { it.id })
        val dm = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        waitFor("both enqueued") { dm.requestCount == 2 }
        // Requests 0 and 1 are both marked successful, so whichever one the entry tracks finishes.
        listOf(0L, 1L).forEach { shadowOf(dm.getRequest(it)).status = DownloadManager.STATUS_SUCCESSFUL }
        waitFor("done") { vm.downloadedItems.value.last().downloadProgress == 1f }
        // Once a download has finished, a new start is refused with a toast and adds no entry.
        vm.startDownload(movie)
        assertEquals("Already downloaded: The Last Comedian", toast())
        assertEquals(2, vm.downloadedItems.value.size)
    }

    @Test
    fun libraryFilterLabels() {
        // Adds one movie and one series to the library through the row's toggle handler.
        listOf("tmdb_movie_1005", "tmdb_tv_2001").forEach { id -> ToggleLibraryHandler(vm)(vm.allMedia.value.first { it.id == id }) }
        fun shown(label: String): Set<String> {
            vm.setLibraryFilter(label)
            // Idling lets libraryMedia recompute from the new filter before it is read.
            shadowOf(Looper.getMainLooper()).idle()
            return ids(vm.libraryMedia.value).toSet()
        }
        val both = setOf("tmdb_movie_1005", "tmdb_tv_2001")
        assertEquals(both, shown("All"))
        assertEquals(setOf("tmdb_movie_1005"), shown("Movies"))
        assertEquals(setOf("tmdb_tv_2001"), shown("Series"))
        // Neither title is a local file, so "Local Files" shows nothing.
        assertEquals(emptySet<String>(), shown("Local Files"))
        // Any other label shows the whole library.
        assertEquals(both, shown("Watchlist"))
    }

    @Test
    fun shortsAreTheFirstFifteenTitlesThenFilteredByType() {
        // Six more pages push allMedia past 15 titles, so the cap of 15 can be seen.
        repeat(6) { vm.loadMoreShorts() }
        // shortsMedia is exactly the first 15 titles of allMedia, in order.
        waitFor("shorts") { vm.allMedia.value.size > 15 && vm.shortsMedia.value == vm.allMedia.value.take(15) }
        vm.setShortsFilter(MediaType.MOVIE)
        // The type filter is applied after taking the 15, not before.
        waitFor("movie shorts") { vm.shortsMedia.value == vm.allMedia.value.take(15).filter { it.type == MediaType.MOVIE } }
        // A size from 1 to 14 shows that the 15 mixed movies and series.
        assertTrue(vm.shortsMedia.value.size in 1..14)
    }
}
