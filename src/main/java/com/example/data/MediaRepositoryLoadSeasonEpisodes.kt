package com.example.data

import android.util.Log

import com.example.data.api.TmdbApiClient
import com.example.model.Episode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Fetches one season's episodes and writes them into the cached item whose id equals mediaId. Then
 * it reports them through onComplete.
 */
suspend fun MediaRepository.loadSeasonEpisodes(
    rawId: Int, seasonNumber: Int, mediaId: String, onComplete: (List<Episode>) -> Unit
) {
    // The network call and cache update run on the IO dispatcher. Only the callback is moved to
    // Main.
    withContext(Dispatchers.IO) {
        try {
            val seasonRes = TmdbApiClient.apiService.getTvSeasonDetails(
                rawId, seasonNumber, TmdbApiClient.API_KEY
            )
            // Missing fields get fixed fallbacks. For example, episodeNumber 3 with a null name
            // gives the title "3. Episode", and runtime 42 gives "42 min". Ids get the "tmdb_ep_"
            // prefix.
            val realEpisodes = seasonRes.episodes.map { ep ->
                Episode(
                    id = "tmdb_ep_${ep.id}",
                    seasonNumber = ep.seasonNumber,
                    episodeNumber = ep.episodeNumber,
                    title = "${ep.episodeNumber}. ${ep.name ?: "Episode"}",
                    releaseYear = ep.airDate ?: "2026",
                    runtime = if (ep.runtime != null) "${ep.runtime} min" else "48 min",
                    overview = ep.overview ?: "",
                    stillUrl = TmdbApiClient.getStillUrl(ep.stillPath)
                )
            }

            // Update the media item in our cached flow
            _mediaList.update { items ->
                items.map { item ->
                    if (item.id == mediaId) {
                        // Only the season with a matching number is replaced. If no season
                        // matches, seasons stay as they were, but onComplete still receives the
                        // fetched episodes.
                        val updatedSeasons = item.seasons.map { s ->
                            if (s.seasonNumber == seasonNumber) {
                                s.copy(episodes = realEpisodes)
                            } else {
                                s
                            }
                        }
                        item.copy(seasons = updatedSeasons)
                    } else {
                        item
                    }
                }
            }
            // The cache is updated before this point, so readers of _mediaList already see the new
            // episodes when the callback fires.
            withContext(Dispatchers.Main) {
                notifySeasonEpisodes(onComplete, realEpisodes)
            }
        } catch (e: Exception) {
            // On any failure the error is only logged and onComplete is never called, so callers
            // get no empty-list signal.
            Log.e("MediaRepository", "Error loading season $seasonNumber episodes", e)
        }
    }
}
