package com.example.data.scraper

import com.example.stubs.MovieBoxStandIn
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** Runs the scraper against the stream site's stand-in. Cached token and trailers may come from any earlier call. */
class MovieBoxScraperSiteTest {
    companion object {
        private val site = MovieBoxStandIn()

        @BeforeClass @JvmStatic
        fun start() {
            MovieBoxScraper.apiBase = site.start()
        }

        @AfterClass @JvmStatic
        fun stop() {
            site.stop()
            MovieBoxScraper.apiBase = MovieBoxScraper.MOVIEBOX_API_BASE
        }
    }

    private fun files(urls: List<String>) = urls.map { it.substringAfterLast('/') }

    @Test
    fun movieStreamsSortHighToLowWithRequestedDubFirstAndCarryDubsAndCaptions(): Unit = runBlocking {
        val r = MovieBoxScraper.scrapeMedia("Harbor Lights", "9101", dubLanguage = "English")
        // Streams sort by resolution from high to low; at the same 1080 the requested English dub
        // comes before Spanish.
        assertEquals(
            listOf("English" to 1080, "Spanish" to 1080, "English" to 720, "English" to 480, "Spanish" to 360),
            r.streams.map { it.language to it.resolution }
        )
        assertEquals("harbor-lights-1080.mp4", files(r.streams.map { it.url })[0])
        assertEquals(listOf("1080p FHD", "1500 MB", "MP4"), r.streams[0].let { listOf(it.quality, it.sizeFormatted, it.format) })
        // Each dub carries its own subject id.
        assertEquals(listOf("English" to "4810000000000000101", "Spanish" to "4810000000000000102"), r.dubs.map { it.language to it.subjectId })
        assertEquals(listOf("English", "Spanish"), r.subtitles.map { it.languageName })
        assertEquals(listOf("harbor-lights.en.vtt", "harbor-lights.es.srt"), files(r.subtitles.map { it.url }))
        assertEquals("harbor-lights-trailer.mp4", r.trailerUrl?.substringAfterLast('/'))
    }

    @Test
    fun seriesEpisodeFallsBackToFirstEpisodeThenToDownloads(): Unit = runBlocking {
        // Season 2 episode 1 exists for English, so that episode is played.
        val asked = MovieBoxScraper.scrapeMedia("The Quiet Coast", "9201", isTv = true, season = 2, episode = 1)
        // The Spanish dub has no play streams for any attempt, so its S1E1 download is used.
        assertEquals(listOf("quiet-coast-s2e1.mp4", "quiet-coast-es-s1e1.mp4"), files(asked.streams.map { it.url }))
        assertEquals(listOf("English", "Spanish"), asked.streams.map { it.language })
        // Episode 7 is missing, so English falls back to S1E1, and the subtitles then come from
        // that episode.
        val missing = MovieBoxScraper.scrapeMedia("The Quiet Coast", "9201", isTv = true, season = 2, episode = 7)
        assertEquals(listOf("quiet-coast-s1e1.mp4", "quiet-coast-es-s1e1.mp4"), files(missing.streams.map { it.url }))
        assertEquals(listOf("quiet-coast-s1e1.en.vtt"), files(missing.subtitles.map { it.url }))
    }

    @Test
    fun unknownTitlePlaysAFallbackTrailerFromTheHomeFeed(): Unit = runBlocking {
        val r = MovieBoxScraper.scrapeMedia("Nothing Like This Exists", "9999")
        // With no match, the only stream is the trailer, and its URL is the fallback chosen for
        // this title from the trailer pool.
        assertEquals(listOf("mb_stream_trailer"), r.streams.map { it.id })
        assertEquals(MovieBoxScraper.getFallbackTrailer("Nothing Like This Exists"), r.streams[0].url)
        assertTrue(r.streams[0].url in MovieBoxScraper.MOVIEBOX_TRAILER_POOL)
        assertTrue(r.dubs.isEmpty() && r.subtitles.isEmpty())
    }

    @Test
    fun trailersComeFromTheHomeFeedOrFromSearch(): Unit = runBlocking {
        MovieBoxScraper.fetchMovieBoxSessionToken()
        val home = MovieBoxScraper.fetchTrailerForMedia("Harbor Lights", false, "9101")
        // A home-feed hit is cached under the lowercased title.
        assertEquals(MovieBoxScraper.MOVIEBOX_TRAILERS_BY_TITLE["harbor lights"], home)
        assertEquals("harbor-lights-trailer.mp4", home?.substringAfterLast('/'))
        // This title is not in the home feed, so its trailer is found by search.
        val searched = MovieBoxScraper.fetchTrailerForMedia("Paper Orchard", false, "9102")
        assertEquals("paper-orchard-trailer.mp4", searched?.substringAfterLast('/'))
        // A feed title with punctuation is found by its normalized title, and a known target's id by its slug.
        assertEquals("coyote-vs-acme-trailer.mp4", MovieBoxScraper.getTrailerForMedia("Coyote vs Acme", null, false).substringAfterLast('/'))
        // With no title, the id alone still finds the trailer.
        assertEquals("coyote-vs-acme-trailer.mp4", MovieBoxScraper.getTrailerForMedia(null, "1204680", false).substringAfterLast('/'))
    }
}
