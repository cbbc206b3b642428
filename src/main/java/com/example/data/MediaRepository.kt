package com.example.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.model.CalendarEvent
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.StudioItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The context is optional; without it the repository still serves its flows but persists nothing.
 */
class MediaRepository(private val context: android.content.Context? = null) {
    
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the other loads in this
     * scope.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A null context or a failing lookup leaves prefs null, so every read below returns its empty
     * default and writes do nothing.
     */
    private val prefs = try {
        context?.getSharedPreferences("streamhub_prefs", Context.MODE_PRIVATE)
    } catch (e: Throwable) {
        null
    }

    private val _mediaList = MutableStateFlow<List<MediaItem>>(emptyList())
    val mediaList: StateFlow<List<MediaItem>> = _mediaList.asStateFlow()

    private val _top10TodayList = MutableStateFlow<List<MediaItem>>(emptyList())
    val top10TodayList: StateFlow<List<MediaItem>> = _top10TodayList.asStateFlow()

    private val _halloweenList = MutableStateFlow<List<MediaItem>>(emptyList())
    val halloweenList: StateFlow<List<MediaItem>> = _halloweenList.asStateFlow()

    private val _trendingWeekList = MutableStateFlow<List<MediaItem>>(emptyList())
    val trendingWeekList: StateFlow<List<MediaItem>> = _trendingWeekList.asStateFlow()

    private val _discoverList = MutableStateFlow<List<MediaItem>>(emptyList())
    val discoverList: StateFlow<List<MediaItem>> = _discoverList.asStateFlow()

    private val _searchResults = MutableStateFlow<List<MediaItem>>(emptyList())
    val searchResults: StateFlow<List<MediaItem>> = _searchResults.asStateFlow()

    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()

    private val _isDiscoverLoading = MutableStateFlow(false)
    val isDiscoverLoading: StateFlow<Boolean> = _isDiscoverLoading.asStateFlow()

    private val _calendarEvents = MutableStateFlow<List<CalendarEvent>>(emptyList())
    val calendarEvents: StateFlow<List<CalendarEvent>> = _calendarEvents.asStateFlow()

    private val _studioMediaList = MutableStateFlow<List<MediaItem>>(emptyList())
    val studioMediaList: StateFlow<List<MediaItem>> = _studioMediaList.asStateFlow()

    private val _isStudioLoading = MutableStateFlow(false)
    val isStudioLoading: StateFlow<Boolean> = _isStudioLoading.asStateFlow()

    private val _currentStudio = MutableStateFlow<StudioItem?>(null)
    val currentStudio: StateFlow<StudioItem?> = _currentStudio.asStateFlow()

    private var currentStudioPage = 1
    private var currentStudioTypeFilter: MediaType? = null

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    init {
        // Set before the fetches start so this list is never empty while they run.
        _halloweenList.value = getFallbackHalloweenMovies()
        fetchInitialTmdbContent()
        fetchDiscoverPage(1, null, "All", "Popular", append = false)
    }

    private fun getSavedLibraryIds(): Set<String> {
        return try {
            prefs?.getStringSet("saved_library_ids", emptySet()) ?: emptySet()
        } catch (e: Throwable) {
            emptySet()
        }
    }

    private fun getWatchedIds(): Set<String> {
        return try {
            prefs?.getStringSet("watched_ids", emptySet()) ?: emptySet()
        } catch (e: Throwable) {
            emptySet()
        }
    }

    private fun getContinueWatchingMap(): Map<String, Float> {
        val map = mutableMapOf<String, Float>()
        try {
            // Without preferences there is no stored progress; an exception mid-loop keeps the
            // entries already read.
            val prefMap = prefs?.all ?: return emptyMap()
            for ((key, value) in prefMap) {
                // Keys are "cw_progress_" plus the item id, so removing the prefix yields the id.
                if (key.startsWith("cw_progress_")) {
                    val id = key.removePrefix("cw_progress_")
                    // Progress may be stored as any number type or as a string
                    val progress = when (value) {
                        is Float -> value
                        is Double -> value.toFloat()
                        is Number -> value.toFloat()
                        is String -> value.toFloatOrNull()
                        else -> null
                    }
                    // Zero, negative and NaN progress are dropped, so an entry counts only once
                    // playback has started; the rest are clamped, e.g. 1.7 becomes 1.0 and 0.001
                    // becomes 0.01.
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

    private fun getCachedLogo(id: String): String? {
        return try {
            prefs?.getString("logo_url_$id", null)
        } catch (e: Throwable) {
            null
        }
    }

    private fun saveCachedLogo(id: String, logoUrl: String) {
        try {
            // apply() writes in the background; a failure here is only logged, never thrown to the
            // caller.
            prefs?.edit()?.putString("logo_url_$id", logoUrl)?.apply()
        } catch (t: Throwable) {
            Log.e("MediaRepository", "Failed to cache logo", t)
        }
    }

}
