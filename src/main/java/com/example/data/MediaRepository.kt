/*
 * Keeps the app's media catalog in a set of StateFlows, fills them from TMDB on background
 * coroutines, and stores the user's library, watched and continue-watching marks in
 * SharedPreferences. Each list fetch first reads the saved ids and the progress map, turns every
 * TMDB DTO into a MediaItem through mapTmdbMediaDto, publishes the result to its own flow and
 * appends ids the main media list lacks. Detail and season loads patch an item that is already
 * listed and pass the result to a callback on the main thread. The library and watched toggles
 * flip a flag in every list holding the id and persist the new value. Construction starts the home
 * load and the first discover page at once.
 */
package com.example.data

import android.content.Context
import android.util.Log
import com.example.data.api.TmdbApiClient
import com.example.data.api.TmdbEpisodeDto
import com.example.data.api.TmdbImagesDto
import com.example.data.api.TmdbMediaDto
import com.example.model.CalendarEvent
import com.example.model.Episode
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.Season
import com.example.model.StreamSource
import com.example.model.StudioItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Repository for media content fetched from TMDB and the user's library.
 *
 * The context is optional; without it the repository still serves its flows but persists nothing.
 * When prefs is null, every change lives only in the in-memory flows.
 */
class MediaRepository(private val context: android.content.Context? = null) {
    
    /**
     * SupervisorJob keeps one failed fetch coroutine from cancelling the others, and
     * Dispatchers.IO keeps the network and preference work off the main thread. Nothing in the
     * class cancels this scope, so launched work runs until it finishes.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Null when no context was given or opening the preferences file threw. Every read and write
     * below goes through prefs?., so without preferences writes do nothing and reads fall back to
     * empty sets, null or the -1 defaults.
     */
    private val prefs = try {
        context?.getSharedPreferences("streamhub_prefs", Context.MODE_PRIVATE)
    } catch (e: Throwable) {
        null
    }

    // Flows for real-time streaming state management
    private val _mediaList = MutableStateFlow(MockData.sampleMediaList)
    /**
     * Main catalog that every other fetch merges into. It starts from the sample list.
     * fetchInitialTmdbContent later keeps only the sample items that carry library, watched or
     * progress state or a custom_ id, and appends the fetched titles after them.
     */
    val mediaList: StateFlow<List<MediaItem>> = _mediaList.asStateFlow()

    private val _top10TodayList = MutableStateFlow<List<MediaItem>>(emptyList())
    /**
     * Filled once, by the first initial load that finds it empty. Later loads leave it as it is,
     * and only the library and watched toggles change its items afterwards.
     */
    val top10TodayList: StateFlow<List<MediaItem>> = _top10TodayList.asStateFlow()

    private val _halloweenList = MutableStateFlow<List<MediaItem>>(emptyList())
    /**
     * Never empty after construction. init puts the built-in list here before any fetch runs, and
     * a later load replaces it only with a non-empty fetched list.
     */
    val halloweenList: StateFlow<List<MediaItem>> = _halloweenList.asStateFlow()

    private val _trendingWeekList = MutableStateFlow<List<MediaItem>>(emptyList())
    /**
     * Replaced only when the weekly trending request returns items, so a failed refresh keeps
     * whatever list was there before.
     */
    val trendingWeekList: StateFlow<List<MediaItem>> = _trendingWeekList.asStateFlow()

    private val _discoverList = MutableStateFlow<List<MediaItem>>(emptyList())
    /**
     * Grows page by page when fetchDiscoverPage is called with isPaginating. A fresh query
     * replaces it.
     */
    val discoverList: StateFlow<List<MediaItem>> = _discoverList.asStateFlow()

    // Global search results state
    private val _searchResults = MutableStateFlow<List<MediaItem>>(emptyList())
    /**
     * Cleared synchronously by a blank query and by clearSearch. Otherwise it is set once per
     * searchTmdb call when the response arrives, or emptied when the request throws.
     */
    val searchResults: StateFlow<List<MediaItem>> = _searchResults.asStateFlow()

    private val _isSearching = MutableStateFlow(false)
    /**
     * True while a search coroutine runs. A blank query sets it back to false at once without
     * starting a request.
     */
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()

    private val _isDiscoverLoading = MutableStateFlow(false)
    /**
     * Covers only discover fetches. The discover page that init starts also sets it, so it can be
     * true at startup alongside isLoading.
     */
    val isDiscoverLoading: StateFlow<Boolean> = _isDiscoverLoading.asStateFlow()

    // Calendar reminders
    private val _calendarEvents = MutableStateFlow<List<CalendarEvent>>(MockData.calendarEvents)
    /**
     * Starts with the sample events and is replaced as a whole by up to ten upcoming-movie events.
     * toggleCalendarReminder changes reminder flags in memory only.
     */
    val calendarEvents: StateFlow<List<CalendarEvent>> = _calendarEvents.asStateFlow()

    private val _studioMediaList = MutableStateFlow<List<MediaItem>>(emptyList())
    /**
     * Replaced or extended by fetchStudioContent depending on isPaginating, and emptied by
     * clearStudioContent.
     */
    val studioMediaList: StateFlow<List<MediaItem>> = _studioMediaList.asStateFlow()

    private val _isStudioLoading = MutableStateFlow(false)
    val isStudioLoading: StateFlow<Boolean> = _isStudioLoading.asStateFlow()

    private val _currentStudio = MutableStateFlow<StudioItem?>(null)
    /**
     * The studio last passed to fetchStudioContent. loadMoreStudioContent does nothing while this
     * is null.
     */
    val currentStudio: StateFlow<StudioItem?> = _currentStudio.asStateFlow()

    /**
     * Page and type filter of the latest studio request. fetchStudioContent writes them on the
     * caller's thread before its coroutine starts, so loadMoreStudioContent can ask for the next
     * page with the same filter. clearStudioContent resets only the page.
     */
    private var currentStudioPage = 1
    private var currentStudioTypeFilter: MediaType? = null

    private val _isLoading = MutableStateFlow(true)
    /**
     * Starts true so the first frame shows loading before fetchInitialTmdbContent's coroutine
     * begins. That coroutine's finally block clears it whether the load worked or not.
     */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Runs after the property initializers above, so every flow already exists. The Halloween list
     * is filled before any fetch so it has content even if every request fails. The home load and
     * the first discover page then run as two separate coroutines in parallel, and neither waits
     * for the other.
     */
    init {
        _halloweenList.value = getFallbackHalloweenMovies()
        fetchInitialTmdbContent()
        fetchDiscoverPage(1, null, "All", "Popular", isPaginating = false)
    }

    /**
     * Reads the ids of library items. The set comes straight from SharedPreferences, so callers
     * here only read it, and saveLibraryState copies it before changing it. Missing preferences, a
     * missing key or any read error all give an empty set.
     */
    private fun getSavedLibraryIds(): Set<String> {
        return try {
            prefs?.getStringSet("saved_library_ids", emptySet()) ?: emptySet()
        } catch (e: Throwable) {
            emptySet()
        }
    }

    /**
     * Same contract as getSavedLibraryIds, for the watched_ids key that saveWatchedState writes.
     */
    private fun getWatchedIds(): Set<String> {
        return try {
            prefs?.getStringSet("watched_ids", emptySet()) ?: emptySet()
        } catch (e: Throwable) {
            emptySet()
        }
    }

    /**
     * Builds a map from media id to progress out of every preference key with the cw_progress_
     * prefix, so no separate index of ids is kept. Values that are not positive numbers are
     * skipped and the rest are clamped to 0.01..1. For example, a stored 1.5 reads back as 1.0,
     * 0.004 as 0.01, and 0 or a non-numeric string is left out. A read error logs and returns what
     * was gathered so far.
     */
    private fun getContinueWatchingMap(): Map<String, Float> {
        val map = mutableMapOf<String, Float>()
        try {
            // prefs.all returns every key in the file, including the library, logo and other cw_
            // keys. Only the prefix test below picks out the progress entries.
            val prefMap = prefs?.all ?: return emptyMap()
            for ((key, value) in prefMap) {
                if (key.startsWith("cw_progress_")) {
                    // The rest of the key is the media id; for example, cw_progress_tmdb_movie_42
                    // gives tmdb_movie_42.
                    val id = key.removePrefix("cw_progress_")
                    // Progress may be stored as any number type or as a string
                    val progress = when (value) {
                        is Float -> value
                        is Double -> value.toFloat()
                        is Number -> value.toFloat()
                        is String -> value.toFloatOrNull()
                        else -> null
                    }
                    // Zero is dropped, so an item saved at 0 through updateProgress has no
                    // continue-watching progress after the map is rebuilt.
                    if (progress != null && !progress.isNaN() && progress > 0f) {
                        map[id] = progress.coerceIn(0.01f, 1.0f)
                    }
                }
            }
        } catch (t: Throwable) {
            Log.e("MediaRepository", "Error reading continue watching preferences", t)
        }
        return map
    }

    /**
     * Logo URL saved by an earlier detail load, under the key logo_url_ plus the media id. It is
     * null when none was saved, when there are no preferences, or when the read fails.
     */
    private fun getCachedLogo(id: String): String? {
        return try {
            prefs?.getString("logo_url_$id", null)
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * apply() writes in the background. A failure to cache only logs, so the detail load that
     * called it goes on.
     */
    private fun saveCachedLogo(id: String, logoUrl: String) {
        try {
            prefs?.edit()?.putString("logo_url_$id", logoUrl)?.apply()
        } catch (t: Throwable) {
            Log.e("MediaRepository", "Failed to cache logo", t)
        }
    }

    /**
     * Loads the home screen lists in one coroutine. The seven requests run one after another, and
     * each failure is logged and turned into null, so a bad endpoint leaves only its own lists
     * unchanged. The results are then mapped and published: weekly trending, Halloween, Top 10,
     * the merged main list and the calendar. Saved library, watched and progress values are read
     * once at the start and stamped on every mapped item.
     */
    fun fetchInitialTmdbContent() {
        repositoryScope.launch {
            // Set again here because the method is public and may be called after the first load
            // has finished.
            _isLoading.value = true
            try {
                // The key is read once, and every request below passes it.
                val apiKey = TmdbApiClient.API_KEY
                val libraryIds = getSavedLibraryIds()
                val watchedIds = getWatchedIds()
                val cwMap = getContinueWatchingMap()

                // 1. Fetch Popular Movies
                val popMoviesResponse = try {
                    TmdbApiClient.apiService.getPopularMovies(apiKey, 1)
                } catch (e: Exception) {
                    // Each request has its own catch, so the code below treats a null response as
                    // no results for that list only.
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
                    // Korean-language series sorted by popularity. The mapping below tags them
                    // KDrama, and Top 10 and the shorts feed use that tag to leave them out.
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
                        // KDrama goes in front of the genres unless some genre already equals it,
                        // ignoring case. For example, [Drama] becomes [KDrama, Drama], while
                        // [kdrama, Drama] stays as it is.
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

                    // Featured movies are flagged featured but not popular, the reverse of the
                    // popular lists above.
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
                            // A result counts as a series when TMDB labels it tv or when it has a
                            // first air date. For example, a result with no media type but a
                            // firstAirDate maps as a series; anything else maps as a movie.
                            MediaType.SERIES
                        } else {
                            MediaType.MOVIE
                        }
                        // Trending items are flagged both popular and featured. The type chosen
                        // above also fixes the id prefix, tmdb_tv_ or tmdb_movie_.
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

                    // An empty or failed trending response keeps the previous weekly list.
                    if (tmdbTrendingItems.isNotEmpty()) {
                        _trendingWeekList.value = tmdbTrendingItems
                    }

                    // Merge all collected items
                    val fetchedItems = mutableListOf<MediaItem>()

                    // These titles are appended to the main list in this order: KDramas, popular
                    // movies, popular series, featured, trending, then Halloween.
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
                        // Every fetched horror title gets a Halloween tag in front, and Horror as
                        // well when no genre already equals it. For example, [Thriller] becomes
                        // [Halloween, Horror, Thriller] and [Horror, Mystery] becomes [Halloween,
                        // Horror, Mystery].
                        item.copy(genres = if (item.genres.none { it.equals("Horror", ignoreCase = true) }) listOf("Halloween", "Horror") + item.genres else listOf("Halloween") + item.genres)
                    } ?: emptyList()

                    // Fetched horror titles replace the built-in list and also join the main list.
                    // Built-in Halloween items never enter the main list here.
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
                        // Trending comes first, and fetchedItems contains it again. After
                        // filtering, distinctBy keeps the first copy of each id, so trending
                        // titles lead and the other lists fill the rest in fetch order. Items with
                        // neither a backdrop nor a poster URL, and KDrama-tagged items, are left
                        // out. Fewer than ten survivors gives a shorter list.
                        val currentList = tmdbTrendingItems + fetchedItems
                        val validPopularItems = currentList.filter { item ->
                            (item.backdropUrl.isNotBlank() || item.posterUrl.isNotBlank()) &&
                            item.genres.none { it.equals("KDrama", ignoreCase = true) }
                        }.distinctBy { it.id }.take(10)
                        // Published only on this first fill. Later loads, even with fresh data, do
                        // not touch a non-empty Top 10.
                        _top10TodayList.value = validPopularItems
                    }

                    // Setup main mediaList while retaining user's manual item states
                    _mediaList.update { currentList ->
                        val customAndStateItems = currentList.filter { item ->
                            item.inLibrary || item.isWatched || (item.continueWatchingProgress != null && item.continueWatchingProgress > 0f) || item.id.startsWith("custom_")
                        }
                        // Ids of the items kept for user state or custom streams. A fetched copy
                        // of the same id is dropped, so the kept item and its marks win over fresh
                        // data.
                        val customIds = customAndStateItems.map { it.id }.toSet()
                        // Kept items come first, then fetched ones, and everything else from the
                        // old list, sample items included, is discarded. For example, old
                        // [custom_1, A], where A has no marks, and fetched [X, Y] give [custom_1,
                        // X, Y].
                        customAndStateItems + fetchedItems.filter { it.id !in customIds }
                    }

                    // Populate Calendar slots from Upcoming endpoint
                    val upcoming = upcomingResponse?.results?.take(10) ?: emptyList()
                    // Only a non-empty upcoming result replaces the calendar. Otherwise the sample
                    // or earlier events stay.
                    if (upcoming.isNotEmpty()) {
                        // Up to ten upcoming movies become events. mediaId uses the same
                        // tmdb_movie_ format as mapTmdbMediaDto, so getMediaById can find the
                        // title when some list holds it.
                        val newTmdbCalendarEvents = upcoming.mapIndexed { index, dto ->
                            val dateStr = dto.releaseDate ?: "2026-10-16"
                            // The day of month is the text after the last dash of the release
                            // date, so a date ending in -23 gives 23. When that text does not
                            // parse, the event's position is used instead: the third event, index
                            // 2, gets 18.
                            val dayNumber = try {
                                dateStr.substringAfterLast("-").toInt()
                            } catch (e: Exception) {
                                index + 16
                            }
                            // dayOfWeek comes only from the day number modulo 7, looked up in the
                            // table below. 23 % 7 = 2 gives Tue, 18 % 7 = 4 gives Thu, and 21 % 7
                            // = 0 gives Sun.
                            CalendarEvent(
                                id = "tmdb_cal_${dto.id}",
                                mediaId = "tmdb_movie_${dto.id}",
                                title = dto.title ?: "Upcoming Premiere",
                                subTitle = "Theatrical Release",
                                dateDisplay = dateStr,
                                dayOfWeek = when (dayNumber % 7) {
                                    0 -> "Sun"
                                    1 -> "Mon"
                                    2 -> "Tue"
                                    3 -> "Wed"
                                    4 -> "Thu"
                                    5 -> "Fri"
                                    else -> "Sat"
                                },
                                dayOfMonth = dayNumber,
                                monthYear = "Upcoming 2026",
                                posterUrl = TmdbApiClient.getPosterUrl(dto.posterPath),
                                type = MediaType.MOVIE,
                                false
                            )
                        }
                        // The new events replace the old list as a whole, including any events
                        // whose reminders were toggled.
                        _calendarEvents.value = newTmdbCalendarEvents
                    }
                } catch (e: Exception) {
                    // This catch covers mapping and publishing. A failure here can leave some
                    // flows updated and later ones not, depending on where it threw.
                    Log.e("MediaRepository", "Error loading initial TMDB content", e)
                }
            } catch (e: Exception) {
                // Catches anything that escapes the setup and the per-request handlers above.
                Log.e("MediaRepository", "Error loading initial TMDB content", e)
            } finally {
                // Runs on every path, so the loading indicator cannot stay on after a failure.
                _isLoading.value = false
            }
        }
    }

    /**
     * Fetches a page of discover items based on type, genre and catalog.
     */
    fun fetchDiscoverPage(
        page: Int,
        type: MediaType?,
        genre: String?,
        sort: String?,
        isPaginating: Boolean
    ) {
        // Runs the discover query in a coroutine that makes at most one movie request and one
        // series request, chosen by type and sort, and merges their results. A null type asks for
        // both. KDrama as the genre forces a Korean-language series query and skips movies, so
        // asking for MOVIE with KDrama returns no items.
        repositoryScope.launch {
            _isDiscoverLoading.value = true
            try {
                val apiKey = TmdbApiClient.API_KEY
                // equals on a nullable String is Kotlin's null-safe form, so a null genre is
                // simply not KDrama.
                val isKDrama = genre.equals("KDrama", ignoreCase = true)
                // A genre id is looked up only for a real genre name. Blank, All and KDrama leave
                // it null, which selects the plain popular lists below when sort matches no named
                // case.
                val genreId = if (!genre.isNullOrBlank() && genre != "All" && !isKDrama) {
                    TmdbApiClient.getGenreIdByName(genre)
                } else null
                val libraryIds = getSavedLibraryIds()
                val watchedIds = getWatchedIds()
                val cwMap = getContinueWatchingMap()

                val newItems = mutableListOf<MediaItem>()
                val api = TmdbApiClient.apiService

                if (type == null || type == MediaType.MOVIE || isKDrama) {
                    // A failed request leaves the movie section empty
                    val response = if (isKDrama) null else try {
                        // Trending, New Releases and Top Rated ignore the genre. Any other sort,
                        // null included, uses the genre discover query when a genre id exists and
                        // the popular list otherwise.
                        when (sort) {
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
                        // Swallowed without logging; the movie section just adds nothing.
                        null
                    }
                    // Every result here is mapped as a popular movie, whatever media type TMDB
                    // gives it, including results from the trending endpoint.
                    response?.results?.forEach { dto ->
                        newItems.add(
                            mapTmdbMediaDto(dto, MediaType.MOVIE, true, libraryIds = libraryIds, watchedIds = watchedIds, cwMap = cwMap)
                        )
                    }
                }

                if (type == null || type == MediaType.SERIES) {
                    // A failed request leaves the series section empty
                    val response = try {
                        // The KDrama query ignores sort and genre and always asks for
                        // Korean-language series by popularity for the requested page.
                        if (isKDrama) {
                            api.discoverTv(
                                apiKey = apiKey,
                                originalLanguage = "ko", // Korean-language series
                                sortBy = "popularity.desc",
                                page = page
                            )
                        } else {
                            // For series, Top Rated uses the popular series endpoint and New
                            // Releases the on-the-air endpoint, unlike the movie branch above.
                            when (sort) {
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
                        // As in the movie branch, a failure is not logged and the series section
                        // adds nothing.
                        null
                    }
                    response?.results?.forEach { dto ->
                        val item = mapTmdbMediaDto(dto, MediaType.SERIES, true, libraryIds = libraryIds, watchedIds = watchedIds, cwMap = cwMap)
                        // KDrama goes first and any other KDrama entry, in any letter case, is
                        // removed. For example, [Drama, kdrama] becomes [KDrama, Drama].
                        val taggedItem = if (isKDrama) {
                            // Put KDrama first in the genre list, without duplicates
                            item.copy(genres = listOf("KDrama") + item.genres.filterNot { it.equals("KDrama", ignoreCase = true) })
                        } else item
                        newItems.add(taggedItem)
                    }
                }

                // Movie and series ids carry different prefixes, so this removes only repeats of
                // an id within the same branch's results.
                val distinctNewItems = newItems.distinctBy { it.id }
                // Paginating appends after what is shown and drops ids already there, keeping the
                // earlier copy. A fresh query replaces the list, so an empty or failed result
                // clears it.
                if (isPaginating) {
                    _discoverList.update { currentList ->
                        (currentList + distinctNewItems).distinctBy { it.id }
                    }
                } else {
                    _discoverList.value = distinctNewItems
                }

                // Also add the new items to the global media list
                _mediaList.update { currentList ->
                    val existingIds = currentList.map { it.id }.toSet()
                    // Every new discover id also joins the end of the main list, so getMediaById
                    // and the toggles can find it there. Ids already present keep their existing
                    // item.
                    currentList + distinctNewItems.filter { it.id !in existingIds }
                }

            } catch (e: Exception) {
                Log.e("MediaRepository", "Error fetching discover page $page", e)
            } finally {
                // Cleared on every path, including when an unexpected exception was logged above.
                _isDiscoverLoading.value = false
            }
        }
    }

    // -----------------------------------------------------------------------------
    // TRENDING SHORTS (Mixed Movies & Series)
    // -----------------------------------------------------------------------------

    /**
     * Fetches a page of mixed trending content from TMDB for Shorts.
     * Adds items not yet present to the global [_mediaList] feed.
     */
    fun fetchMoreTrendingShorts(page: Int) {
        // Unlike the other fetches, this one has no loading flag, and its items go only into the
        // main list, not into a dedicated flow.
        repositoryScope.launch {
            try {
                val apiKey = TmdbApiClient.API_KEY
                val libraryIds = getSavedLibraryIds()
                val watchedIds = getWatchedIds()
                val cwMap = getContinueWatchingMap()

                val trendingResponse = try {
                    TmdbApiClient.apiService.getTrendingAll(apiKey, page)
                } catch (e: Exception) {
                    Log.e("MediaRepository", "Failed to fetch trending page $page for shorts", e)
                    null
                }

                // mapTmdbMediaDto never returns null, so mapNotNull keeps every result; the filter
                // after it does the dropping.
                val newItems = trendingResponse?.results?.mapNotNull { dto ->
                    // Allow either movies or shows
                    val isTv = dto.mediaType == "tv" || dto.firstAirDate != null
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
                    // A genre containing KDrama, K-Drama or Korean, in any letter case, removes
                    // the item. Because the test uses contains, any genre name with one of these
                    // inside it also matches.
                    !isKdrama
                } ?: emptyList()

                // Nothing is published when the request failed or every result was filtered out.
                // Otherwise only ids not yet in the main list are appended at the end, so repeated
                // pages never duplicate an item.
                if (newItems.isNotEmpty()) {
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

    // The shorts feed's first page; loadMoreShorts then asks for page 2 onwards.
    fun fetchTrendingShorts() = fetchMoreTrendingShorts(1)

    // -----------------------------------------------------------------------------
    // REAL-TIME TMDB SEARCH
    // -----------------------------------------------------------------------------

    /**
     * Searches TMDB's multi-search based on user query.
     * Matched elements are mapped into unified search results and processed asynchronously.
     */
    fun searchTmdb(query: String) {
        // A blank or whitespace-only query clears the results synchronously and starts no request.
        // Other queries are trimmed before they are sent.
        if (query.trim().isBlank()) {
            _searchResults.value = emptyList()
            _isSearching.value = false
            return
        }

        // Each call launches its own coroutine and writes its own results when its response
        // arrives.
        repositoryScope.launch {
            _isSearching.value = true
            try {
                val apiKey = TmdbApiClient.API_KEY
                val libraryIds = getSavedLibraryIds()
                val watchedIds = getWatchedIds()
                val cwMap = getContinueWatchingMap()

                // Not wrapped in its own try: a failed request goes to the catch below, which
                // empties the results.
                val searchResponse = TmdbApiClient.apiService.searchMulti(apiKey, query.trim())

                // && binds tighter than ||, so a result is a series when TMDB labels it tv, or
                // when it has a name but no title. With no media type, name set and title null
                // gives SERIES, while both name and title set gives MOVIE.
                val filteredResults = searchResponse.results.mapNotNull { dto ->
                    val isTv = dto.mediaType == "tv" || dto.name != null && dto.title == null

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
                // Results carry only the saved state that mapTmdbMediaDto read from preferences,
                // not marks held by a main-list copy of the same id.
                _searchResults.value = filteredResults

                // Add results not yet present to mediaList
                if (filteredResults.isNotEmpty()) {
                    // Only ids the main list lacks are appended, so an existing main-list copy
                    // keeps its state.
                    _mediaList.update { current ->
                        val existingIds = current.map { it.id }.toSet()
                        val filteredNew = filteredResults.filter { it.id !in existingIds }
                        current + filteredNew
                    }
                }
            } catch (e: Exception) {
                Log.e("MediaRepository", "Search failed on TMDB for query: ${query.trim()}", e)
                _searchResults.value = emptyList()
            } finally {
                // Runs after both success and failure. A blank query clears the flag separately on
                // the calling thread.
                _isSearching.value = false
            }
        }
    }

    /**
     * Same reset as a blank query in searchTmdb, applied on the caller's thread.
     */
    fun clearSearch() {
        _searchResults.value = emptyList()
        _isSearching.value = false
    }

    /**
     * Records the studio, page and filter synchronously, then fetches in a coroutine: movies by
     * company, and series by network or company. A first unfiltered page that finds nothing gets
     * one more movie request. Results replace or extend the studio list depending on isPaginating,
     * and unseen ids join the main list.
     */
    fun fetchStudioContent(
        studio: StudioItem,
        typeFilter: MediaType? = null,
        page: Int = 1,
        isPaginating: Boolean = false
    ) {
        // Set before launch so a later loadMoreStudioContent sees this request's page and filter
        // even while it is still loading.
        _currentStudio.value = studio
        currentStudioPage = page
        currentStudioTypeFilter = typeFilter

        repositoryScope.launch {
            _isStudioLoading.value = true
            try {
                val apiKey = TmdbApiClient.API_KEY
                val savedIds = getSavedLibraryIds()
                val watchedIds = getWatchedIds()
                val cwMap = getContinueWatchingMap()

                val discoveredItems = mutableListOf<MediaItem>()

                // Use explicit company_id or details mapped company parameters
                val companyParam = studio.effectiveCompanyParam
                // Both values come from StudioItem. Either may be null or blank, which decides
                // which requests below can run.
                val networkParam = studio.effectiveNetworkParam

                // 1. Discover Movies via company_id OR mapping
                if (typeFilter == null || typeFilter == MediaType.MOVIE) {
                    // An explicit company value wins. Otherwise a fixed table maps some studio ids
                    // to company values, and any other id leaves movies unfetched.
                    val effectiveCompany = companyParam ?: when (studio.id) {
                        "apple" -> "194232"
                        "disney_plus" -> "2"
                        "paramount_plus" -> "4"
                        "netflix" -> "178464"
                        "prime_video" -> "20580"
                        "hbo_max" -> "3268"
                        else -> null
                    }
                    // A blank or null company value skips the movie request entirely, with nothing
                    // logged.
                    if (!effectiveCompany.isNullOrBlank()) {
                        try {
                            val response = TmdbApiClient.apiService.discoverMovies(
                                apiKey = apiKey,
                                company = effectiveCompany,
                                page = page
                            )
                            // Studio movies are mapped neither popular nor featured. The
                            // positional arguments follow mapTmdbMediaDto's parameter order.
                            response.results.forEach { dto ->
                                discoveredItems.add(mapTmdbMediaDto(dto, MediaType.MOVIE, false, false, savedIds, watchedIds, cwMap))
                            }
                        } catch (e: Exception) {
                            Log.e("MediaRepository", "Error discovering movies for ${studio.name}", e)
                        }
                    }
                }

                // 2. Discover TV Series via networkParam or companyParam mapping
                if (typeFilter == null || typeFilter == MediaType.SERIES) {
                    try {
                        // A network value is preferred for series. A company value is used only
                        // when no network is set, and with neither the response is null and no
                        // series are added.
                        val response = when {
                            !networkParam.isNullOrBlank() -> {
                                TmdbApiClient.apiService.discoverTv(
                                    apiKey = apiKey,
                                    network = networkParam,
                                    page = page
                                )
                            }
                            !companyParam.isNullOrBlank() -> {
                                TmdbApiClient.apiService.discoverTv(
                                    apiKey = apiKey,
                                    company = companyParam,
                                    page = page
                                )
                            }
                            else -> null
                        }
                        // Series are mapped as neither popular nor featured, like the studio
                        // movies.
                        response?.results?.forEach { dto ->
                            discoveredItems.add(mapTmdbMediaDto(dto, MediaType.SERIES, false, false, savedIds, watchedIds, cwMap))
                        }
                    } catch (e: Exception) {
                        Log.e("MediaRepository", "Error discovering series for ${studio.name}", e)
                    }
                }

                // Fallback: retry the first page of movies by company when nothing was found
                if (discoveredItems.isEmpty() && page == 1 && typeFilter == null && !companyParam.isNullOrBlank()) {
                    // Runs only for a first-page, unfiltered request that found nothing and has an
                    // explicit company value. It repeats the company movie discover for page 1 and
                    // maps the results as movies.
                    try {
                        val fallbackResp = TmdbApiClient.apiService.discoverMovies(
                            apiKey = apiKey,
                            company = companyParam,
                            page = 1
                        )
                        fallbackResp.results.forEach { dto ->
                            discoveredItems.add(mapTmdbMediaDto(dto, MediaType.MOVIE, false, false, savedIds, watchedIds, cwMap))
                        }
                    } catch (e: Exception) {
                        Log.e("MediaRepository", "Fallback error", e)
                    }
                }

                // Removes ids repeated across the movie, series and retry requests of this one
                // call.
                val distinctItems = discoveredItems.distinctBy { it.id }
                // Paginating keeps earlier pages and drops repeated ids. Otherwise the list is
                // replaced, even by an empty result.
                if (isPaginating) {
                    _studioMediaList.update { existing ->
                        (existing + distinctItems).distinctBy { it.id }
                    }
                } else {
                    _studioMediaList.value = distinctItems
                }

                // Merge items not yet known into the main media list
                if (distinctItems.isNotEmpty()) {
                    // Only ids the main list lacks are appended, so items already there keep their
                    // state.
                    _mediaList.update { currentList ->
                        val currentIds = currentList.map { it.id }.toSet()
                        val newItems = distinctItems.filterNot { it.id in currentIds }
                        currentList + newItems
                    }
                }

            } catch (e: Exception) {
                Log.e("MediaRepository", "Failed to fetch studio content for ${studio.name}", e)
            } finally {
                // Cleared on every path, which lets loadMoreStudioContent accept its next call.
                _isStudioLoading.value = false
            }
        }
    }

    /**
     * Asks for the page after the last requested one, with the same filter. It does nothing
     * without a current studio or while a studio load is running.
     */
    fun loadMoreStudioContent() {
        val studio = _currentStudio.value ?: return
        if (_isStudioLoading.value) return
        
        // For example, after page 2 was requested, currentStudioPage is 2 and this requests page
        // 3.
        val nextPage = currentStudioPage + 1
        fetchStudioContent(
            studio = studio,
            typeFilter = currentStudioTypeFilter,
            page = nextPage,
            isPaginating = true
        )
    }

    /**
     * Resets the page to 1 but keeps currentStudioTypeFilter; the next fetchStudioContent sets the
     * filter again.
     */
    fun clearStudioContent() {
        _currentStudio.value = null
        _studioMediaList.value = emptyList()
        _isStudioLoading.value = false
        currentStudioPage = 1
    }

    /**
     * The TMDB number is the text after the last underscore of the media id, so tmdb_tv_42 gives
     * 42. When that text does not parse as Int, the item is handed straight back on the calling
     * thread with no request. A custom_ id is one such case, because its millisecond timestamp
     * exceeds Int's range.
     */
    fun loadFullMediaDetails(mediaItem: MediaItem, onComplete: (MediaItem) -> Unit) {
        val id = mediaItem.id.substringAfterLast("_").toIntOrNull() ?: run {
            onComplete(mediaItem)
            return
        }

        repositoryScope.launch {
            loadFullMediaDetailsInternal(mediaItem, id, onComplete)
        }
    }

    /**
     * Parses the id the same way as loadFullMediaDetails, but an unparsable id returns without
     * ever calling onComplete.
     */
    fun loadSeasonEpisodes(mediaId: String, seasonNumber: Int, onComplete: (List<Episode>) -> Unit) {
        val id = mediaId.substringAfterLast("_").toIntOrNull() ?: return
        repositoryScope.launch {
            // The Int first argument selects the private suspend overload, not this method.
            loadSeasonEpisodes(id, seasonNumber, mediaId, onComplete)
        }
    }

    /**
     * Turns one TMDB result into a MediaItem, filling missing fields with fixed placeholders and
     * stamping the user's saved state onto it. The id is built from the type passed in, so one
     * TMDB number mapped as a movie and as a series gives two different items. Each call reads the
     * logo cache and the per-item continue-watching keys from preferences.
     */
    private fun mapTmdbMediaDto(
        dto: TmdbMediaDto, 
        type: MediaType, 
        isPopular: Boolean = false, 
        isFeatured: Boolean = false, 
        libraryIds: Set<String> = emptySet(), 
        watchedIds: Set<String> = emptySet(), 
        cwMap: Map<String, Float> = emptyMap()
    ): MediaItem {
        // Movies carry a title and series a name. The chain then falls back to the
        // original-language forms, then to a placeholder.
        val titleName = dto.title ?: dto.name ?: dto.originalTitle ?: dto.originalName ?: "Untitled"
        val dateStr = dto.releaseDate ?: dto.firstAirDate
        // The year is the first four characters of the date. A date beginning 2019 gives 2019 for
        // a movie and 2019- for a series. Genre ids missing from genreMap are dropped, so
        // all-unknown ids give an empty list, while a missing id list gives Action.
        val yearStr = dateStr?.take(4) ?: "2026"

        // Map genres
        val mappedGenres = dto.genreIds?.mapNotNull { id ->
            TmdbApiClient.genreMap[id]
        } ?: listOf("Action")

        // TMDB id 42 gives tmdb_tv_42 for a series and tmdb_movie_42 for a movie. The detail and
        // season loaders parse the number back from after the last underscore, and every
        // preference key for the item ends in this id.
        val id = "tmdb_${if (type == MediaType.SERIES) "tv" else "movie"}_${dto.id}"
        // The logo cached by a detail load is applied to every later mapping of the same id.
        val cached = getCachedLogo(id)
        val isWatched = id in watchedIds
        val progress = cwMap[id]
        
        // -1 is the default for a missing key. takeIf drops it and any stored 0, so season and
        // episode stay null unless a positive number was saved.
        val savedSeason = prefs?.getInt("cw_season_$id", -1)?.takeIf { it > 0 }
        val savedEpisode = prefs?.getInt("cw_episode_$id", -1)?.takeIf { it > 0 }
        
        // Position 0 is kept as a real start point, while a duration must be positive to count.
        val savedPosSec = prefs?.getLong("cw_pos_sec_$id", -1L)?.takeIf { it >= 0L }
        val savedDurSec = prefs?.getLong("cw_dur_sec_$id", -1L)?.takeIf { it > 0L }
        val savedEpTitle = prefs?.getString("cw_ep_title_$id", null)
        
        // Library and watched flags come from the sets passed in, not from the current lists, so
        // callers pass freshly read sets. Every item gets the same default stream sources, renamed
        // after it: provider P and quality Q become "P - Title (Q)".
        return MediaItem(
            id = id,
            title = titleName,
            type = type,
            posterUrl = TmdbApiClient.getPosterUrl(dto.posterPath),
            backdropUrl = TmdbApiClient.getBackdropUrl(dto.backdropPath, dto.posterPath),
            logoUrl = cached,
            year = if (type == MediaType.SERIES) "$yearStr-" else yearStr,
            runtime = if (type == MediaType.SERIES) "48 min" else "125 min",
            imdbRating = dto.voteAverage ?: 7.8,
            genres = mappedGenres,
            cast = listOf("Cast & Crew"),
            directors = listOf("Director"),
            summary = dto.overview?.takeIf { it.isNotBlank() } ?: "Exciting cinematic title available on StreamHub with multiple high definition stream sources.",
            streams = MockData.defaultStreams.map { src ->
                src.copy(name = "${src.provider} - $titleName (${src.quality})")
            },
            inLibrary = libraryIds.contains(id),
            isWatched = isWatched,
            isFeatured = isFeatured,
            isPopular = isPopular,
            releaseDate = dto.releaseDate ?: dto.firstAirDate ?: "2026-09-16",
            continueWatchingProgress = progress,
            continueWatchingSeason = savedSeason,
            continueWatchingEpisode = savedEpisode,
            continueWatchingPositionSeconds = savedPosSec,
            continueWatchingDurationSeconds = savedDurSec,
            continueWatchingEpisodeTitle = savedEpTitle
        )
    }

    /**
     * Searches the lists in a fixed order and returns the first match, so the main list's copy
     * wins when an id is in several lists. It returns null when no searched list has the id. The
     * Top 10 and Halloween lists are not searched.
     */
    fun getMediaById(id: String): MediaItem? {
        _mediaList.value.find { it.id == id }?.let { return it }
        _trendingWeekList.value.find { it.id == id }?.let { return it }
        _discoverList.value.find { it.id == id }?.let { return it }
        _studioMediaList.value.find { it.id == id }?.let { return it }
        return _searchResults.value.find { it.id == id }
    }

    /**
     * Fetches full details for one movie or series, patches the item into every list holding its
     * id, and calls onComplete on the main thread. A failing main details request, or anything
     * else that throws, is logged and the item comes back unchanged. The season, images and
     * related-title requests are optional and fall back when they fail.
     */
    private suspend fun loadFullMediaDetailsInternal(
        mediaItem: MediaItem,
        rawId: Int?,
        onComplete: (MediaItem) -> Unit
    ) {
        // Prefers the English logo, otherwise the first one available
        fun TmdbImagesDto?.pickLogoPath(): String? {
            // A null receiver or no logos gives null, so the caller can chain a second source with
            // ?:.
            val logos = this?.logos ?: return null
            return logos.find { it.iso6391 == "en" }?.filePath ?: logos.firstOrNull()?.filePath
        }

        // The episode title is prefixed with its number, so episode 3 named Pilot becomes "3.
        // Pilot". A missing runtime becomes a fixed placeholder.
        fun TmdbEpisodeDto.toEpisode(): Episode = Episode(
            id = "tmdb_ep_$id",
            seasonNumber = seasonNumber,
            episodeNumber = episodeNumber,
            title = "$episodeNumber. ${name ?: "Episode"}",
            airDate = airDate ?: "2026",
            runtime = runtime?.let { "$it min" } ?: "48 min",
            overview = overview ?: "",
            thumbnailUrl = TmdbApiClient.getStillUrl(stillPath)
        )

        try {
            val apiKey = TmdbApiClient.API_KEY
            // The only caller passes an Int it has already parsed, so rawId is not null here.
            val id = rawId!!

            // Each branch yields the updated item paired with its related-title list. The list is
            // also appended to the main list further down.
            val (updatedItem, finalSimilar) = if (mediaItem.type == MediaType.SERIES) {
                // Required: if this throws, the catch at the end hands back the original item.
                val tvDetails = TmdbApiClient.apiService.getTvDetails(id, apiKey)
                // Season 1 is fetched up front so the first season shows episodes without a second
                // call. Later seasons load through loadSeasonEpisodes.
                val season1Details = try {
                    TmdbApiClient.apiService.getTvSeasonDetails(id, 1, apiKey)
                } catch (e: Exception) {
                    null
                }

                // The logo comes from the images embedded in the details response. Only when those
                // have none is the images endpoint asked, and a failure there counts as no logo.
                val logoPath =
                    tvDetails.images.pickLogoPath() ?: (try {
                        TmdbApiClient.apiService.getTvImages(id, apiKey)
                    } catch (e: Exception) {
                        null
                    }).pickLogoPath()
                // A missing logo keeps the item's current one. Any non-blank result is cached
                // under the item's id, so later mappings pick it up.
                val logoUrl = TmdbApiClient.getLogoUrl(logoPath) ?: mediaItem.logoUrl
                logoUrl?.takeIf { it.isNotBlank() }?.let { saveCachedLogo(mediaItem.id, it) }

                // Seasons numbered 0 or lower are left out, and a null season list becomes empty.
                val realRegularSeasons = tvDetails.seasons?.filter { it.seasonNumber > 0 } ?: emptyList()
                // Only season 1 gets episodes here, and only when its request returned some. Other
                // seasons start with no episodes.
                val realSeasons = realRegularSeasons.map { s ->
                    if (s.seasonNumber == 1 && season1Details != null && season1Details.episodes.isNotEmpty()) {
                        Season(
                            seasonNumber = 1,
                            title = s.name?.ifBlank { "Season ${s.seasonNumber}" } ?: "Season ${s.seasonNumber}",
                            episodes = season1Details.episodes.map { it.toEpisode() }
                        )
                    } else {
                        Season(
                            seasonNumber = s.seasonNumber,
                            title = s.name?.ifBlank { "Season ${s.seasonNumber}" } ?: "Season ${s.seasonNumber}",
                            episodes = emptyList()
                        )
                    }
                }

                // Three levels: TMDB's season list, else a single season built from the season-1
                // response, else the seasons the item already had.
                val realSeasonsList = if (realSeasons.isNotEmpty()) {
                    realSeasons
                } else if (season1Details != null && season1Details.episodes.isNotEmpty()) {
                    listOf(
                        Season(
                            seasonNumber = 1,
                            title = season1Details.name ?: "Season 1",
                            episodes = season1Details.episodes.map { it.toEpisode() }
                        )
                    )
                } else {
                    mediaItem.seasons
                }
                // Recommendations are used when non-empty, else similar titles. If the
                // recommendations call throws, similar titles are tried alone, and a second
                // failure gives null.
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
                // At most 12 related titles. Each mapping reads library, watched and progress from
                // preferences again.
                val realSimilar = (apiRelated?.results ?: emptyList()).take(12).map {
                    mapTmdbMediaDto(
                        dto = it,
                        type = MediaType.SERIES,
                        isPopular = false,
                        isFeatured = false,
                        libraryIds = getSavedLibraryIds(),
                        watchedIds = getWatchedIds(),
                        cwMap = getContinueWatchingMap()
                    )
                }
                // With no related titles from TMDB, up to ten other series from the main list
                // stand in.
                val fallbackSimilarList = if (realSimilar.isNotEmpty()) {
                    realSimilar
                } else {
                    _mediaList.value.filter { it.type == MediaType.SERIES && it.id != mediaItem.id }.take(10)
                }
                // The first video whose type is exactly Trailer supplies the key. Its watch URL
                // replaces the trailer only when one is found.
                val trailerKey = tvDetails.videos?.results?.find { it.type == "Trailer" }?.key

                // Genres, cast and directors switch to TMDB's full data when it is present; cast
                // is capped at eight names. For series, directors collects both Director and
                // Executive Producer credits, in crew order.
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
                    similarMedia = fallbackSimilarList
                ) to fallbackSimilarList
            } else {
                // Required, like the series details: a failure here skips straight to the final
                // catch.
                val movieDetails = TmdbApiClient.apiService.getMovieDetails(id, apiKey)
                val logoPath =
                    movieDetails.images.pickLogoPath() ?: (try {
                        TmdbApiClient.apiService.getMovieImages(id, apiKey)
                    } catch (e: Exception) {
                        null
                    }).pickLogoPath()
                // Same logo rule as the series branch: a missing logo keeps the current one, and a
                // non-blank result is cached.
                val logoUrl = TmdbApiClient.getLogoUrl(logoPath) ?: mediaItem.logoUrl
                logoUrl?.takeIf { it.isNotBlank() }?.let { saveCachedLogo(mediaItem.id, it) }
                // Same fallback chain as for series: recommendations, else similar, else null.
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
                        isPopular = false,
                        isFeatured = false,
                        libraryIds = getSavedLibraryIds(),
                        watchedIds = getWatchedIds(),
                        cwMap = getContinueWatchingMap()
                    )
                }
                // With no related titles, up to ten other movies from the main list stand in.
                val fallbackSimilarList = if (realSimilar.isNotEmpty()) {
                    realSimilar
                } else {
                    _mediaList.value.filter { it.type == MediaType.MOVIE && it.id != mediaItem.id }.take(10)
                }
                // A runtime of 112 becomes "112 min"; no runtime keeps the item's current text.
                val runtimeStr = movieDetails.runtime?.let { "$it min" } ?: mediaItem.runtime
                val trailerKey = movieDetails.videos?.results?.find { it.type == "Trailer" }?.key

                // Directors here are only crew whose job is Director. Movies keep their seasons
                // unchanged.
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
                    similarMedia = fallbackSimilarList
                ) to fallbackSimilarList
            }

            // The fetched details land on each list's item as it is now, so progress, library and
            // watched marks written while the load ran are kept.
            fun landOn(current: MediaItem) = updatedItem.copy(
                inLibrary = current.inLibrary,
                isWatched = current.isWatched,
                continueWatchingProgress = current.continueWatchingProgress,
                continueWatchingSeason = current.continueWatchingSeason,
                continueWatchingEpisode = current.continueWatchingEpisode,
                continueWatchingPositionSeconds = current.continueWatchingPositionSeconds,
                continueWatchingDurationSeconds = current.continueWatchingDurationSeconds,
                continueWatchingEpisodeTitle = current.continueWatchingEpisodeTitle
            )

            // The main list patches the item in place and appends related titles whose ids it
            // lacks and that are not the item itself. If the main list no longer holds the item,
            // the item is not added.
            _mediaList.update { list ->
                val existingIds = list.map { it.id }.toSet()
                list.map { if (it.id == mediaItem.id) landOn(it) else it } +
                    finalSimilar.filterNot { it.id in existingIds || it.id == mediaItem.id }
            }
            // The other lists only patch their own copy; related titles are not added to them.
            _trendingWeekList.update { list ->
                list.map { if (it.id == mediaItem.id) landOn(it) else it }
            }
            _discoverList.update { list ->
                list.map { if (it.id == mediaItem.id) landOn(it) else it }
            }
            _studioMediaList.update { list ->
                list.map { if (it.id == mediaItem.id) landOn(it) else it }
            }
            _searchResults.update { list ->
                list.map { if (it.id == mediaItem.id) landOn(it) else it }
            }

            // Deliver the result on the main thread: the listed item as it landed, else the fetched one
            withContext(Dispatchers.Main) {
                // getMediaById returns the main list's patched copy when there is one, so the
                // caller gets the same state the flows now show.
                onComplete(getMediaById(mediaItem.id) ?: updatedItem)
            }
        } catch (e: Exception) {
            Log.e("MediaRepository", "Error fetching full TMDB details", e)
            // The failure callback also runs on the main thread, with the unchanged input item.
            withContext(Dispatchers.Main) {
                onComplete(mediaItem)
            }
        }
    }

    /**
     * Invokes the callback on whatever dispatcher the caller is on; the suspend modifier adds no
     * suspension point.
     */
    private suspend fun notifyFullDetailsItem(
        onComplete: (MediaItem?) -> Unit,
        mediaItem: MediaItem?
    ) {
        onComplete(mediaItem)
    }

    /**
     * Same as notifyFullDetailsItem, for a non-null item.
     */
    private suspend fun notifyFullDetailsUpdate(
        onComplete: (MediaItem) -> Unit,
        updatedItem: MediaItem
    ) {
        onComplete(updatedItem)
    }

    /**
     * Fetches one season's episodes, writes them into that season of the main list's item, and
     * returns them on the main thread. On failure it only logs and does not call onComplete.
     */
    private suspend fun loadSeasonEpisodes(
        rawId: Int, seasonNumber: Int, mediaId: String, onComplete: (List<Episode>) -> Unit
    ) {
        // Switches to IO, the same dispatcher the launching scope uses.
        withContext(Dispatchers.IO) {
            try {
                val seasonRes = TmdbApiClient.apiService.getTvSeasonDetails(
                    rawId, seasonNumber, TmdbApiClient.API_KEY
                )
                // Built the same way as toEpisode inside loadFullMediaDetailsInternal: numbered
                // titles and placeholder runtime and air date.
                val realEpisodes = seasonRes.episodes.map { ep ->
                    Episode(
                        id = "tmdb_ep_${ep.id}",
                        seasonNumber = ep.seasonNumber,
                        episodeNumber = ep.episodeNumber,
                        title = "${ep.episodeNumber}. ${ep.name ?: "Episode"}",
                        airDate = ep.airDate ?: "2026",
                        runtime = if (ep.runtime != null) "${ep.runtime} min" else "48 min",
                        overview = ep.overview ?: "",
                        thumbnailUrl = TmdbApiClient.getStillUrl(ep.stillPath)
                    )
                }

                // Update the media item in our cached flow
                _mediaList.update { items ->
                    items.map { item ->
                        if (item.id == mediaId) {
                            // Only a season the item already has is filled. If no season has this
                            // number, the list is unchanged but the episodes are still delivered.
                            // Other lists keep their old seasons.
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
                // The callback runs on the main thread, after the main list has been updated.
                withContext(Dispatchers.Main) {
                    notifySeasonEpisodes(onComplete, realEpisodes)
                }
            } catch (e: Exception) {
                Log.e("MediaRepository", "Error loading season $seasonNumber episodes", e)
            }
        }
    }

    private suspend fun notifySeasonEpisodes(onComplete: (List<Episode>) -> Unit, episodes: List<Episode>) {
        onComplete(episodes)
    }

    /**
     * Flips the library mark for one id and persists the main list's new value. When the main list
     * lacks the id, the first copy found in the other lists is flipped and appended to it. Each
     * other list then flips its own copy's current value rather than taking the main list's.
     */
    fun toggleLibrary(id: String) {
        // Set inside the update lambda and read only after update returns.
        var foundInMedia = false
        _mediaList.update { list ->
            var changed = false
            val mapped = list.map { item ->
                if (item.id == id) {
                    foundInMedia = true
                    changed = true
                    val newState = !item.inLibrary
                    saveLibraryState(id, newState)
                    item.copy(inLibrary = newState)
                } else item
            }
            // Returns the original list instance when no item matched.
            if (changed) mapped else list
        }

        // Item not in the main list: take it from another list and add it there
        if (!foundInMedia) {
            // The fallback copy is looked for in trending, discover, studio, then search results;
            // Top 10 is not consulted. If no list has the id, nothing is saved.
            val fallbackItem = _trendingWeekList.value.find { it.id == id }
                ?: _discoverList.value.find { it.id == id }
                ?: _studioMediaList.value.find { it.id == id }
                ?: _searchResults.value.find { it.id == id }

            if (fallbackItem != null) {
                val newState = !fallbackItem.inLibrary
                saveLibraryState(id, newState)
                val newItem = fallbackItem.copy(inLibrary = newState)
                // Any copy of the id is removed before appending, so it appears once, at the end.
                _mediaList.update { current ->
                    current.filterNot { it.id == id } + newItem
                }
            }
        }

        // Each of these lists negates the flag of its own copy. A list without the id is rebuilt
        // unchanged.
        _top10TodayList.update { list ->
            list.map { if (it.id == id) it.copy(inLibrary = !it.inLibrary) else it }
        }
        _trendingWeekList.update { list ->
            list.map { if (it.id == id) it.copy(inLibrary = !it.inLibrary) else it }
        }
        _discoverList.update { list ->
            list.map { if (it.id == id) it.copy(inLibrary = !it.inLibrary) else it }
        }
        _studioMediaList.update { list ->
            list.map { if (it.id == id) it.copy(inLibrary = !it.inLibrary) else it }
        }
        _searchResults.update { list ->
            list.map { if (it.id == id) it.copy(inLibrary = !it.inLibrary) else it }
        }
    }

    /**
     * Like toggleLibrary, except that only an item already in the main list is persisted and
     * updated there. An id held only by other lists flips there in memory.
     */
    fun toggleWatched(id: String) {
        _mediaList.update { list ->
            list.map { item ->
                if (item.id == id) {
                    val newState = !item.isWatched
                    // The new state is saved as the item is flipped, so preferences match the main
                    // list's value.
                    saveWatchedState(id, newState)
                    item.copy(isWatched = newState)
                } else item
            }
        }
        _top10TodayList.update { list ->
            list.map { if (it.id == id) it.copy(isWatched = !it.isWatched) else it }
        }
        _trendingWeekList.update { list ->
            list.map { if (it.id == id) it.copy(isWatched = !it.isWatched) else it }
        }
        _discoverList.update { list ->
            list.map { if (it.id == id) it.copy(isWatched = !it.isWatched) else it }
        }
        _studioMediaList.update { list ->
            list.map { if (it.id == id) it.copy(isWatched = !it.isWatched) else it }
        }
        _searchResults.update { list ->
            list.map { if (it.id == id) it.copy(isWatched = !it.isWatched) else it }
        }
    }



    /**
     * Flips one episode's watched mark in the main list's item, matched by season and episode
     * number. The change lives in memory only, and other lists are untouched.
     */
    fun toggleEpisodeWatched(mediaId: String, seasonNumber: Int, episodeNumber: Int) {
        _mediaList.update { list ->
            list.map { item ->
                if (item.id == mediaId) {
                    val updatedSeasons = item.seasons.map { season ->
                        if (season.seasonNumber == seasonNumber) {
                            val updatedEps = season.episodes.map { ep ->
                                if (ep.episodeNumber == episodeNumber) {
                                    ep.copy(isWatched = !ep.isWatched)
                                } else ep
                            }
                            season.copy(episodes = updatedEps)
                        } else season
                    }
                    item.copy(seasons = updatedSeasons)
                } else item
            }
        }
    }


    /**
     * Records playback progress for an item: clamps it, persists it with any given episode
     * details, and updates the main list. Non-finite values return early with nothing saved.
     * Clamping turns 1.3 into 1.0 and -0.2 into 0.
     */
    fun updateProgress(
        mediaId: String, 
        progress: Float,
        season: Int? = null,
        episode: Int? = null,
        positionSeconds: Long? = null,
        durationSeconds: Long? = null,
        episodeTitle: String? = null
    ) {
        // Non-finite progress values are ignored
        if (progress.isNaN() || progress.isInfinite()) return
        // Safe clamping of progress parameter
        val safeProgress = progress.coerceIn(0f, 1f)
        
        // Save to sharedPreferences under "cw_progress_<id>"
        saveCwProgress(mediaId, safeProgress, season, episode, positionSeconds, durationSeconds, episodeTitle)
        
        // Update mediaList
        _mediaList.update { list ->
            val found = list.find { it.id == mediaId }
            // An item missing from the main list is taken from discover, then from search results,
            // and appended with exactly the given details, nulls included. If neither list has it,
            // only the saved preferences record the progress.
            if (found == null) {
                // Try to find in discover or search states
                val discoverItem = _discoverList.value.find { it.id == mediaId }
                val searchItem = _searchResults.value.find { it.id == mediaId }
                val foundItem = discoverItem ?: searchItem
                if (foundItem != null) {
                    val newItem = foundItem.copy(
                        continueWatchingProgress = safeProgress,
                        continueWatchingSeason = season,
                        continueWatchingEpisode = episode,
                        continueWatchingPositionSeconds = positionSeconds,
                        continueWatchingDurationSeconds = durationSeconds,
                        continueWatchingEpisodeTitle = episodeTitle
                    )
                    list + newItem
                } else {
                    list
                }
            } else {
                // For an item already in the main list, a null detail keeps the previous value,
                // matching saveCwProgress, which skips null keys. Updating only the progress
                // during a movie leaves a saved season untouched.
                list.map {
                    if (it.id == mediaId) {
                        it.copy(
                            continueWatchingProgress = safeProgress,
                            continueWatchingSeason = season ?: it.continueWatchingSeason,
                            continueWatchingEpisode = episode ?: it.continueWatchingEpisode,
                            continueWatchingPositionSeconds = positionSeconds ?: it.continueWatchingPositionSeconds,
                            continueWatchingDurationSeconds = durationSeconds ?: it.continueWatchingDurationSeconds,
                            continueWatchingEpisodeTitle = episodeTitle ?: it.continueWatchingEpisodeTitle
                        )
                    } else it
                }
            }
        }
    }

    /**
     * Writes the progress and every non-null detail in one editor and one apply(), so they are
     * committed together. Null details leave their old keys in place. Each key ends in the media
     * id, which getContinueWatchingMap and mapTmdbMediaDto read back.
     */
    private fun saveCwProgress(
        id: String,
        progress: Float,
        season: Int? = null,
        episode: Int? = null,
        positionSeconds: Long? = null,
        durationSeconds: Long? = null,
        episodeTitle: String? = null
    ) {
        try {
            prefs?.edit()?.apply {
                putFloat("cw_progress_$id", progress)
                if (season != null) putInt("cw_season_$id", season)
                if (episode != null) putInt("cw_episode_$id", episode)
                if (positionSeconds != null) putLong("cw_pos_sec_$id", positionSeconds)
                if (durationSeconds != null) putLong("cw_dur_sec_$id", durationSeconds)
                if (episodeTitle != null) putString("cw_ep_title_$id", episodeTitle)
                apply()
            }
        } catch (e: Throwable) {
            Log.e("MediaRepository", "Failed to save cw progress", e)
        }
    }

    /**
     * Reads, changes and writes back the whole id set. The copy is needed because
     * SharedPreferences does not allow changing the set it returns. Adding an id already present,
     * or removing one that is absent, leaves the set as it was.
     */
    private fun saveLibraryState(id: String, inLib: Boolean) {
        try {
            val libraryIds = prefs?.getStringSet("saved_library_ids", emptySet())?.toMutableSet() ?: mutableSetOf()
            if (inLib) {
                libraryIds.add(id)
            } else {
                libraryIds.remove(id)
            }
            prefs?.edit()?.putStringSet("saved_library_ids", libraryIds)?.apply()
        } catch (e: Throwable) {
            Log.e("MediaRepository", "Failed to save library state", e)
        }
    }

    /**
     * Same read, copy and write pattern as saveLibraryState, for the watched_ids set.
     */
    private fun saveWatchedState(id: String, isWatched: Boolean) {
        try {
            val watchedIds = prefs?.getStringSet("watched_ids", emptySet())?.toMutableSet() ?: mutableSetOf()
            if (isWatched) {
                watchedIds.add(id)
            } else {
                watchedIds.remove(id)
            }
            prefs?.edit()?.putStringSet("watched_ids", watchedIds)?.apply()
        } catch (e: Throwable) {
            Log.e("MediaRepository", "Failed to save watched state", e)
        }
    }

    /**
     * Flips the reminder flag of the matching event in memory only; an unknown id changes nothing.
     */
    fun toggleCalendarReminder(eventId: String) {
        _calendarEvents.update { list ->
            list.map {
                if (it.id == eventId) {
                    it.copy(hasReminder = !it.hasReminder)
                } else it
            }
        }
    }

    /**
     * Adds a custom user paste link (magnet / direct stream) into My List.
     */
    fun addCustomStreamOrMagnet(urlOrMagnet: String): MediaItem {
        // The custom_ prefix keeps this item through fetchInitialTmdbContent's merge. The
        // millisecond tail is too large for Int, so loadFullMediaDetails hands the item back
        // without a request.
        val uniqueId = "custom_${System.currentTimeMillis()}"
        // For a magnet link the title is the dn parameter's value up to the next &, URL-decoded,
        // so dn=My%20Clip&tr=x gives My Clip. URLDecoder also turns + into a space. A link without
        // dn gets a fixed name.
        val displayName = if (urlOrMagnet.startsWith("magnet:")) {
            // Find display name inside magnet parameters
            val dnVal = urlOrMagnet.substringAfter("dn=", "").substringBefore("&")
            if (dnVal.isNotBlank()) java.net.URLDecoder.decode(dnVal, "UTF-8") else "Custom Torrent Stream"
        } else {
            // Use filename or host as title
            val filename = urlOrMagnet.substringAfterLast("/").substringBefore("?")
            // Other links use the last path segment without its query, so a URL ending in
            // /video.mp4?t=1 gives video.mp4. A URL ending in / gives a blank segment and the
            // fixed fallback name.
            if (filename.isNotBlank()) filename else "Custom Web Stream"
        }

        // Placeholder metadata with one stream whose URL is the pasted text, already marked as in
        // the library.
        val newItem = MediaItem(
            id = uniqueId,
            title = displayName,
            type = MediaType.MOVIE,
            posterUrl = "",
            backdropUrl = "",
            year = "2026",
            runtime = "120 min",
            imdbRating = 8.5,
            genres = listOf("Custom Stream"),
            cast = listOf("Direct Stream"),
            directors = listOf("User Added"),
            summary = "Pasted direct stream source: $urlOrMagnet",
            streams = listOf(
                StreamSource(
                    id = "custom_stream_1",
                    name = "Pasted Link Stream - Direct Play",
                    quality = "1080p Web-DL",
                    provider = "Direct Source",
                    seeders = 0,
                    size = "Custom Link",
                    audioFormat = "Auto Stereo",
                    streamUrl = urlOrMagnet
                )
            ),
            inLibrary = true
        )

        // Prepended so the new item comes first in the main list.
        _mediaList.update { list ->
            listOf(newItem) + list
        }
        // Only the id is saved to preferences; the item itself exists in memory only.
        saveLibraryState(uniqueId, true)
        return newItem
    }

    /**
     * Ten fixed horror titles with halloween_ ids, each tagged Halloween and Horror. They fill the
     * Halloween row at construction and again when a load fetches nothing while the row is empty.
     * Nothing in this class adds them to the main list.
     */
    private fun getFallbackHalloweenMovies(): List<MediaItem> {
        return listOf(
            MediaItem(
                id = "halloween_terrifier_3",
                title = "Terrifier 3",
                type = MediaType.MOVIE,
                posterUrl = "https://image.tmdb.org/t/p/w500/l1175hgL5doXnqeZQGJrW3TMZ0r.jpg",
                backdropUrl = "https://image.tmdb.org/t/p/w1280/18TSJF1WLA4CkymvVUfZvePaZAL.jpg",
                year = "2024",
                runtime = "125 min",
                imdbRating = 6.8,
                genres = listOf("Halloween", "Horror", "Thriller"),
                cast = listOf("David Howard Thornton", "Lauren LaVera", "Elliott Fullam"),
                directors = listOf("Damien Leone"),
                summary = "Art the Clown unleashes another wave of sheer terror and holiday havoc on unsuspecting residents.",
                releaseDate = "2024-10-11"
            ),
            MediaItem(
                id = "halloween_beetlejuice_2",
                title = "Beetlejuice Beetlejuice",
                type = MediaType.MOVIE,
                posterUrl = "https://image.tmdb.org/t/p/w500/kKgQzkUCUmgnqzAz0UQHgvhjdpS.jpg",
                backdropUrl = "https://image.tmdb.org/t/p/w1280/9s9o9RT9YjYnN5nwtqrND8iS79c.jpg",
                year = "2024",
                runtime = "105 min",
                imdbRating = 7.0,
                genres = listOf("Halloween", "Horror", "Comedy", "Fantasy"),
                cast = listOf("Michael Keaton", "Winona Ryder", "Jenna Ortega"),
                directors = listOf("Tim Burton"),
                summary = "Three generations of the Deetz family return to Winter River after an unexpected family tragedy, accidentally opening the portal to the Afterlife.",
                releaseDate = "2024-09-06"
            ),
            MediaItem(
                id = "halloween_smile_2",
                title = "Smile 2",
                type = MediaType.MOVIE,
                posterUrl = "https://image.tmdb.org/t/p/w500/aE85MnPIvfZR9VqR1u4p27iCj5L.jpg",
                backdropUrl = "https://image.tmdb.org/t/p/w1280/iR79CiqhtaZ9BE7Y2b271d50wR.jpg",
                year = "2024",
                runtime = "127 min",
                imdbRating = 6.9,
                genres = listOf("Halloween", "Horror", "Mystery"),
                cast = listOf("Naomi Scott", "Rosemarie DeWitt", "Lukas Gage"),
                directors = listOf("Parker Finn"),
                summary = "About to embark on a world tour, pop sensation Skye Riley begins experiencing increasingly terrifying and inexplicable events.",
                releaseDate = "2024-10-18"
            ),
            MediaItem(
                id = "halloween_the_substance",
                title = "The Substance",
                type = MediaType.MOVIE,
                posterUrl = "https://image.tmdb.org/t/p/w500/lqoMzCcZY5yg5y2i1b18m4y32Zp.jpg",
                backdropUrl = "https://image.tmdb.org/t/p/w1280/7h6TqPB3ES544Bm07pQ0c59lP4B.jpg",
                year = "2024",
                runtime = "141 min",
                imdbRating = 7.4,
                genres = listOf("Halloween", "Horror", "Sci-Fi", "Drama"),
                cast = listOf("Demi Moore", "Margaret Qualley", "Dennis Quaid"),
                directors = listOf("Coralie Fargeat"),
                summary = "A fading celebrity decides to use a black market drug, a cell-replicating substance that temporarily creates a younger, better version of herself.",
                releaseDate = "2024-09-20"
            ),
            MediaItem(
                id = "halloween_alien_romulus",
                title = "Alien: Romulus",
                type = MediaType.MOVIE,
                posterUrl = "https://image.tmdb.org/t/p/w500/b33nnKl1GSFbao8l3KiM694dpOO.jpg",
                backdropUrl = "https://image.tmdb.org/t/p/w1280/9SSEUrSqhljBMzRe4aBTh17r0A6.jpg",
                year = "2024",
                runtime = "119 min",
                imdbRating = 7.2,
                genres = listOf("Halloween", "Horror", "Sci-Fi"),
                cast = listOf("Cailee Spaeny", "David Jonsson", "Archie Renaux"),
                directors = listOf("Fede Álvarez"),
                summary = "While scavenging the deep ends of a derelict space station, a group of young space colonizers come face to face with the most terrifying life form in the universe.",
                releaseDate = "2024-08-16"
            ),
            MediaItem(
                id = "halloween_classic_2018",
                title = "Halloween",
                type = MediaType.MOVIE,
                posterUrl = "https://image.tmdb.org/t/p/w500/bSzL99y4b1tVd7i054v7Pq5a4kS.jpg",
                backdropUrl = "https://image.tmdb.org/t/p/w1280/t2b406o13cEw5d0Zl9R0wZ0w6eQ.jpg",
                year = "2018",
                runtime = "106 min",
                imdbRating = 6.6,
                genres = listOf("Halloween", "Horror", "Thriller"),
                cast = listOf("Jamie Lee Curtis", "Judy Greer", "Andi Matichak"),
                directors = listOf("David Gordon Green"),
                summary = "Laurie Strode comes to her final confrontation with Michael Myers, the masked figure who has haunted her since she narrowly escaped his killing spree four decades ago.",
                releaseDate = "2018-10-19"
            ),
            MediaItem(
                id = "halloween_fnaf",
                title = "Five Nights at Freddy's",
                type = MediaType.MOVIE,
                posterUrl = "https://image.tmdb.org/t/p/w500/A4j8S6moJS2zNtRR8oWF08gXR0L.jpg",
                backdropUrl = "https://image.tmdb.org/t/p/w1280/t5zCBSB5xMDKcDqe91qahCOUYVV.jpg",
                year = "2023",
                runtime = "110 min",
                imdbRating = 6.7,
                genres = listOf("Halloween", "Horror", "Mystery"),
                cast = listOf("Josh Hutcherson", "Piper Rubio", "Elizabeth Lail"),
                directors = listOf("Emma Tammi"),
                summary = "A troubled security guard begins working at Freddy Fazbear's Pizzeria while discovering that the animatronic mascots move on their own after midnight.",
                releaseDate = "2023-10-27"
            ),
            MediaItem(
                id = "halloween_conjuring",
                title = "The Conjuring",
                type = MediaType.MOVIE,
                posterUrl = "https://image.tmdb.org/t/p/w500/wVYREutTvI2tmxr6ujrHT704wGF.jpg",
                backdropUrl = "https://image.tmdb.org/t/p/w1280/5tNu2FqgQ1EwK9o9xZ5WqZ5w5eQ.jpg",
                year = "2013",
                runtime = "112 min",
                imdbRating = 7.5,
                genres = listOf("Halloween", "Horror", "Supernatural"),
                cast = listOf("Vera Farmiga", "Patrick Wilson", "Lili Taylor"),
                directors = listOf("James Wan"),
                summary = "Paranormal investigators Ed and Lorraine Warren work to help a family terrorized by a dark demonic presence in their secluded farmhouse.",
                releaseDate = "2013-07-19"
            ),
            MediaItem(
                id = "halloween_scream_6",
                title = "Scream VI",
                type = MediaType.MOVIE,
                posterUrl = "https://image.tmdb.org/t/p/w500/wDWwtvkKuDaGpnE50V1V2nC9j8s.jpg",
                backdropUrl = "https://image.tmdb.org/t/p/w1280/4568Yl67iV8a1w0k9e8qL4k0p7l.jpg",
                year = "2023",
                runtime = "122 min",
                imdbRating = 6.8,
                genres = listOf("Halloween", "Horror", "Mystery"),
                cast = listOf("Melissa Barrera", "Jenna Ortega", "Courteney Cox"),
                directors = listOf("Matt Bettinelli-Olpin", "Tyler Gillett"),
                summary = "The four survivors of the Ghostface killings leave Woodsboro behind and start a fresh chapter in New York City, only to find a new killer on the loose.",
                releaseDate = "2023-03-10"
            ),
            MediaItem(
                id = "halloween_it",
                title = "It",
                type = MediaType.MOVIE,
                posterUrl = "https://image.tmdb.org/t/p/w500/9E2y5Q7WlCVNEhP5GiVTjhEhx1o.jpg",
                backdropUrl = "https://image.tmdb.org/t/p/w1280/tcheoA2nPATCm2vvXea2550dHdH.jpg",
                year = "2017",
                runtime = "135 min",
                imdbRating = 7.3,
                genres = listOf("Halloween", "Horror"),
                cast = listOf("Bill Skarsgård", "Jaeden Martell", "Finn Wolfhard"),
                directors = listOf("Andy Muschietti"),
                summary = "In the town of Derry, Maine, seven young outcasts are about to face their worst nightmare: an ancient, shape-shifting evil that emerges from the sewer every 27 years.",
                releaseDate = "2017-09-08"
            )
        )
    }
}
