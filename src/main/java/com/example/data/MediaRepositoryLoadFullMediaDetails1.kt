package com.example.data

import android.util.Log
import com.example.data.api.TmdbApiClient
import com.example.data.api.TmdbEpisodeDto
import com.example.data.api.TmdbImagesDto
import com.example.model.Episode
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.Season
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

internal suspend fun MediaRepository.loadFullMediaDetailsInternal(
    mediaItem: MediaItem,
    rawId: Int?,
    onComplete: (MediaItem) -> Unit
) {
    // Prefers the English logo, otherwise the first one available
    fun TmdbImagesDto?.pickLogoPath(): String? {
        val logos = this?.logos ?: return null
        return logos.find { it.iso6391 == "en" }?.filePath ?: logos.firstOrNull()?.filePath
    }

    fun TmdbEpisodeDto.toEpisode(): Episode = Episode(
        id = "tmdb_ep_$id",
        seasonNumber = seasonNumber,
        episodeNumber = episodeNumber,
        title = "$episodeNumber. ${name ?: "Episode"}",
        releaseDate = airDate ?: "2026",
        duration = runtime?.let { "$it min" } ?: "48 min",
        summary = overview ?: "",
        thumbnailUrl = TmdbApiClient.getStillUrl(stillPath)
    )

    try {
        val apiKey = TmdbApiClient.API_KEY
        // A null rawId throws here; the outer catch then logs and hands back the unchanged
        // mediaItem.
        val id = rawId!!

        // The pair's second value is the related list, which is also merged into _mediaList below.
        val (updatedItem, finalSimilar) = if (mediaItem.type == MediaType.SERIES) {
            val tvDetails = TmdbApiClient.apiService.getTvDetails(id, apiKey)
            // A failed season-1 fetch is tolerated. Only season 1 can receive episodes, and every
            // other season is built with an empty episode list.
            val season1Details = try {
                TmdbApiClient.apiService.getTvSeasonDetails(id, 1, apiKey)
            } catch (e: Exception) {
                null
            }

            // Logo lookup order is the images embedded in the details response, then a separate
            // images call (its failure counts as no logo), then the item's existing logoUrl.
            val logoPath =
                tvDetails.images.pickLogoPath() ?: (try {
                    TmdbApiClient.apiService.getTvImages(id, apiKey)
                } catch (e: Exception) {
                    null
                }).pickLogoPath()
            val logoUrl = TmdbApiClient.getLogoUrl(logoPath) ?: mediaItem.logoUrl
            // Only a non-blank URL is written to the logo cache.
            logoUrl?.takeIf { it.isNotBlank() }?.let { saveCachedLogo(mediaItem.id, it) }

            // Seasons numbered 0 or below are dropped, so season 0 never appears.
            val realRegularSeasons = tvDetails.seasons?.filter { it.seasonNumber > 0 } ?: emptyList()
            val realSeasons = realRegularSeasons.map { s ->
                if (s.seasonNumber == 1 && season1Details != null && season1Details.episodes.isNotEmpty()) {
                    Season(
                        number = 1,
                        title = s.name?.ifBlank { "Season ${s.seasonNumber}" } ?: "Season ${s.seasonNumber}",
                        episodes = season1Details.episodes.map { it.toEpisode() }
                    )
                } else {
                    Season(
                        number = s.seasonNumber,
                        title = s.name?.ifBlank { "Season ${s.seasonNumber}" } ?: "Season ${s.seasonNumber}",
                        episodes = emptyList()
                    )
                }
            }

            // Seasons come from the details listing first, then season 1 alone if the listing is
            // empty, and otherwise the item's current seasons are kept.
            val realSeasonsList = if (realSeasons.isNotEmpty()) {
                realSeasons
            } else if (season1Details != null && season1Details.episodes.isNotEmpty()) {
                listOf(
                    Season(
                        number = 1,
                        title = season1Details.name ?: "Season 1",
                        episodes = season1Details.episodes.map { it.toEpisode() }
                    )
                )
            } else {
                mediaItem.seasons
            }
            // An empty recommendations result falls through to similar titles. If either call
            // throws, similar is tried once more, and a second failure yields no related items.
            val apiRelated = try {
                TmdbApiClient.apiService
                    .getTvRecommendations(id, apiKey)
                    .takeIf { response -> response.results.isNotEmpty() }
                    ?: TmdbApiClient.apiService.getSimilarTv(id, apiKey)
            } catch (e: Exception) {
                try {
                    TmdbApiClient.apiService.getSimilarTv(id, apiKey)
                } catch (e: Exception) {
                    null
                }
            }
            // At most 12 related items come from the API. When there are none, up to 10 local
            // items of the same type are used, excluding this item.
            val realSimilar = (apiRelated?.results ?: emptyList()).take(12).map {
                mapTmdbMediaDto(
                    dto = it,
                    type = MediaType.SERIES,
                    isContinueWatchingFlag = false,
                    isRecommendedTab = false,
                    savedIds = getSavedLibraryIds(),
                    watchedIds = getWatchedIds(),
                    continueWatchingMap = getContinueWatchingMap()
                )
            }
            // The fallback list is empty if _mediaList holds no other series.
            val fallbackSimilarList = if (realSimilar.isNotEmpty()) {
                realSimilar
            } else {
                _mediaList.value.filter { it.type == MediaType.SERIES && it.id != mediaItem.id }.take(10)
            }
            val trailerKey = tvDetails.videos?.results?.find { it.type == "Trailer" }?.key

            mediaItem.copy(
                posterUrl = TmdbApiClient.getPosterUrl(tvDetails.posterPath),
                backdropUrl = TmdbApiClient.getBackdropUrl(tvDetails.backdropPath, mediaItem.posterUrl),
                logoUrl = logoUrl,
                genres = tvDetails.genres?.map { it.name } ?: mediaItem.genres,
                cast = tvDetails.credits?.cast?.take(8)?.map { it.name } ?: mediaItem.cast,
                directors = tvDetails.credits?.crew?.filter { it.job == "Executive Producer" || it.job == "Director" }?.map { it.name } ?: mediaItem.directors,
                summary = tvDetails.overview ?: mediaItem.summary,
                seasons = realSeasonsList,
                trailerUrl = trailerKey?.let { "https://www.youtube.com/watch?v=$it" } ?: mediaItem.trailerUrl,
                similar = fallbackSimilarList
            ) to fallbackSimilarList
        } else {
            val movieDetails = TmdbApiClient.apiService.getMovieDetails(id, apiKey)
            val logoPath =
                movieDetails.images.pickLogoPath() ?: (try {
                    TmdbApiClient.apiService.getMovieImages(id, apiKey)
                } catch (e: Exception) {
                    null
                }).pickLogoPath()
            val logoUrl = TmdbApiClient.getLogoUrl(logoPath) ?: mediaItem.logoUrl
            logoUrl?.takeIf { it.isNotBlank() }?.let { saveCachedLogo(mediaItem.id, it) }
            // Same related-titles order as for series: recommendations, then similar, then null on
            // a second failure.
            val apiRelated = try {
                TmdbApiClient.apiService
                    .getMovieRecommendations(id, apiKey)
                    .takeIf { response -> response.results.isNotEmpty() }
                    ?: TmdbApiClient.apiService.getSimilarMovies(id, apiKey)
            } catch (e: Exception) {
                try {
                    TmdbApiClient.apiService.getSimilarMovies(id, apiKey)
                } catch (e: Exception) {
                    null
                }
            }
            val realSimilar = (apiRelated?.results ?: emptyList()).take(12).map {
                mapTmdbMediaDto(
                    dto = it,
                    type = MediaType.MOVIE,
                    isContinueWatchingFlag = false,
                    isRecommendedTab = false,
                    savedIds = getSavedLibraryIds(),
                    watchedIds = getWatchedIds(),
                    continueWatchingMap = getContinueWatchingMap()
                )
            }
            val fallbackSimilarList = if (realSimilar.isNotEmpty()) {
                realSimilar
            } else {
                _mediaList.value.filter { it.type == MediaType.MOVIE && it.id != mediaItem.id }.take(10)
            }
            // The runtime is rendered as "<n> min", for example 118 becomes "118 min".
            val runtimeStr = movieDetails.runtime?.let { "$it min" } ?: mediaItem.runtime
            val trailerKey = movieDetails.videos?.results?.find { it.type == "Trailer" }?.key

            mediaItem.copy(
                posterUrl = TmdbApiClient.getPosterUrl(movieDetails.posterPath),
                backdropUrl = TmdbApiClient.getBackdropUrl(movieDetails.backdropPath, mediaItem.posterUrl),
                logoUrl = logoUrl,
                runtime = runtimeStr,
                genres = movieDetails.genres?.map { it.name } ?: mediaItem.genres,
                cast = movieDetails.credits?.cast?.take(8)?.map { it.name } ?: mediaItem.cast,
                directors = movieDetails.credits?.crew?.filter { it.job == "Director" }?.map { it.name } ?: mediaItem.directors,
                summary = movieDetails.overview ?: mediaItem.summary,
                trailerUrl = trailerKey?.let { "https://www.youtube.com/watch?v=$it" } ?: mediaItem.trailerUrl,
                similar = fallbackSimilarList
            ) to fallbackSimilarList
        }

        // Only _mediaList grows. Related items whose id is already listed, or equals this item's
        // id, are not appended. The other lists below only swap this item in place.
        _mediaList.update { list ->
            val existingIds = list.map { it.id }.toSet()
            list.map { if (it.id == mediaItem.id) updatedItem else it } +
                finalSimilar.filterNot { it.id in existingIds || it.id == mediaItem.id }
        }
        _trendingWeekList.update { list ->
            list.map { if (it.id == mediaItem.id) updatedItem else it }
        }
        _discoverList.update { list ->
            list.map { if (it.id == mediaItem.id) updatedItem else it }
        }
        _studioMediaList.update { list ->
            list.map { if (it.id == mediaItem.id) updatedItem else it }
        }
        _searchResults.update { list ->
            list.map { if (it.id == mediaItem.id) updatedItem else it }
        }

        // Deliver the result on the main thread
        withContext(Dispatchers.Main) {
            onComplete(updatedItem)
        }
    } catch (e: Exception) {
        // A failure in any call not wrapped locally, such as the details request, ends here. The
        // caller still gets a callback, with the original item.
        Log.e("MediaRepository", "Error fetching full TMDB details", e)
        withContext(Dispatchers.Main) {
            onComplete(mediaItem)
        }
    }
}
