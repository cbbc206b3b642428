package com.example.data

import android.util.Log
import com.example.data.api.TmdbApiClient
import com.example.model.MediaItem
import com.example.model.MediaType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MediaRepository {

    // Background scope for repository network work
    private val repositoryScope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO)

    // In-memory cache
    private val _mediaList = MutableStateFlow<List<MediaItem>>(emptyList())

    // Discover state
    private val _discoverList = MutableStateFlow<List<MediaItem>>(emptyList())
    private val _isDiscoverLoading = MutableStateFlow(false)

    /**
     * Fetches a page of discover items based on type, genre and catalog.
     */
    fun fetchDiscoverPage(
        page: Int,
        type: MediaType?,
        genre: String?,
        catalog: String?,
        append: Boolean
    ) {
        repositoryScope.launch {
            _isDiscoverLoading.value = true
            try {
                val apiKey = TmdbApiClient.API_KEY
                val isKDrama = genre.equals("KDrama", ignoreCase = true)
                // Blank, "All" or KDrama mean no genre id. "All" is matched case-sensitively,
                // KDrama is not.
                val genreId = if (!genre.isNullOrBlank() && genre != "All" && !isKDrama) {
                    TmdbApiClient.getGenreIdByName(genre)
                } else null
                // These are read once per call and applied to every item mapped from this page.
                val libraryIds = getSavedLibraryIds()
                val watchedIds = getWatchedIds()
                val cwMap = getContinueWatchingMap()

                val newItems = mutableListOf<MediaItem>()
                val api = TmdbApiClient.apiService

                if (type == null || type == MediaType.MOVIE || isKDrama) {
                    // A failed request leaves the movie section empty
                    val response = if (isKDrama) null else try {
                        when (catalog) {
                            "Trending" -> api.getTrendingAll(apiKey, page)
                            "New Releases" -> api.getFeaturedMovies(apiKey, page)
                            "Top Rated" -> api.getTopRatedMovies(apiKey, page)
                            else -> if (genreId != null) {
                                api.discoverMovies(apiKey, genreIds = genreId, page = page)
                            } else {
                                api.getPopularMovies(apiKey, page)
                            }
                        }
                    } catch (e: Exception) {
                        null
                    }
                    response?.results?.forEach { dto ->
                        newItems.add(
                            mapTmdbMediaDto(dto, MediaType.MOVIE, true, libraryIds = libraryIds, watchedIds = watchedIds, cwMap = cwMap)
                        )
                    }
                }

                if (type == null || type == MediaType.SERIES) {
                    // A failed request leaves the series section empty
                    val response = try {
                        if (isKDrama) {
                            api.discoverTv(
                                apiKey = apiKey,
                                originalLanguage = "ko", // Korean-language series
                                sortBy = "popularity.desc",
                                page = page
                            )
                        } else {
                            when (catalog) {
                                "Trending" -> api.getTrendingAll(apiKey, page)
                                "New Releases" -> api.getOnTheAirTv(apiKey, page)
                                "Top Rated" -> api.getPopularSeries(apiKey, page)
                                else -> if (genreId != null) {
                                    api.discoverTv(apiKey, genreIds = genreId, page = page)
                                } else {
                                    api.getPopularSeries(apiKey, page)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        null
                    }
                    response?.results?.forEach { dto ->
                        val item = mapTmdbMediaDto(dto, MediaType.SERIES, true, libraryIds = libraryIds, watchedIds = watchedIds, cwMap = cwMap)
                        val cdItem = if (isKDrama) {
                            // Put KDrama first in the genre list, without duplicates
                            item.copy(genres = listOf("KDrama") + item.genres.filterNot { it.equals("KDrama", ignoreCase = true) })
                        } else item
                        newItems.add(cdItem)
                    }
                }

                // When both sections run and an id appears twice, the first entry is kept, so the
                // movie-mapped item wins over the series one.
                val distinctNewItems = newItems.distinctBy { it.id }
                if (append) {
                    _discoverList.update { currentList ->
                        (currentList + distinctNewItems).distinctBy { it.id }
                    }
                } else {
                    _discoverList.value = distinctNewItems
                }

                // Also add the new items to the global media list
                _mediaList.update { currentList ->
                    val existingIds = currentList.map { it.id }.toSet()
                    // Known ids are never replaced here, so newer data for an existing item does
                    // not reach the global list.
                    currentList + distinctNewItems.filter { it.id !in existingIds }
                }

            } catch (e: Exception) {
                // Failures outside the per-section catches abort the page and leave both lists
                // unchanged.
                Log.e("MediaRepository", "Error fetching discover page $page", e)
            } finally {
                // Runs on success and failure alike, so the flag is cleared even when an exception
                // escapes.
                _isDiscoverLoading.value = false
            }
        }
    }

}
