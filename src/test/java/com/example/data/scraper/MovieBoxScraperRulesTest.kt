/*
 * Table-driven checks of two pure scraper helpers: parseResolution, which turns a quality label
 * into a pixel height, and formatQualityTag, which turns a height back into a display tag.
 */
package com.example.data.scraper

import org.junit.Assert.assertEquals
import org.junit.Test

class MovieBoxScraperRulesTest {

    @Test
    fun parseResolutionReadsTiersBeforeDigits() {
        // A tier word or a leading 4 wins over any digits ("4k 1080" gives 2160); an unknown label
        // and an over-long number both fall back to 1080.
        val cases = mapOf(
            "4K" to 2160, "UHD" to 2160, "2160p" to 2160, "4" to 2160, "4k 1080" to 2160,
            "FHD" to 1080, "1080P" to 1080, "720" to 720, "hd" to 720, "480p" to 480, "SD" to 480,
            "360" to 360, "540p" to 540, "unknown" to 1080, "99999999999" to 1080
        )
        cases.forEach { (raw, res) -> assertEquals(raw, res, MovieBoxScraper.parseResolution(raw)) }
    }

    @Test
    fun formatQualityTagRoundsDownToTier() {
        // Heights round down to the nearest tier (1440 gives the 1080p tag, 540 the 480p one);
        // below 480 only the number is shown.
        val cases = mapOf(
            4320 to "4K UHD", 2160 to "4K UHD", 1440 to "1080p FHD", 1080 to "1080p FHD", 720 to "720p HD",
            540 to "480p SD", 480 to "480p SD", 360 to "360p", 240 to "240p"
        )
        cases.forEach { (res, tag) -> assertEquals(tag, MovieBoxScraper.formatQualityTag(res)) }
    }
}
