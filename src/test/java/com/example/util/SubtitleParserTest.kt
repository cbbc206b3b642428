package com.example.util

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubtitleParserTest {

    @Test
    fun webVttCuesAreTimedStrippedSortedAndFiltered() {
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
        val srt = "1\r\n00:00:04,5 --> 00:00:06,000\r\nHello <b>there</b>\r\nsecond row\r\n\r\n" +
            "2\n00:00:01,000 --> 00:00:03,000\nEarlier\n\n3\n00:00:08,000 --> 00:00:07,000\nBackwards\n\n4\nno timing\n"
        assertEquals(
            listOf(SubtitleCue(1000, 3000, "Earlier"), SubtitleCue(4500, 6000, "Hello there\nsecond row")),
            SubtitleParser.parseSrtOrVtt(srt)
        )
        assertEquals(emptyList<SubtitleCue>(), SubtitleParser.parseSrtOrVtt("  "))
    }
}
