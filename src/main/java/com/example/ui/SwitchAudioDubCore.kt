package com.example.ui

import com.example.data.scraper.MovieBoxScraper
import com.example.model.Episode
import com.example.model.MediaItem
import kotlinx.coroutines.flow.update

suspend fun StreamHubViewModel.switchAudioDubCore(
    dub: DubOption, 
    current: ActivePlayback, 
    episode: Episode?, 
    media: MediaItem
) {
    try {
        // A blank dub subjectId falls back to the media id with its source prefix stripped, e.g.
        // "tmdb_tv_1399" becomes "1399".
        val subjectId = dub.subjectId.ifBlank { media.id.removePrefix("tmdb_movie_").removePrefix("tmdb_tv_") }
        // Movies send season 1 episode 1. A missing year uses the first four characters of
        // releaseDate, e.g. "2019-10-04" gives "2019".
        val result = MovieBoxScraper.scrapeMedia(
            current.title,
            subjectId,
            episode != null,
            episode?.seasonNumber ?: 1,
            episode?.episodeNumber ?: 1,
            dub.language.ifBlank { dub.name },
            media.year.ifBlank { media.releaseDate.take(4) }
        )
        if (result.streams.isNotEmpty()) {
            // Matching is case-insensitive on language or name. A blank dub.language matches every
            // stream. With no match, the first stream still gives playback a URL.
            val bestStream = result.streams.find { 
                it.language.contains(dub.language, ignoreCase = true) || it.language.contains(dub.name, ignoreCase = true) 
            } ?: result.streams.first()

            // Map streams matching the selected dub for quality selections
            val matchingStreams = result.streams.filter { 
                it.language.contains(dub.language, ignoreCase = true) || it.language.contains(dub.name, ignoreCase = true) 
            }.ifEmpty { result.streams }

            // The 2160 check comes first, so any higher resolution is also labelled 4K. distinctBy
            // keeps only the first stream for each resolution.
            val qualities = matchingStreams.map { 
                val label = when {
                    it.resolution >= 2160 -> "4K UHD (${it.format})"
                    it.resolution == 1080 -> "1080p FHD (${it.format})"
                    it.resolution == 720 -> "720p HD (${it.format})"
                    it.resolution == 480 -> "480p SD (${it.format})"
                    it.resolution == 360 -> "360p (${it.format})"
                    else -> "${it.resolution}p (${it.format})"
                }
                StreamQualityOption(label, it.resolution, it.url)
            }.distinctBy { it.resolution }

            _activePlayback.update {
                // If playback was cleared while scraping, it stays null rather than being
                // recreated.
                it?.copy(
                    activeStreamUrl = bestStream.url,
                    activeStreamFormat = when {
                        bestStream.resolution >= 2160 -> "4K UHD"
                        bestStream.resolution == 1080 -> "1080p FHD"
                        bestStream.resolution == 720 -> "720p HD"
                        else -> "${bestStream.resolution}p"
                    },
                    streamQualities = qualities,
                    activeDubId = dub.name,
                    isNeedsExtraction = false,
                    streamHeaders = bestStream.headers
                )
            }
        } else {
            // Dub not available
            _activePlayback.update {
                // Clearing the extraction flag ends the loading state and keeps the current
                // stream.
                it?.copy(isNeedsExtraction = false)
            }
        }
    } catch (e: Exception) {
        _activePlayback.update {
            it?.copy(isNeedsExtraction = false)
        }
    }
}
