/*
 * Tests MediaRepository against a local TMDB server that serves two titles a page. The server
 * starts once for the class and its URL is written into TmdbApiClient.baseUrl. Most tests build a
 * fresh repository through started(), then call its methods and poll its StateFlows with waitFor
 * or waitForValue. These helpers keep idling the main looper while the repository's background
 * work runs. Persisted state goes through the streamhub_prefs SharedPreferences: tests read it to
 * check what was saved, or write it directly before building a second repository to check what is
 * read back.
 */
package com.example.data

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.data.api.TmdbApiClient
import com.example.model.Episode
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.StudioData
import com.example.stubs.TmdbStandIn
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaRepositoryTest {
    companion object {
        // Two titles a page, so a dozen films and six series page like TMDB's lists.
        private val standIn = TmdbStandIn(pageSize = 2)

        @BeforeClass @JvmStatic
        fun startStandIn() {
            // start() returns the server's base URL. The URL is static state, so it stays set for
            // every test in the class.
            TmdbApiClient.baseUrl = standIn.start()
        }

        @AfterClass @JvmStatic
        fun stopStandIn() = standIn.stop()
    }

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = context.getSharedPreferences("streamhub_prefs", Context.MODE_PRIVATE)

    /**
     * Each pass runs pending main-thread work, checks the 10-second deadline and sleeps 10 ms so
     * background fetches can finish. On timeout, check throws with the waited-for label.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    private fun <T> waitForValue(what: String, read: () -> T, expected: T) {
        // The timeout is swallowed so that assertEquals reports expected against actual values
        // rather than a bare timeout message.
        runCatching { waitFor(what) { read() == expected } }
        assertEquals(what, expected, read())
    }

    // A repository whose start-up lists and first Discover page have arrived.
    private fun started() = MediaRepository(context).also { repo ->
        waitFor("start-up") { !repo.isLoading.value && repo.discoverList.value.isNotEmpty() && !repo.isDiscoverLoading.value }
    }

    private fun ids(list: List<MediaItem>) = list.map { it.id }

    @Test
    fun startUpListsAndCalendarReminder() {
        val repo = started()
        val all = ids(repo.mediaList.value)
        // popular films and series, featured (now playing), K-dramas, trending, Halloween
        listOf("tmdb_movie_1005", "tmdb_movie_1002", "tmdb_tv_2004", "tmdb_tv_2001", "tmdb_movie_1011", "tmdb_tv_2002", "tmdb_tv_2003", "tmdb_movie_1003")
            .forEach { assertTrue(it, it in all) }
        // The trending list holds one page: with two titles a page, one film and one series.
        assertEquals(listOf("tmdb_movie_1005", "tmdb_tv_2004"), ids(repo.trendingWeekList.value))
        assertEquals(
            listOf("tmdb_movie_1005", "tmdb_tv_2004", "tmdb_movie_1002", "tmdb_tv_2001", "tmdb_movie_1011", "tmdb_movie_1003", "tmdb_movie_1004"),
            ids(repo.top10TodayList.value)
        )
        assertEquals(listOf("tmdb_movie_1003", "tmdb_movie_1004"), ids(repo.halloweenList.value))
        val events = repo.calendarEvents.value
        // Events are listed in this order; each carries its date as a day-of-month and weekday
        // pair.
        assertEquals(listOf("tmdb_movie_1010", "tmdb_movie_1009"), events.map { it.mediaId })
        assertEquals(listOf(17 to "Wed", 9 to "Tue"), events.map { it.dayOfMonth to it.dayOfWeek })
        assertEquals("https://image.tmdb.org/t/p/w500/p1010.jpg", events[0].posterUrl)

        // Reminders are toggled by event id, here tmdb_cal_ plus the media id. An unknown id
        // changes nothing, and a second toggle switches the reminder back off.
        repo.toggleCalendarReminder("tmdb_cal_1010")
        repo.toggleCalendarReminder("no_such_event")
        assertEquals(listOf(true, false), repo.calendarEvents.value.map { it.hasReminder })
        repo.toggleCalendarReminder("tmdb_cal_1010")
        assertEquals(listOf(false, false), repo.calendarEvents.value.map { it.hasReminder })
    }

    @Test
    fun halloweenFallsBackToBuiltInListWhenTmdbIsUnreachable() {
        val live = TmdbApiClient.baseUrl
        // Nothing listens on port 1, so every TMDB call fails. The finally block restores the live
        // URL because baseUrl is shared by every test in the class.
        TmdbApiClient.baseUrl = "http://127.0.0.1:1/3/"
        try {
            val repo = MediaRepository(context)
            waitFor("start-up") { !repo.isLoading.value }
            // Without TMDB, the Halloween row falls back to ten built-in titles, while the Top 10
            // and the calendar stay empty.
            assertEquals(10, repo.halloweenList.value.size)
            assertTrue(repo.halloweenList.value.all { it.id.startsWith("halloween_") && it.genres.first() == "Halloween" })
            assertTrue(repo.top10TodayList.value.isEmpty() && repo.calendarEvents.value.isEmpty())
        } finally {
            TmdbApiClient.baseUrl = live
        }
    }

    @Test
    fun kdramaAndHalloweenGenreTagging() {
        val repo = started()
        val byId = repo.mediaList.value.associateBy { it.id }
        // K-dramas get KDrama put before their TMDB genres; Halloween titles likewise get
        // Halloween first.
        assertEquals(listOf("KDrama", "Comedy", "Drama"), byId.getValue("tmdb_tv_2002").genres)
        assertEquals(listOf("Halloween", "Horror", "Thriller"), byId.getValue("tmdb_movie_1003").genres)
        // Top 10 leaves the K-dramas out
        assertTrue(repo.top10TodayList.value.none { "KDrama" in it.genres })
        // Discover's KDrama genre asks for Korean-language series and tags them once
        repo.fetchDiscoverPage(1, MediaType.SERIES, "KDrama", "Popular", isPaginating = false)
        waitForValue("kdrama page", { repo.discoverList.value.map { it.id to it.genres.first() } },
            listOf("tmdb_tv_2002" to "KDrama", "tmdb_tv_2003" to "KDrama"))
        // The KDrama tag appears once even though the title was already tagged at start-up.
        assertEquals(1, repo.discoverList.value[0].genres.count { it == "KDrama" })
    }

    @Test
    fun discoverPagesByTypeGenreAndCatalog() {
        val repo = started()
        // The first popular page with no type holds two films and two series, so page 2 must land
        // after the first four ids.
        assertEquals(listOf("tmdb_movie_1005", "tmdb_movie_1002", "tmdb_tv_2004", "tmdb_tv_2001"), ids(repo.discoverList.value))
        repo.fetchDiscoverPage(2, null, "All", "Popular", isPaginating = true)
        waitForValue("popular page 2", { ids(repo.discoverList.value).drop(4) },
            listOf("tmdb_movie_1007", "tmdb_movie_1003", "tmdb_tv_2002", "tmdb_tv_2003"))
        // With isPaginating false the list is replaced, not appended to.
        repo.fetchDiscoverPage(1, MediaType.MOVIE, "Horror", "Popular", isPaginating = false)
        waitForValue("horror films", { ids(repo.discoverList.value) }, listOf("tmdb_movie_1003", "tmdb_movie_1004"))
        // "Action" also finds the series genre "Action & Adventure"
        repo.fetchDiscoverPage(1, MediaType.SERIES, "Action", "Popular", isPaginating = false)
        waitForValue("action series", { ids(repo.discoverList.value) }, listOf("tmdb_tv_2004"))
        repo.fetchDiscoverPage(1, MediaType.MOVIE, "All", "Top Rated", isPaginating = false)
        waitForValue("top rated", { ids(repo.discoverList.value) }, listOf("tmdb_movie_1008", "tmdb_movie_1005"))
        repo.fetchDiscoverPage(1, MediaType.MOVIE, "All", "New Releases", isPaginating = false)
        waitForValue("new releases", { ids(repo.discoverList.value) }, listOf("tmdb_movie_1005", "tmdb_movie_1011"))
        // Titles fetched by Discover are also merged into mediaList.
        assertTrue("tmdb_movie_1008" in ids(repo.mediaList.value))
    }

    @Test
    fun appendedDiscoverPagesKeepFirstOrderWithoutRepeats() {
        val repo = started()
        val first = ids(repo.discoverList.value)
        // Page 1 again adds nothing, since every title repeats, and page 3 adds four new ones: 4 +
        // 0 + 4 = 8.
        repo.fetchDiscoverPage(1, null, "All", "Popular", isPaginating = true)
        repo.fetchDiscoverPage(3, null, "All", "Popular", isPaginating = true)
        waitForValue("page 3 appended", { ids(repo.discoverList.value).size }, 8)
        val list = ids(repo.discoverList.value)
        assertEquals(first, list.take(4))
        // Compared as a set, since only membership of the appended titles is fixed, not their
        // order.
        assertEquals(setOf("tmdb_movie_1006", "tmdb_movie_1004", "tmdb_tv_2005", "tmdb_tv_2006"), list.drop(4).toSet())
    }

    @Test
    fun searchFindsTitlesAndABlankQueryClears() {
        val repo = started()
        // Surrounding spaces and lower case still match, giving a film and a series.
        repo.searchTmdb(" harbor ")
        waitForValue("search", { ids(repo.searchResults.value) }, listOf("tmdb_movie_1005", "tmdb_tv_2001"))
        repo.searchTmdb("베이커리")
        // A query in the original title's script finds the series as well.
        waitForValue("original title", { ids(repo.searchResults.value) }, listOf("tmdb_tv_2002"))
        // A blank query clears results at once, with no wait, and leaves isSearching false.
        repo.searchTmdb("   ")
        assertTrue(repo.searchResults.value.isEmpty() && !repo.isSearching.value)
    }

    @Test
    fun fullDetailsAndASeasonsEpisodes() {
        val repo = started()
        // loadFullMediaDetails reports through a callback, so the helper waits until the callback
        // has filled result.
        fun details(id: String): MediaItem {
            var result: MediaItem? = null
            repo.loadFullMediaDetails(repo.getMediaById(id)!!) { result = it }
            waitFor("details of $id") { result != null }
            return result!!
        }
        val series = details("tmdb_tv_2001")
        assertEquals("https://image.tmdb.org/t/p/w500/l2001en.png", series.logoUrl)
        assertEquals(listOf("Drama", "Crime"), series.genres)
        assertEquals(listOf("Cara Dunne", "Milo Grant", "Saul Ibe"), series.cast)
        assertEquals(listOf("Nell Avery"), series.directors)
        // Season 1 arrives with its episodes, while season 2 stays empty until loadSeasonEpisodes
        // asks for it.
        assertEquals(listOf(1 to 3, 2 to 0), series.seasons.map { it.seasonNumber to it.episodes.size })
        assertEquals("1. Low Tide", series.seasons[0].episodes[0].title)
        assertEquals("https://www.youtube.com/watch?v=hl2001tr", series.trailerUrl)
        assertEquals(listOf("tmdb_tv_2005"), ids(series.similarMedia))
        // The logo URL is also saved in prefs under logo_url_ plus the id.
        assertEquals(series.logoUrl, prefs.getString("logo_url_tmdb_tv_2001", null))

        var episodes: List<Episode>? = null
        repo.loadSeasonEpisodes("tmdb_tv_2001", 2) { episodes = it }
        waitFor("season 2") { episodes != null }
        assertEquals(listOf("1. Dry Dock" to "57 min", "2. Ballast" to "48 min"), episodes!!.map { it.title to it.runtime })
        assertEquals("https://image.tmdb.org/t/p/w300/still_2001_2_1.jpg", episodes[0].thumbnailUrl)
        // Loaded episodes are also written into the repository's own copy of the series.
        assertEquals(2, repo.getMediaById("tmdb_tv_2001")!!.seasons[1].episodes.size)

        // Only a Korean logo: not in the details' images, found by the images call
        assertEquals("https://image.tmdb.org/t/p/w500/l2002ko.png", details("tmdb_tv_2002").logoUrl)
        // No recommendations: similar titles; the Trailer, not the Teaser
        val movie = details("tmdb_movie_1003")
        assertEquals(listOf("tmdb_movie_1004", "tmdb_movie_1009"), ids(movie.similarMedia))
        // A film's runtime reads as a minutes string; no logo gives null.
        assertEquals("101 min" to null, movie.runtime to movie.logoUrl)
        assertEquals("https://www.youtube.com/watch?v=id1002tr", details("tmdb_movie_1002").trailerUrl)
    }

    @Test
    fun detailsLoadedFromAnOlderCopyKeepTheProgressSavedSince() {
        val repo = started()
        val before = repo.getMediaById("tmdb_movie_1002")!!
        // Progress is saved after before was read, so the details start from a copy without it.
        // Both the list entry and the handed item must still carry 0.25 and 1800 s.
        repo.updateProgress(before.id, 0.25f, positionSeconds = 1800, durationSeconds = 7200)
        var handed: MediaItem? = null
        repo.loadFullMediaDetails(before) { handed = it }
        waitFor("details") { handed != null }
        for (item in listOf(repo.mediaList.value.first { it.id == before.id }, handed!!)) {
            assertEquals("https://www.youtube.com/watch?v=id1002tr", item.trailerUrl)
            assertEquals(0.25f to 1800L, item.continueWatchingProgress to item.continueWatchingPositionSeconds)
        }
    }

    @Test
    fun studioTitlesByCompanyOrNetworkWithTypeFilterAndPaging() {
        val repo = started()
        val hbo = StudioData.allStudios.first { it.id == "hbo_max" }
        // A null type asks for both films and series; SERIES keeps only the series.
        repo.fetchStudioContent(hbo, null, page = 1, isPaginating = false)
        waitForValue("hbo", { ids(repo.studioMediaList.value) }, listOf("tmdb_movie_1007", "tmdb_tv_2001"))
        repo.fetchStudioContent(hbo, MediaType.SERIES, page = 1, isPaginating = false)
        waitForValue("hbo series", { ids(repo.studioMediaList.value) }, listOf("tmdb_tv_2001"))

        val a24 = StudioData.allStudios.first { it.id == "a24" }
        repo.fetchStudioContent(a24, null, page = 1, isPaginating = false)
        // Also waits for isStudioLoading to turn false, then loadMoreStudioContent continues with
        // the same studio and appends its next page.
        waitFor("a24") { ids(repo.studioMediaList.value) == listOf("tmdb_movie_1003", "tmdb_movie_1001") && !repo.isStudioLoading.value }
        repo.loadMoreStudioContent()
        waitForValue("a24 page 2", { ids(repo.studioMediaList.value) }, listOf("tmdb_movie_1003", "tmdb_movie_1001", "tmdb_movie_1008"))
        assertEquals(a24, repo.currentStudio.value)
        repo.clearStudioContent()
        // clearStudioContent empties both the current studio and its titles.
        assertTrue(repo.currentStudio.value == null && repo.studioMediaList.value.isEmpty())
    }

    @Test
    fun shortsPagesAddOnlyNewTitles() {
        val repo = started()
        val before = ids(repo.mediaList.value)
        repo.fetchTrendingShorts()
        repo.fetchMoreTrendingShorts(3)
        waitFor("shorts page 3") { "tmdb_movie_1007" in ids(repo.mediaList.value) }
        // The extra wait gives any later page time to arrive, so the comparison also catches
        // titles added after page 3.
        Thread.sleep(200)
        val after = ids(repo.mediaList.value)
        // Only the one unseen title is appended at the end; titles already known are neither
        // repeated nor reordered.
        assertEquals(before + "tmdb_movie_1007", after)
    }

    @Test
    fun libraryWatchedAndProgressArePersistedAndAppliedToFetchedItems() {
        val repo = started()
        repo.toggleLibrary("tmdb_movie_1005")
        repo.toggleWatched("tmdb_tv_2004")
        // A progress of 1.7 is stored as 1.0, as the saved float shows.
        repo.updateProgress("tmdb_movie_1002", 1.7f, positionSeconds = 600, durationSeconds = 7200)
        assertEquals(setOf("tmdb_movie_1005"), prefs.getStringSet("saved_library_ids", null))
        assertEquals(setOf("tmdb_tv_2004"), prefs.getStringSet("watched_ids", null))
        assertEquals(1f, prefs.getFloat("cw_progress_tmdb_movie_1002", 0f))
        // commit writes synchronously, so the second repository reads these values. A stored 0.001
        // reads back as 0.01, and a stored 0 reads back as no progress.
        prefs.edit().putFloat("cw_progress_tmdb_tv_2001", 0.001f).putInt("cw_season_tmdb_tv_2001", 2)
            .putInt("cw_episode_tmdb_tv_2001", 1).putString("cw_ep_title_tmdb_tv_2001", "Dry Dock")
            .putFloat("cw_progress_tmdb_movie_1011", 0f).commit()

        val next = started()
        val byId = next.mediaList.value.associateBy { it.id }
        assertTrue(byId.getValue("tmdb_movie_1005").inLibrary && byId.getValue("tmdb_tv_2004").isWatched)
        val movie = byId.getValue("tmdb_movie_1002")
        assertEquals(Triple(1f, 600L, 7200L), Triple(movie.continueWatchingProgress, movie.continueWatchingPositionSeconds, movie.continueWatchingDurationSeconds))
        val show = byId.getValue("tmdb_tv_2001")
        assertEquals(listOf<Any?>(0.01f, 2, 1, "Dry Dock"),
            listOf(show.continueWatchingProgress, show.continueWatchingSeason, show.continueWatchingEpisode, show.continueWatchingEpisodeTitle))
        assertNull(byId.getValue("tmdb_movie_1011").continueWatchingProgress)
        // Saved library flags reach the trending list too, not just mediaList.
        assertTrue(next.trendingWeekList.value.first { it.id == "tmdb_movie_1005" }.inLibrary)
    }

    @Test
    fun toggleLibraryAndWatchedReachEveryListAndFlipBack() {
        val repo = started()
        val id = "tmdb_movie_1005"
        repo.toggleLibrary(id)
        repo.toggleWatched(id)
        // The two flags must reach every copy of the title in all four lists.
        for (list in listOf(repo.mediaList, repo.top10TodayList, repo.trendingWeekList, repo.discoverList)) {
            assertTrue(list.value.filter { it.id == id }.all { it.inLibrary && it.isWatched })
        }
        repo.toggleLibrary(id)
        repo.toggleWatched(id)
        assertTrue(repo.mediaList.value.filter { it.id == id }.none { it.inLibrary || it.isWatched })
        assertTrue(repo.top10TodayList.value.first { it.id == id }.let { !it.inLibrary && !it.isWatched })
        // After flipping back, both sets stay stored but empty.
        assertEquals(emptySet<String>(), prefs.getStringSet("saved_library_ids", null))
        assertEquals(emptySet<String>(), prefs.getStringSet("watched_ids", null))
    }

    @Test
    fun pastedLinkOrMagnetIsAddedToTheLibrary() {
        val repo = started()
        val magnet = "magnet:?xt=urn:btih:abc123&dn=Home+Movie%202026&tr=udp"
        // The title comes from the magnet's dn parameter, with + and %20 decoded to spaces, and
        // the link becomes the item's only stream.
        val fromMagnet = repo.addCustomStreamOrMagnet(magnet)
        assertEquals("Home Movie 2026", fromMagnet.title)
        assertEquals(magnet, fromMagnet.streams.single().streamUrl)
        // The new item is put first in mediaList and saved to the library.
        assertEquals(fromMagnet, repo.mediaList.value.first())
        assertTrue(fromMagnet.inLibrary && fromMagnet.id in prefs.getStringSet("saved_library_ids", null)!!)
        // For a plain URL, the title is the path's last segment without the query string.
        assertEquals("clip.mp4", repo.addCustomStreamOrMagnet("https://cdn.example.org/v/clip.mp4?sig=1").title)
    }
}
