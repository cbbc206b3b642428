package com.example.data

import android.util.Log
import com.example.data.api.TmdbApiClient
import com.example.model.MediaItem
import com.example.model.MediaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Repository for media content fetched from TMDB and the user's library.
 */
class MediaRepository {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later fetches and
     * searches still run; network calls go to the IO dispatcher.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _mediaList = MutableStateFlow<List<MediaItem>>(emptyList())

    private val _searchResults = MutableStateFlow<List<MediaItem>>(emptyList())

    private val _isSearching = MutableStateFlow(false)



    // -----------------------------------------------------------------------------
    // TRENDING SHORTS (Mixed Movies & Series)
    // -----------------------------------------------------------------------------

    /**
     * Fetches a page of mixed trending content from TMDB for Shorts.
     * Adds items not yet present to the global [_mediaList] feed.
     */
    fun fetchMoreTrendingShorts(page: Int) {
        repositoryScope.launch {
            try {
                val apiKey = TmdbApiClient.API_KEY
                val libraryIds = getSavedLibraryIds()
                val watchedIds = getWatchedIds()
                val cwMap = getContinueWatchingMap()

                // A failed page request becomes null, which leaves newItems empty and the feed
                // unchanged, instead of aborting the whole block.
                val trendingResponse = try {
                    TmdbApiClient.apiService.getTrendingAll(apiKey, page)
                } catch (e: Exception) {
                    Log.e("MediaRepository", "Failed to fetch trending page $page for shorts", e)
                    null
                }

                val newItems = trendingResponse?.results?.mapNotNull { dto ->
                    // Allow either movies or shows
                    val isTv = dto.mediaType == "tv" || dto.firstAirDate != null
                    // An item counts as a series when TMDB tags it "tv" or it has a first air
                    // date; everything else maps as a movie.
                    val matchedType = if (isTv) MediaType.SERIES else MediaType.MOVIE
                    mapTmdbMediaDto(
                        dto = dto,
                        type = matchedType,
                        isPopular = true,
                        isFeatured = true,
                        libraryIds = libraryIds,
                        watchedIds = watchedIds,
                        cwMap = cwMap
                    )
                }?.filter { item ->
                    // Filter out K-Drama based on genres
                    val isKdrama = item.genres.any { g ->
                        g.contains("KDrama", ignoreCase = true) ||
                        g.contains("K-Drama", ignoreCase = true) ||
                        g.contains("Korean", ignoreCase = true)
                    }
                    // Items are dropped when any genre name contains one of these words, case
                    // ignored.
                    !isKdrama
                } ?: emptyList()

                if (newItems.isNotEmpty()) {
                    // The duplicate check runs inside update against the current list, so existing
                    // entries win. With existing ids {1, 2} and new ids [2, 3], the feed becomes
                    // [1, 2, 3].
                    _mediaList.update { current ->
                        val existingIds = current.map { it.id }.toSet()
                        val filteredNew = newItems.filter { it.id !in existingIds }
                        current + filteredNew
                    }
                }
            } catch (e: Exception) {
                Log.e("MediaRepository", "Error in fetchMoreTrendingShorts", e)
            }
        }
    }

    // -----------------------------------------------------------------------------
    // REAL-TIME TMDB SEARCH
    // -----------------------------------------------------------------------------

    /**
     * Searches TMDB's multi-search based on user query.
     * Matched elements are mapped into unified search results and processed asynchronously.
     */
    fun searchTmdb(query: String) {
        // A blank query clears results and the flag without any network call.
        if (query.trim().isBlank()) {
            _searchResults.value = emptyList()
            _isSearching.value = false
            return
        }

        repositoryScope.launch {
            _isSearching.value = true
            try {
                val apiKey = TmdbApiClient.API_KEY
                val libraryIds = getSavedLibraryIds()
                val watchedIds = getWatchedIds()
                val cwMap = getContinueWatchingMap()

                val searchResponse = TmdbApiClient.apiService.searchMulti(apiKey, query.trim())

                val filteredResults = searchResponse.results.mapNotNull { dto ->
                    val isTv = dto.mediaType == "tv" || dto.name != null && dto.title == null

                    // Here a series is tagged "tv", or has a name but no title; everything else
                    // maps as a movie.
                    val matchedType = if (isTv) MediaType.SERIES else MediaType.MOVIE
                    mapTmdbMediaDto(
                        dto = dto,
                        type = matchedType,
                        isPopular = false,
                        isFeatured = false,
                        libraryIds = libraryIds,
                        watchedIds = watchedIds,

                        cwMap = cwMap
                    )
                }
                  .distinctBy { it.id }
                // Results are published before the merge into the feed, so the search list shows
                // them even if none are new to the feed.
                _searchResults.value = filteredResults

                // Add results not yet present to mediaList
                if (filteredResults.isNotEmpty()) {
                    _mediaList.update { current ->
                        val existingIds = current.map { it.id }.toSet()
                        val filteredNew = filteredResults.filter { it.id !in existingIds }
                        current + filteredNew
                    }
                }
            } catch (e: Exception) {
                Log.e("MediaRepository", "Search failed on TMDB for query: ${query.trim()}", e)
                // On any failure the previous results are cleared; finally resets the flag on both
                // paths.
                _searchResults.value = emptyList()
            } finally {
                _isSearching.value = false
            }
        }
    }

    fun clearSearch() {
        _searchResults.value = emptyList()
        _isSearching.value = false
    }

}
