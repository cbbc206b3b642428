package com.example.data

import android.util.Log
import com.example.data.api.TmdbApiClient
import com.example.model.CalendarEvent
import com.example.model.MediaItem
import com.example.model.MediaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

// This file shows part 2 of 8 of the MediaRepository class. This part covers the start-up
// loading of TMDB content: it fetches the popular, featured, K-drama, upcoming, trending and
// Halloween lists, merges them into the shared flows, and then builds the calendar events.
// Members used here but declared in other parts:
//   fun getSavedLibraryIds(): Set<String>
//   fun getWatchedIds(): Set<String>
//   fun getContinueWatchingMap(): Map<String, Float>
//   fun mapTmdbMediaDto(dto: TmdbMediaDto, type: MediaType, isPopular: Boolean, isFeatured: Boolean, libraryIds: Set<String>, watchedIds: Set<String>, cwMap: Map<String, Float>): MediaItem
//   private fun getFallbackHalloweenMovies(): List<MediaItem>
class MediaRepository {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later calls to
     * fetchInitialTmdbContent can still run; IO suits the blocking network calls.
     */
    private val repositoryScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Flows for real-time streaming state management
    private val _mediaList = MutableStateFlow<List<MediaItem>>(emptyList())
    private val _top10TodayList = MutableStateFlow<List<MediaItem>>(emptyList())
    private val _halloweenList = MutableStateFlow<List<MediaItem>>(emptyList())
    private val _trendingWeekList = MutableStateFlow<List<MediaItem>>(emptyList())
    private val _calendarEvents = MutableStateFlow<List<CalendarEvent>>(getInitialCalendarEvents())
    private val _isLoading = MutableStateFlow(true)

    fun fetchInitialTmdbContent() {
        repositoryScope.launch {
            // Reset on every call, because this can be launched again after an earlier run has
            // cleared the flag.
            _isLoading.value = true
            try {
                val apiKey = TmdbApiClient.API_KEY
                // User state is read once here and applied to every mapped list, so changes made
                // during the fetches are not reflected in this run.
                val libraryIds = getSavedLibraryIds()
                val watchedIds = getWatchedIds()
                val cwMap = getContinueWatchingMap()

                // 1. Fetch Popular Movies
                val popMoviesResponse = try {
                    // Each request has its own catch, so a failed endpoint yields null and the
                    // remaining requests still run; the requests run one after another, not in
                    // parallel.
                    TmdbApiClient.apiService.getPopularMovies(apiKey, 1)
                } catch (e: Exception) {
                    Log.e("MediaRepository", "Failed to fetch popular movies from TMDB", e)
                    null
                }

                // 2. Fetch Popular TV Series
                val popTvResponse = try {
                    TmdbApiClient.apiService.getPopularSeries(apiKey, 1)
                } catch (e: Exception) {
                    Log.e("MediaRepository", "Failed to fetch popular tv from TMDB", e)
                    null
                }

                // 3. Fetch Featured Movies
                val featMoviesResponse = try {
                    TmdbApiClient.apiService.getFeaturedMovies(apiKey, 1)
                } catch (e: Exception) {
                    Log.e("MediaRepository", "Failed to fetch featured movies from TMDB", e)
                    null
                }

                // 4. Fetch KDrama TV Series (original_language=ko)
                val kdramaResponse = try {
                    TmdbApiClient.apiService.discoverTv(
                        apiKey = apiKey,
                        originalLanguage = "ko",
                        sortBy = "popularity.desc",
                        page = 1
                    )
                } catch (e: Exception) {
                    Log.e("MediaRepository", "Failed to fetch KDramas from TMDB", e)
                    null
                }

                // 5. Fetch Upcoming Movies for Calendar
                val upcomingResponse = try {
                    TmdbApiClient.apiService.getUpcomingMovies(apiKey, 1)
                } catch (e: Exception) {
                    Log.e("MediaRepository", "Failed to fetch upcoming movies from TMDB", e)
                    null
                }

                // 6. Fetch this week's trending movies & shows
                val trendingWeekResponse = try {
                    TmdbApiClient.apiService.getTrendingAll(apiKey, 1)
                } catch (e: Exception) {
                    Log.e("MediaRepository", "Failed to fetch weekly trending titles from TMDB", e)
                    null
                }

                // 7. Fetch Halloween Movies (Genre 27 - Horror, Sort by Popularity)
                val halloweenResponse = try {
                    TmdbApiClient.apiService.discoverMovies(
                        apiKey = apiKey,
                        genreId = "27",
                        sortBy = "popularity.desc",
                        page = 1
                    )
                } catch (e: Exception) {
                    Log.e("MediaRepository", "Failed to fetch Halloween/Horror movies from TMDB", e)
                    null
                }

                // --- Map and Update State Streams ---
                try {
                    val tmdbKDramas = kdramaResponse?.results?.map { dto ->
                        val item = mapTmdbMediaDto(
                            dto = dto,
                            type = MediaType.SERIES,
                            isPopular = true,
                            isFeatured = false,
                            libraryIds = libraryIds,
                            watchedIds = watchedIds,
                            cwMap = cwMap
                        )
                        // KDrama is added at the front only if no existing genre matches it
                        // case-insensitively, so the tag never appears twice.
                        item.copy(
                            genres = if (item.genres.none { it.equals("KDrama", ignoreCase = true) }) {
                                listOf("KDrama") + item.genres
                            } else {
                                item.genres
                            }
                        )
                    } ?: emptyList()

                    val tmdbMovies = popMoviesResponse?.results?.map { dto ->
                        mapTmdbMediaDto(
                            dto = dto,
                            type = MediaType.MOVIE,
                            isPopular = true,
                            isFeatured = false,
                            libraryIds = libraryIds,
                            watchedIds = watchedIds,
                            cwMap = cwMap
                        )
                    } ?: emptyList()

                    val tmdbTvShows = popTvResponse?.results?.map { dto ->
                        mapTmdbMediaDto(
                            dto = dto,
                            type = MediaType.SERIES,
                            isPopular = true,
                            isFeatured = false,
                            libraryIds = libraryIds,
                            watchedIds = watchedIds,
                            cwMap = cwMap
                        )
                    } ?: emptyList()

                    val tmdbFeatured = featMoviesResponse?.results?.map { dto ->
                        mapTmdbMediaDto(
                            dto = dto,
                            type = MediaType.MOVIE,
                            isPopular = false,
                            isFeatured = true,
                            libraryIds = libraryIds,
                            watchedIds = watchedIds,
                            cwMap = cwMap
                        )
                    } ?: emptyList()

                    // Map Trending Response Items
                    val tmdbTrendingItems = trendingWeekResponse?.results?.map { dto ->
                        // Determine MediaType based on whether it's a movie or tv show
                        val mType = if (dto.mediaType == "tv" || dto.firstAirDate != null) {
                            MediaType.SERIES
                        } else {
                            MediaType.MOVIE
                        }
                        mapTmdbMediaDto(
                            dto = dto,
                            type = mType,
                            isPopular = true,
                            isFeatured = true,
                            libraryIds = libraryIds,
                            watchedIds = watchedIds,
                            cwMap = cwMap
                        )
                    } ?: emptyList()

                    // An empty or failed trending response leaves the previous weekly list in
                    // place.
                    if (tmdbTrendingItems.isNotEmpty()) {
                        _trendingWeekList.value = tmdbTrendingItems
                    }

                    // Merge all collected items
                    val fetchedItems = mutableListOf<MediaItem>()

                    // Insertion order matters: the ids kept later by distinctBy and the order of
                    // mediaList follow this sequence.
                    fetchedItems.addAll(tmdbKDramas)
                    fetchedItems.addAll(tmdbMovies)
                    fetchedItems.addAll(tmdbTvShows)
                    fetchedItems.addAll(tmdbFeatured)

                    if (tmdbTrendingItems.isNotEmpty()) {
                        fetchedItems.addAll(tmdbTrendingItems)
                    }

                    // Map Halloween Movies
                    val halloweenItems = halloweenResponse?.results?.map { dto ->
                        val item = mapTmdbMediaDto(
                            dto = dto,
                            type = MediaType.MOVIE,
                            isPopular = true,
                            isFeatured = false,
                            libraryIds = libraryIds,
                            watchedIds = watchedIds,
                            cwMap = cwMap
                        )
                        // Halloween is always prepended, and Horror only if missing: ["Thriller"]
                        // becomes ["Halloween", "Horror", "Thriller"], and ["horror"] becomes
                        // ["Halloween", "horror"].
                        item.copy(genres = if (item.genres.none { it.equals("Horror", ignoreCase = true) }) listOf("Halloween", "Horror") + item.genres else listOf("Halloween") + item.genres)
                    } ?: emptyList()

                    // The fallback list only fills an empty flow and is not added to fetchedItems,
                    // so it never reaches mediaList.
                    if (halloweenItems.isNotEmpty()) {
                        _halloweenList.value = halloweenItems
                        fetchedItems.addAll(halloweenItems)
                    } else if (_halloweenList.value.isEmpty()) {
                        // Fall back to the built-in Halloween list when nothing was fetched
                        _halloweenList.value = getFallbackHalloweenMovies()
                    }

                    // Populate Top 10 Today list
                    // Filter items with backdropUrl or posterUrl, exclude KDramas, and pick top 10 items
                    if (_top10TodayList.value.isEmpty()) {
                        // fetchedItems already holds the trending items, so this puts them first;
                        // distinctBy keeps the first occurrence of each id, which ranks trending
                        // titles ahead of the rest.
                        val currentList = tmdbTrendingItems + fetchedItems
                        // Items need at least one non-blank image, and KDrama-tagged items are
                        // excluded, before the cap of 10.
                        val validPopularItems = currentList.filter { item ->
                            (item.backdropUrl.isNotBlank() || item.posterUrl.isNotBlank()) &&
                            item.genres.none { it.equals("KDrama", ignoreCase = true) }
                        }.distinctBy { it.id }.take(10)
                        // Set only while the list is empty, so later runs never reshuffle an
                        // existing Top 10.
                        _top10TodayList.value = validPopularItems
                    }

                    // Setup main mediaList while retaining user's manual item states
                    _mediaList.update { currentList ->
                        val customAndStateItems = currentList.filter { item ->
                            item.inLibrary || item.isWatched || (item.continueWatchingProgress != null && item.continueWatchingProgress > 0f) || item.id.startsWith("custom_")
                        }
                        // Items with library, watched or progress state, or with a custom_ id, are
                        // kept from the current list. A fetched item with the same id is dropped,
                        // so the local copy wins.
                        val customIds = customAndStateItems.map { it.id }.toSet()
                        // fetchedItems is not deduplicated, so an id returned by two endpoints
                        // appears once per endpoint.
                        customAndStateItems + fetchedItems.filter { it.id !in customIds }
                    }

                    // Populate Calendar slots from Upcoming endpoint
                    val upcoming = upcomingResponse?.results?.take(10) ?: emptyList()
                    if (upcoming.isNotEmpty()) {
                        val newTmdbCalendarEvents = upcoming.mapIndexed { index, dto ->
                            val dateStr = dto.releaseDate ?: "2026-10-16"
                            // The day is the text after the last dash: "2026-10-16" gives 16. A
                            // value that cannot be parsed gives index + 16, so the third item
                            // (index 2) gets 18.
                            val dayNumber = try {
                                dateStr.substringAfterLast("-").toInt()
                            } catch (e: Exception) {
                                index + 16
                            }
                            CalendarEvent(
                                id = "tmdb_cal_${dto.id}",
                                mediaId = "tmdb_movie_${dto.id}",
                                title = dto.title ?: "Upcoming Premiere",
                                episodeTitle = "Theatrical Release",
                                dateString = dateStr,
                                dayOfWeek = when (dayNumber % 7) {
                                    // The weekday comes from dayNumber % 7 alone: 16 % 7 = 2 gives
                                    // "Tue".
                                    0 -> "Sun"
                                    1 -> "Mon"
                                    2 -> "Tue"
                                    3 -> "Wed"
                                    4 -> "Thu"
                                    5 -> "Fri"
                                    else -> "Sat"
                                },
                                dayOfMonth = dayNumber,
                                season = "Upcoming 2026",
                                posterUrl = TmdbApiClient.getPosterUrl(dto.posterPath),
                                type = MediaType.MOVIE,
                                false
                            )
                        }
                        // This replaces the initial calendar events only when the upcoming
                        // response has results. Otherwise the events from getInitialCalendarEvents
                        // stay.
                        _calendarEvents.value = newTmdbCalendarEvents
                    }
                } catch (e: Exception) {
                    // An exception while mapping is logged here. Flows already assigned before it,
                    // such as the weekly trending list, keep their new values.
                    Log.e("MediaRepository", "Error loading initial TMDB content", e)
                }
            } catch (e: Exception) {
                // This catches failures outside the mapping block, such as reading the API key or
                // the saved user state.
                Log.e("MediaRepository", "Error loading initial TMDB content", e)
            } finally {
                // Runs on success, failure and cancellation, so the loading flag is never left
                // true by this run.
                _isLoading.value = false
            }
        }
    }
}
