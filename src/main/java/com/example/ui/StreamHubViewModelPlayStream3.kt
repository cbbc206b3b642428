package com.example.ui

import android.util.Log
import com.example.data.scraper.MovieBoxScraper
import com.example.model.Episode
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.util.SubtitleParser
import kotlinx.coroutines.flow.update

suspend fun StreamHubViewModel.playStreamBody(
    media: MediaItem,
    episode: Episode?,
    rawTmdbId: String,
    defaultDubs: List<DubOption>,
    providedUrl: String
) {
    // Subtitle fetch errors land here too and drop the scraped subtitles. Because the catch takes
    // any Exception, coroutine cancellation is also swallowed.
    try {
        val isTv = media.type == MediaType.SERIES
        // Movies also send season 1, episode 1 to the scraper.
        val s = episode?.seasonNumber ?: 1
        val e = episode?.episodeNumber ?: 1

        // If the year is blank, the first four characters of releaseDate are used.
        val releaseYear = media.year.ifBlank { media.releaseDate.take(4) }
        val scrapeResult = com.example.data.scraper.MovieBoxScraper.scrapeMedia(
            title = media.title,
            tmdbId = rawTmdbId,
            isTv = isTv,
            season = s,
            episode = e,
            releaseYear = releaseYear
        )

        // Fetch additional VDRK subtitles
        val vdrkSubs = com.example.util.SubtitleParser.fetchVdrkSubtitles(rawTmdbId, isTv, s, e)

        // Combine subtitles by url or language description
        val combinedSubTracks = (vdrkSubs + scrapeResult.subtitles).distinctBy { it.url.ifBlank { it.languageName } }
        val scrapedSubs = combinedSubTracks.map { sub ->
            SubtitleOption(id = sub.id, language = sub.languageName, url = sub.url)
        }

        // Prepend an "Off" option and add English as default preferred option
        val subOptions = listOf(SubtitleOption("sub_off", "Off", "")) + scrapedSubs
        val defaultEngSub = subOptions.firstOrNull { it.language.contains("English", ignoreCase = true) }
        // This stores the language name, not the id. It prefers the first English track, then the
        // first scraped track (index 1, after "Off"), and falls back to "Off" when nothing was
        // scraped.
        val selectedSubBaseId = defaultEngSub?.language ?: (subOptions.getOrNull(1)?.language ?: "Off")

        val dubsList = if (scrapeResult.dubs.isNotEmpty()) {
            scrapeResult.dubs.map { d ->
                DubOption(
                    id = d.id,
                    name = d.name,
                    language = d.language,
                    subjectId = d.subjectId,
                    detailPath = d.detailPath
                )
            }
        } else {
            defaultDubs
        }

        if (scrapeResult.streams.isNotEmpty()) {
            // The call to first() cannot throw because the list is non-empty here. If no stream is
            // English, the first stream is used.
            val engStream = scrapeResult.streams.firstOrNull { it.language.contains("English", ignoreCase = true) } ?: scrapeResult.streams.first()
            
            // Keep English streams, or all streams when the chosen stream has no language
            val allFilteredStreams = scrapeResult.streams
                .filter { it.language.contains("English", ignoreCase = true) || engStream.language.isNullOrBlank() }
                .ifEmpty { scrapeResult.streams }
            
            // Deduplicate by resolution, keeping the first stream of each
            val qualities = allFilteredStreams.distinctBy { it.resolution }.map { stream ->
                val resLabel = when {
                    // Only 2160 and above is a range. Other heights match exactly, so 1440 becomes
                    // "1440p (format)".
                    stream.resolution >= 2160 -> "4K UHD (${stream.format})"
                    stream.resolution == 1080 -> "1080p FHD (${stream.format})"
                    stream.resolution == 720 -> "720p HD (${stream.format})"
                    stream.resolution == 480 -> "480p SD (${stream.format})"
                    stream.resolution == 360 -> "360p (${stream.format})"
                    else -> "${stream.resolution}p (${stream.format})"
                }
                StreamQualityOption(
                    label = resLabel,
                    resolution = stream.resolution,
                    url = stream.url
                )
            }
            
            val defaultLang = dubsList.firstOrNull { it.language.contains("English", ignoreCase = true) || it.name.contains("English", ignoreCase = true) }
            // This name is used even when dubsList has no such entry.
            val selectedDubBaseName = defaultLang?.name ?: "English [Original]"

            // This label has no format and no 480 or 360 names, so 480 shows as "480p".
            val activeQualityLabel = when {
                engStream.resolution >= 2160 -> "4K UHD"
                engStream.resolution == 1080 -> "1080p FHD"
                engStream.resolution == 720 -> "720p HD"
                else -> "${engStream.resolution}p"
            }

            // If playback is null, nothing is updated, because of the safe-call copy.
            _activePlayback.update { current ->
                current?.copy(
                    streamUrl = engStream.url,
                    activeQualityLabel = activeQualityLabel,
                    availableQualities = qualities,
                    selectedDub = selectedDubBaseName,
                    availableDubs = dubsList,
                    selectedSubtitle = selectedSubBaseId,
                    subtitleOptions = subOptions,
                    isScraping = false,
                    injectedHeaders = engStream.headers
                )
            }
            Log.d("StreamHubViewModel", "Applied scraped MovieBox MP4 stream: ${engStream.url}")
        } else {
            // Fall back to the provided URL
            _activePlayback.update { current ->
                current?.copy(
                    streamUrl = providedUrl,
                    subtitleOptions = subOptions,
                    selectedSubtitle = selectedSubBaseId,
                    isScraping = false
                )
            }
        }
    } catch (e: Exception) {
        Log.w("StreamHubViewModel", "Scraping failed: ${e.message}")
        // Only the URL and scraping flag change, so earlier qualities, dubs and subtitle lists
        // stay as they were.
        _activePlayback.update { current ->
            current?.copy(
                streamUrl = providedUrl,
                isScraping = false
            )
        }
    }
}
