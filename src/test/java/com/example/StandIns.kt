package com.example

import com.example.data.api.TmdbApiClient
import com.example.data.scraper.MovieBoxScraper
import com.example.stubs.MovieBoxStandIn
import com.example.stubs.SubtitleCacheStandIn
import com.example.stubs.TmdbStandIn
import com.example.util.SubtitleParser
import org.junit.rules.ExternalResource

/**
 * A test class's stand-ins from stubs/ (TMDB, the stream site, the subtitle cache) on 127.0.0.1, with
 * the app's settings pointed at them while the class runs.
 */
class StandIns(private val tmdb: TmdbStandIn = TmdbStandIn()) : ExternalResource() {
    private val site = MovieBoxStandIn()
    private val subtitles = SubtitleCacheStandIn()

    public override fun before() {
        TmdbApiClient.baseUrl = tmdb.start()
        MovieBoxScraper.apiBase = site.start()
        SubtitleParser.cacheBase = subtitles.start()
    }

    public override fun after() {
        tmdb.stop(); site.stop(); subtitles.stop()
    }
}
