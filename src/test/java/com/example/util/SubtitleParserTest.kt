/*
 * Checks SubtitleParser's WebVTT and SRT parsing, its fetching of tracks and files from
 * SubtitleCacheStandIn, and its generated synced lines. The expected lists fix the parsing rules:
 * timings become milliseconds, markup is removed, and cues come out sorted by start time.
 * Zero-length, reversed, untimed or emptied cues are dropped.
 */
package com.example.util

import com.example.stubs.SubtitleCacheStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubtitleParserTest {

    @Test
    fun webVttCuesAreTimedStrippedSortedAndFiltered() {
        // Worked times: 01:02:03.250 is 3600000 + 120000 + 3000 + 250 = 3723250 ms, and 07.5 must
        // read as 7500 ms.
        val vtt = """
            WEBVTT

            2
            00:00:05.000 --> 00:00:07.5
            <i>Second</i> {\an8}line

            1
            01:02:03.250 --> 01:02:04.000
            <c.yellow>Later</c>

            00:00:01.000 --> 00:00:02.000
            First

            00:00:09.000 --> 00:00:09.000
            No duration

            00:00:10.000 --> 00:00:11.000
            <b></b>
        """.trimIndent()
        val cues = SubtitleParser.parseVttContent(vtt)
        assertEquals(
            listOf(
                SubtitleCue(1000, 2000, "First"),
                SubtitleCue(5000, 7500, "Second line"),
                SubtitleCue(3723250, 3724000, "Later")
            ),
            cues
        )
    }

    @Test
    fun srtBlocksKeepTextAfterTheirTimingLine() {
        // Mixes CRLF and LF line endings in one input, and 04,5 with a comma must give 4500 ms.
        val srt = "1\r\n00:00:04,5 --> 00:00:06,000\r\nHello <b>there</b>\r\nsecond row\r\n\r\n" +
            "2\n00:00:01,000 --> 00:00:03,000\nEarlier\n\n3\n00:00:08,000 --> 00:00:07,000\nBackwards\n\n4\nno timing\n"
        assertEquals(
            listOf(SubtitleCue(1000, 3000, "Earlier"), SubtitleCue(4500, 6000, "Hello there\nsecond row")),
            SubtitleParser.parseSrtOrVtt(srt)
        )
        // Blank input yields an empty list rather than failing.
        assertEquals(emptyList<SubtitleCue>(), SubtitleParser.parseSrtOrVtt("  "))
    }

    @Test
    fun cacheTracksAreFetchedAndTheirFilesParsed(): Unit = runBlocking {
        val cache = SubtitleCacheStandIn()
        val realCache = SubtitleParser.cacheBase
        // cacheBase is a shared mutable field, so it is pointed at the local server and restored
        // in finally even when an assertion fails.
        SubtitleParser.cacheBase = cache.start()
        try {
            val tracks = SubtitleParser.fetchVdrkSubtitles("tmdb_movie_9101", false, 0, 0)
            assertEquals(listOf("English" to "english", "Spanish" to "spanish"), tracks.map { it.languageName to it.languageCode })
            assertEquals(
                listOf(SubtitleCue(1000, 3500, "The tide is turning."), SubtitleCue(4000, 6000, "Light the lamps.")),
                SubtitleParser.fetchAndParseSubtitles(tracks[0].url)
            )
            assertEquals(
                listOf(SubtitleCue(1000, 3500, "La marea está cambiando."), SubtitleCue(4000, 6000, "Enciende las lámparas.")),
                SubtitleParser.fetchAndParseSubtitles(tracks[1].url)
            )
            // Season and episode 0 are asked as 1; a blank id asks nothing.
            assertEquals(listOf("English"), SubtitleParser.fetchVdrkSubtitles("tmdb_tv_9201", true, 0, 0).map { it.languageName })
            assertEquals(emptyList<Any>(), SubtitleParser.fetchVdrkSubtitles("tmdb_tv_ ", true, 1, 1))
        } finally {
            cache.stop()
            SubtitleParser.cacheBase = realCache
        }
    }

    @Test
    fun syncedSubtitlesMatchTwoLetterCodesWhole() {
        // Reads the text of the first cue generated for the given language.
        fun first(language: String) = SubtitleParser.generateSyncedSubtitles("Dune", language, 30)[0].text
        assertEquals("¡Bienvenido! Estás viendo Dune.", first("es"))
        // "Japanese" and "Portuguese" hold "es", but are not Spanish.
        listOf("Japanese", "Portuguese").forEach { assertEquals(it, "Welcome! You are watching Dune.", first(it)) }
    }
}
