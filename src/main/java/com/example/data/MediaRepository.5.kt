package com.example.data

import android.content.Context
import android.util.Log
import com.example.data.api.TmdbApiClient
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.StudioItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MediaRepository(context: Context) {

    private val _mediaList = MutableStateFlow<List<MediaItem>>(emptyList())

    private val _studioMediaList = MutableStateFlow<List<MediaItem>>(emptyList())

    private val _isStudioLoading = MutableStateFlow(false)

    private val repositoryScope = CoroutineScope(Dispatchers.IO)
    private var currentStudioTypeFilter: MediaType? = null
    private var currentStudioPage = 1
    private val _currentStudio = MutableStateFlow<StudioItem?>(null)

    fun fetchStudioContent(
        studio: StudioItem,
        typeFilter: MediaType? = null,
        page: Int = 1,
        append: Boolean = false
    ) {
        _currentStudio.value = studio
        currentStudioPage = page
        currentStudioTypeFilter = typeFilter

        repositoryScope.launch {
            _isStudioLoading.value = true
            try {
                val apiKey = TmdbApiClient.API_KEY
                // Fetched once per call and shared by every item mapped below.
                val savedIds = getSavedLibraryIds()
                val watchedIds = getWatchedIds()
                val cwMap = getContinueWatchingMap()

                val discoveredItems = mutableListOf<MediaItem>()

                // Use explicit company_id or details mapped company parameters
                val subParam = studio.effectiveCompanyParam
                val networkParam = studio.effectiveNetworkParam

                // 1. Discover Movies via company_id OR mapping
                if (typeFilter == null || typeFilter == MediaType.MOVIE) {
                    // An explicit company parameter overrides the built-in mapping by studio id;
                    // an unknown id without one skips movie discovery.
                    val effectiveCompany = subParam ?: when (studio.id) {
                        "apple" -> "194232"
                        "disney_plus" -> "2"
                        "paramount_plus" -> "4"
                        "netflix" -> "178464"
                        "prime_video" -> "20580"
                        "hbo_max" -> "3268"
                        else -> null
                    }
                    if (!effectiveCompany.isNullOrBlank()) {
                        // Each discovery has its own try, so a failed movie request still lets
                        // series results through, and the reverse.
                        try {
                            val response = TmdbApiClient.apiService.discoverMovies(
                                apiKey = apiKey,
                                company = effectiveCompany,
                                page = page
                            )
                            response.results.forEach { dto ->
                                discoveredItems.add(mapTmdbMediaDto(dto, MediaType.MOVIE, false, false, savedIds, watchedIds, cwMap))
                            }
                        } catch (e: Exception) {
                            Log.e("MediaRepository", "Error discovering movies for ${studio.name}", e)
                        }
                    }
                }

                // 2. Discover TV Series via networkParam or subParam mapping
                if (typeFilter == null || typeFilter == MediaType.SERIES) {
                    try {
                        // A network parameter takes precedence over the company parameter; with
                        // neither set, no series request is made.
                        val response = when {
                            !networkParam.isNullOrBlank() -> {
                                TmdbApiClient.apiService.discoverTv(
                                    apiKey = apiKey,
                                    network = networkParam,
                                    page = page
                                )
                            }
                            !subParam.isNullOrBlank() -> {
                                TmdbApiClient.apiService.discoverTv(
                                    apiKey = apiKey,
                                    company = subParam,
                                    page = page
                                )
                            }
                            else -> null
                        }
                        response?.results?.forEach { dto ->
                            discoveredItems.add(mapTmdbMediaDto(dto, MediaType.SERIES, false, false, savedIds, watchedIds, cwMap))
                        }
                    } catch (e: Exception) {
                        Log.e("MediaRepository", "Error discovering series for ${studio.name}", e)
                    }
                }

                // Fallback: retry the first page of movies by company when nothing was found
                if (discoveredItems.isEmpty() && page == 1 && typeFilter == null && !subParam.isNullOrBlank()) {
                    try {
                        val fallbackResp = TmdbApiClient.apiService.discoverMovies(
                            apiKey = apiKey,
                            company = subParam,
                            page = 1
                        )
                        fallbackResp.results.forEach { dto ->
                            discoveredItems.add(mapTmdbMediaDto(dto, MediaType.MOVIE, false, false, savedIds, watchedIds, cwMap))
                        }
                    } catch (e: Exception) {
                        Log.e("MediaRepository", "Fallback error", e)
                    }
                }

                // distinctBy keeps the first item for each id, and movies are added before series,
                // so a movie and a series sharing an id leave only the movie.
                val distinctItems = discoveredItems.distinctBy { it.id }
                if (append) {
                    // Appending keeps existing entries ahead of the new page, and on an id clash
                    // the item already in the list wins.
                    _studioMediaList.update { existing ->
                        (existing + distinctItems).distinctBy { it.id }
                    }
                } else {
                    // Without append the list is replaced outright, even by an empty list when
                    // every request failed or returned nothing.
                    _studioMediaList.value = distinctItems
                }

                // Merge items not yet known into the main media list
                if (distinctItems.isNotEmpty()) {
                    _mediaList.update { currentList ->
                        val currentIds = currentList.map { it.id }.toSet()
                        // Items already known by id are left as they are rather than refreshed,
                        // and new ones go at the end.
                        val newItems = distinctItems.filterNot { it.id in currentIds }
                        currentList + newItems
                    }
                }

            } catch (e: Exception) {
                Log.e("MediaRepository", "Failed to fetch studio content for ${studio.name}", e)
            } finally {
                // Runs on failure too, so the loading flag never stays set.
                _isStudioLoading.value = false
            }
        }
    }
}
