/*
 * Holds the app's screen state and turns user actions into repository calls, cloud sync and player
 * updates. Most state sits in private MutableStateFlows that are exposed as read-only StateFlows.
 * Other lists come straight from MediaRepository, or are derived from its media list with map or
 * combine and stateIn. Playback runs through playStream: it saves progress, publishes a
 * placeholder ActivePlayback at once, and lets playStreamBody fill in scraped streams later;
 * seeking and closing write progress back to the repository and the selected media. Downloads are
 * queued in downloadedItems, and startDownloadWork then scrapes a URL, hands it to DownloadManager
 * and polls it. The Firebase sign-in state decides whether watchlist and continue-watching changes
 * are also written through UserRepository.
 */
package com.example.ui

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.widget.Toast
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.BuildConfig
import com.example.auth.AuthManager
import com.example.data.GlobalMediaFallbacks
import com.example.data.MediaRepository
import com.example.data.model.SyncedContinueWatchingItem
import com.example.data.model.SyncedWatchlistItem
import com.example.data.model.UserProfile
import com.example.data.repository.UserRepository
import com.example.data.scraper.MovieBoxScraper
import com.example.model.CalendarEvent
import com.example.model.Episode
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.StreamSource
import com.google.firebase.auth.FirebaseUser
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.io.nameWithoutExtension

/**
 * As an AndroidViewModel it gets its context from getApplication(), which is used for Toasts and
 * the DownloadManager. Every coroutine here runs in viewModelScope, so all of them are cancelled
 * together with the view model.
 */
class StreamHubViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Both repositories are built from the application context, not from an Activity context.
     */
    internal val repository = MediaRepository(application.applicationContext)
    internal val userRepository = UserRepository(application.applicationContext)

    // Firebase User authentication state
    val currentUser: StateFlow<FirebaseUser?> = AuthManager.authStateFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, AuthManager.getCurrentUser())

    /**
     * Internal rather than private, so code elsewhere in the module can write the profile; signOut
     * resets it to null.
     */
    internal val _userProfile = MutableStateFlow<UserProfile?>(null)
    val userProfile: StateFlow<UserProfile?> = _userProfile.asStateFlow()

    /**
     * True only while AuthManager.signInWithGoogle is suspended.
     */
    private val _isAuthLoading = MutableStateFlow(false)
    val isAuthLoading: StateFlow<Boolean> = _isAuthLoading.asStateFlow()

    private val _isAccountModalOpen = MutableStateFlow(false)
    val isAccountModalOpen: StateFlow<Boolean> = _isAccountModalOpen.asStateFlow()

    fun setAccountModalOpen(open: Boolean) {
        _isAccountModalOpen.value = open
    }

    /**
     * The loading flag is cleared before the result is inspected, so the spinner stops even when a
     * toast follows. A GetCredentialCancellationException shows no toast; any other failure shows
     * its message.
     */
    fun signInWithGoogle(context: Context) {
        viewModelScope.launch {
            _isAuthLoading.value = true
            val result = AuthManager.signInWithGoogle(context)
            _isAuthLoading.value = false
            // A user without a display name is greeted as "Member".
            result.onSuccess { user ->
                Toast.makeText(getApplication(), "Welcome, ${user.displayName ?: "Member"}!", Toast.LENGTH_SHORT).show()
            }.onFailure { error ->
                if (error !is GetCredentialCancellationException) {
                    Toast.makeText(getApplication(), "Sign in cancelled or failed: ${error.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * The profile is cleared at once.
     */
    fun signOut() {
        AuthManager.signOut()
        _userProfile.value = null
        Toast.makeText(getApplication(), "Signed out successfully", Toast.LENGTH_SHORT).show()
    }

    /**
     * Page counter for the shorts feed. It starts at 1 and is only ever increased, so the first
     * loadMoreShorts call asks for page 2.
     */
    private var shortsCurrentPage: Int = 1

    fun loadMoreShorts() {
        shortsCurrentPage++
        repository.fetchMoreTrendingShorts(shortsCurrentPage)
    }

    /**
     * Items whose id lacks the "tmdb_" prefix, or that already have a logo, are skipped.
     */
    fun ensureLogoLoaded(media: MediaItem) {
        if (media.logoUrl == null && media.id.startsWith("tmdb_")) {
            viewModelScope.launch {
                // Only the loading side effect is needed here
                repository.loadFullMediaDetails(media) { }
            }
        }
    }

    /**
     * Resolves one trailer URL per media id into _shortsTrailerCache. The early return sees only
     * entries already written, so two calls for the same id made before either finishes will both
     * fetch, and the later write wins.
     */
    fun resolveTrailerForMedia(media: MediaItem) {
        if (_shortsTrailerCache.value.containsKey(media.id)) return
        viewModelScope.launch {
            val trailerUrl = if (media.id.startsWith("tmdb_")) {
                // isTv looks for "tv" anywhere in the id. The numeric TMDB id comes from the third
                // underscore-separated part: "tmdb_movie_550" splits into [tmdb, movie, 550] and
                // gives 550. A missing or non-numeric part gives null, and then no API call is
                // made.
                val isTv = media.id.contains("tv")
                val tmdbId = media.id.split("_").getOrNull(2)?.toIntOrNull()
                val fetched = if (tmdbId != null) {
                    if (isTv) {
                        com.example.data.api.TmdbApiClient.fetchTVTrailer(tmdbId, BuildConfig.TMDB_API_KEY)
                    } else {
                        com.example.data.api.TmdbApiClient.fetchTrailer(tmdbId, BuildConfig.TMDB_API_KEY)
                    }
                } else null
                // A key returned by the API is turned into a watch URL. A null key or a failed id
                // parse falls back to GlobalMediaFallbacks, which is also the only source for ids
                // without the "tmdb_" prefix.
                if (fetched != null) {
                    "https://www.youtube.com/watch?v=$fetched"
                } else {
                    com.example.data.GlobalMediaFallbacks.getTrailerUrl(media.id)
                }
            } else {
                com.example.data.GlobalMediaFallbacks.getTrailerUrl(media.id)
            }
            // update merges into the latest map atomically, so concurrent resolutions for
            // different ids keep each other's entries.
            _shortsTrailerCache.update { current ->
                current + (media.id to trailerUrl)
            }
        }
    }

    /**
     * Suspending variant. It waits for the details load when the logo is missing, then asks
     * MovieBoxScraper for a trailer by title and stripped id. It writes the result without
     * checking the cache first, so any existing entry for the id is replaced.
     */
    suspend fun resolveTrailerForMediaBody(media: MediaItem) {
        // Load full metadata details when the logo is missing
        if (media.logoUrl == null && media.id.startsWith("tmdb_")) {
            repository.loadFullMediaDetails(media) { }
        }

        // Stripping both prefixes turns "tmdb_tv_1399" into "1399", and an id with neither prefix
        // passes through unchanged. Whether the item is a series comes from media.type here, not
        // from the id text.
        val rawId = media.id.removePrefix("tmdb_movie_").removePrefix("tmdb_tv_")
        val isSeries = media.type == MediaType.SERIES
        val url = com.example.data.scraper.MovieBoxScraper.getTrailerForMedia(
            title = media.title,
            tmdbId = rawId,
            isTv = isSeries
        )
        _shortsTrailerCache.update { it + (media.id to url) }
    }

    // Studio Explorer States
    val studios: List<com.example.model.StudioItem> = com.example.model.StudioData.allStudios
    /**
     * The selected studio, its media and its loading flag are the repository's own flows. Only the
     * two filters below are owned by this class.
     */
    val selectedStudio: StateFlow<com.example.model.StudioItem?> = repository.currentStudio
    val studioMedia: StateFlow<List<MediaItem>> = repository.studioMediaList
    val isStudioLoading: StateFlow<Boolean> = repository.isStudioLoading

    private val _studioTypeFilter = MutableStateFlow<MediaType?>(null) // null means "All"
    val studioTypeFilter: StateFlow<MediaType?> = _studioTypeFilter.asStateFlow()

    /**
     * The category filter is only stored. Unlike the type filter, changing it triggers no refetch
     * anywhere in this class.
     */
    private val _studioCategoryFilter = MutableStateFlow(com.example.model.StudioCategory.ALL)
    val studioCategoryFilter: StateFlow<com.example.model.StudioCategory> = _studioCategoryFilter.asStateFlow()

    /**
     * Both branches reset the type filter to All and keep the category filter. Choosing a studio
     * fetches page 1 with no type and isPaginating = false, so the list is replaced rather than
     * extended.
     */
    fun selectStudio(studio: com.example.model.StudioItem?) {
        if (studio == null) {
            repository.clearStudioContent()
            _studioTypeFilter.value = null
        } else {
            _studioTypeFilter.value = null
            repository.fetchStudioContent(studio, null, page = 1, isPaginating = false)
        }
    }

    /**
     * The filter is stored even when no studio is selected. The refetch happens only while
     * selectedStudio holds a value, and it restarts from page 1 without paginating.
     */
    fun setStudioTypeFilter(type: MediaType?) {
        _studioTypeFilter.value = type
        selectedStudio.value?.let {
            repository.fetchStudioContent(it, type, page = 1, isPaginating = false)
        }
    }

    fun setStudioCategoryFilter(category: com.example.model.StudioCategory) {
        _studioCategoryFilter.value = category
    }

    /**
     * The paging position is kept in the repository, so this method only delegates.
     */
    fun loadMoreStudioMedia() {
        repository.loadMoreStudioContent()
    }

    // Navigation states
    private val _currentTab = MutableStateFlow(NavigationTab.BOARD)
    val currentTab: StateFlow<NavigationTab> = _currentTab.asStateFlow()

    // Selected media for details view
    private val _selectedMediaId = MutableStateFlow<String?>(null)
    val selectedMediaId: StateFlow<String?> = _selectedMediaId.asStateFlow()

    /**
     * The item shown in the detail view. Async callbacks compare _selectedMediaId with their own
     * id before writing here, so a late result for an earlier item is dropped.
     */
    private val _selectedMedia = MutableStateFlow<MediaItem?>(null)
    val selectedMedia: StateFlow<MediaItem?> = _selectedMedia.asStateFlow()

    private val _isDetailLoading = MutableStateFlow(false)
    val isDetailLoading: StateFlow<Boolean> = _isDetailLoading.asStateFlow()

    // Search / Tab interactions
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _isSearchActive = MutableStateFlow(false)
    val isSearchActive: StateFlow<Boolean> = _isSearchActive.asStateFlow()

    private val _isFilterModalOpen = MutableStateFlow(false)
    val isFilterModalOpen: StateFlow<Boolean> = _isFilterModalOpen.asStateFlow()

    /**
     * Filter and page move together: updateDiscoverFilter resets the page to 1, and
     * loadMoreDiscover raises it by one.
     */
    private val _discoverFilter = MutableStateFlow(DiscoverFilter())
    val discoverFilter: StateFlow<DiscoverFilter> = _discoverFilter.asStateFlow()

    private val _discoverPage = MutableStateFlow(1)
    val discoverPage: StateFlow<Int> = _discoverPage.asStateFlow()

    /**
     * A free string. libraryMedia recognises "Movies", "Series" and "Local Files"; any other
     * value, including the default "All", shows every library item.
     */
    private val _libraryFilter = MutableStateFlow("All")
    val libraryFilter: StateFlow<String> = _libraryFilter.asStateFlow()

    // Active Playback state
    private val _activePlayback = MutableStateFlow<ActivePlayback?>(null)
    /**
     * Null means no player is open. playStream and playTrailer replace the value and closePlayback
     * clears it. The methods that change a single field use copy on the current value, so they
     * leave it null once the player is closed.
     */
    val activePlayback: StateFlow<ActivePlayback?> = _activePlayback.asStateFlow()

    // Offline downloaded items list
    private val _downloadedItems = MutableStateFlow<List<DownloadedItem>>(emptyList())
    /**
     * Finished and in-progress downloads share this list and are told apart by id.
     * scanLocalFreekzFolder builds ids as "file_<name>", while startDownload uses the media id or
     * an episode id.
     */
    val downloadedItems: StateFlow<List<DownloadedItem>> = _downloadedItems.asStateFlow()

    private val _selectedCalendarDay = MutableStateFlow(16)
    val selectedCalendarDay: StateFlow<Int> = _selectedCalendarDay.asStateFlow()

    /**
     * Reset to 1 by openMediaDetail each time a detail view opens.
     */
    private val _selectedSeasonNumber = MutableStateFlow(1)
    val selectedSeasonNumber: StateFlow<Int> = _selectedSeasonNumber.asStateFlow()

    private val _episodeSearchQuery = MutableStateFlow("")
    val episodeSearchQuery: StateFlow<String> = _episodeSearchQuery.asStateFlow()

    // Repository observable states
    val allMedia: StateFlow<List<MediaItem>> = repository.mediaList
    val calendarEvents: StateFlow<List<CalendarEvent>> = repository.calendarEvents
    val searchResults: StateFlow<List<MediaItem>> = repository.searchResults
    val isSearching: StateFlow<Boolean> = repository.isSearching

    val discoverMedia: StateFlow<List<MediaItem>> = repository.discoverList
    val isDiscoverLoading: StateFlow<Boolean> = repository.isDiscoverLoading

    // Computed lists for specific rows
    val popularMovies: StateFlow<List<MediaItem>> = allMedia.map { list ->
        list.filter { it.type == MediaType.MOVIE && !it.isLocalFile }.sortedByDescending { it.imdbRating }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * These rows leave out local files. WhileSubscribed(5000) keeps each mapping alive for five
     * seconds after its last collector leaves, and each row starts as an empty list.
     */
    val popularSeries: StateFlow<List<MediaItem>> = allMedia.map { list ->
        list.filter { it.type == MediaType.SERIES && !it.isLocalFile }.sortedByDescending { it.imdbRating }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Keeps the repository's order and takes the first 12 non-local movies, unlike the
     * rating-sorted rows above.
     */
    val featuredMovies: StateFlow<List<MediaItem>> = allMedia.map { list ->
        list.filter { it.type == MediaType.MOVIE && !it.isLocalFile }.take(12)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val trendingWeekMedia: StateFlow<List<MediaItem>> = repository.trendingWeekList
    val top10TodayMedia: StateFlow<List<MediaItem>> = repository.top10TodayList
    val halloweenMedia: StateFlow<List<MediaItem>> = repository.halloweenList

    /**
     * Library items are those marked inLibrary plus every local file. So "Local Files" narrows the
     * list to files, while "Movies" and "Series" also include local files of that type.
     */
    val libraryMedia: StateFlow<List<MediaItem>> = combine(allMedia, _libraryFilter) { media, filter ->
        val libItems = media.filter { it.inLibrary || it.isLocalFile }
        when (filter) {
            "Movies" -> libItems.filter { it.type == MediaType.MOVIE }
            "Series" -> libItems.filter { it.type == MediaType.SERIES }
            "Local Files" -> libItems.filter { it.isLocalFile }
            else -> libItems
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Shorts feed state
    private val _shortsFilter = MutableStateFlow<MediaType?>(null) // null means "For You"
    val shortsFilter: StateFlow<MediaType?> = _shortsFilter.asStateFlow()

    /**
     * Liked short ids are held in memory in this view model only. toggleLikeShort adds or removes
     * one id at a time.
     */
    private val _likedShorts = MutableStateFlow<Set<String>>(emptySet())
    val likedShorts: StateFlow<Set<String>> = _likedShorts.asStateFlow()

    /**
     * Maps a media id to its trailer URL. Both resolve methods write here.
     */
    private val _shortsTrailerCache = MutableStateFlow<Map<String, String>>(emptyMap())
    val shortsTrailerCache: StateFlow<Map<String, String>> = _shortsTrailerCache.asStateFlow()

    /**
     * An item qualifies with its own trailerUrl or with a fallback trailer. The cap of 15 is
     * applied before the type filter, so choosing a type shows only the matches among those 15,
     * which may be none.
     */
    val shortsMedia: StateFlow<List<MediaItem>> = combine(
        allMedia,
        _shortsFilter
    ) { local, filter ->
        val baseList = local.filter { it.trailerUrl != null || GlobalMediaFallbacks.hasValidTrailer(it.id) }.take(15)
        if (filter == null) baseList
        else baseList.filter { it.type == filter }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Three pieces of work start with the view model: the auth collector, the shorts fetch, and a
     * scan of the download folder. The scan is called directly rather than launched, so it runs
     * while the view model is being constructed.
     */
    init {
        // Observe user authentication and listen/sync their cloud library and watchlist!
        viewModelScope.launch {
            // This collector lives as long as the view model. Signing out clears the profile.
            currentUser.collect(UserCollector(viewModelScope, this@StreamHubViewModel))
        }

        // Scan local download folder on boot
        scanLocalFreekzFolder()

        // Fetch trending movies for shorts feed
        viewModelScope.launch {
            // trendingWeekList is a StateFlow, so this collect never completes and the coroutine
            // lives as long as the view model. Each non-empty emission asks for a trailer for
            // every item, and ids already cached return early inside resolveTrailerForMedia.
            repository.fetchTrendingShorts()
            repository.trendingWeekList.collect { list ->
                if (list.isNotEmpty()) {
                    // Start concurrent trailer fetches
                    list.forEach { media ->
                        resolveTrailerForMedia(media)
                    }
                }
            }
        }
    }

    // --- Interaction Actions ---

    fun setShortsFilter(filter: MediaType?) {
        _shortsFilter.value = filter
    }

    /**
     * Flips membership atomically: a liked id is removed, and any other id is added.
     */
    fun toggleLikeShort(mediaId: String) {
        _likedShorts.update { liked ->
            if (liked.contains(mediaId)) liked - mediaId else liked + mediaId
        }
    }

    /**
     * Any tab change, even to the current tab, also leaves search: the query is emptied and the
     * repository results are cleared.
     */
    fun selectTab(tab: NavigationTab) {
        _currentTab.value = tab
        _isSearchActive.value = false
        _searchQuery.value = ""
        repository.clearSearch()
    }

    /**
     * Per-detail state is reset first, so every item opens on season 1 with no episode filter.
     */
    fun openMediaDetail(mediaId: String) {
        _selectedMediaId.value = mediaId
        _selectedSeasonNumber.value = 1
        _episodeSearchQuery.value = ""

        var item = repository.getMediaById(mediaId)

        // If the selected media is from TMDB and not in our catalogs, construct a loading placeholder immediately!
        if (item == null && mediaId.startsWith("tmdb_")) {
            // "tmdb_tv_1399" splits into [tmdb, tv, 1399]. The second part chooses series or
            // movie, and the third must parse as an Int; otherwise no placeholder is built and the
            // detail view receives null.
            val parts = mediaId.split("_")
            val isTv = parts.getOrNull(1) == "tv"
            val tmdbId = parts.getOrNull(2)?.toIntOrNull()
            if (tmdbId != null) {
                item = MediaItem(
                    id = mediaId,
                    title = "Loading...",
                    type = if (isTv) MediaType.SERIES else MediaType.MOVIE,
                    posterUrl = "",
                    backdropUrl = "",
                    year = "2026",
                    runtime = "",
                    imdbRating = 0.0,
                    genres = listOf(),
                    cast = listOf(),
                    directors = listOf(),
                    summary = "",
                    streams = listOf()
                )
            }
        }

        _selectedMedia.value = item

        // If it's a TMDB dynamic catalog object, sync background details
        if (item != null && mediaId.startsWith("tmdb_")) {
            // The loading flag is raised before the request. The callback writes only if this id
            // is still selected, so if B is opened while A loads, A's late result is dropped and
            // B's own load clears the flag.
            _isDetailLoading.value = true
            repository.loadFullMediaDetails(item) { fullMedia ->
                if (_selectedMediaId.value == mediaId) {
                    _selectedMedia.value = fullMedia
                    _isDetailLoading.value = false
                }
            }
        } else {
            // Catalog and custom items are shown as found, without a background load.
            _isDetailLoading.value = false
        }
    }

    /**
     * Clearing the id also makes any pending detail or season callback discard its result.
     */
    fun closeMediaDetail() {
        _selectedMediaId.value = null
        _selectedMedia.value = null
        _isDetailLoading.value = false
    }

    /**
     * A non-empty query switches search on, but only a non-blank one searches. "  " turns search
     * on and clears the results, while an empty query leaves the active flag as it was.
     */
    fun setSearchQuery(query: String) {
        _searchQuery.value = query
        if (query.isNotEmpty()) {
            _isSearchActive.value = true
        }
        if (query.isNotBlank()) {
            repository.searchTmdb(query)
        } else {
            repository.clearSearch()
        }
    }

    /**
     * Leaving search also empties the query and the results; entering it changes nothing else.
     */
    fun setSearchActive(active: Boolean) {
        _isSearchActive.value = active
        if (!active) {
            _searchQuery.value = ""
            repository.clearSearch()
        }
    }

    fun setFilterModalOpen(open: Boolean) {
        _isFilterModalOpen.value = open
    }

    /**
     * A null argument keeps the current value, so the type can only be unset with isAllType =
     * true. For example, updateDiscoverFilter(genre = "Drama") keeps the type and catalog. Every
     * call restarts at page 1 with isPaginating = false and sends the catalog to the repository as
     * the sort key.
     */
    fun updateDiscoverFilter(
        type: MediaType? = null,
        catalog: String? = null,
        genre: String? = null,
        isAllType: Boolean = false // flag to unset type
    ) {
        _discoverFilter.update { current ->
            current.copy(
                type = if (isAllType) null else type ?: current.type,
                catalog = catalog ?: current.catalog,
                genre = genre ?: current.genre
            )
        }
        _discoverPage.value = 1
        // Read after update, so the fetch uses the merged filter.
        val currentFilter = _discoverFilter.value
        repository.fetchDiscoverPage(
            page = 1,
            type = currentFilter.type,
            genre = currentFilter.genre,
            sort = currentFilter.catalog,
            isPaginating = false
        )
    }

    /**
     * Returns at once while isDiscoverLoading is true. Otherwise the page is raised before the
     * fetch, for example from 3 to 4, and the request is made with isPaginating = true.
     */
    fun loadMoreDiscover() {
        if (isDiscoverLoading.value) return
        val nextPage = _discoverPage.value + 1
        _discoverPage.value = nextPage
        val currentFilter = _discoverFilter.value
        repository.fetchDiscoverPage(
            page = nextPage,
            type = currentFilter.type,
            genre = currentFilter.genre,
            sort = currentFilter.catalog,
            isPaginating = true
        )
    }

    fun setLibraryFilter(filter: String) {
        _libraryFilter.value = filter
    }

    fun setSelectedCalendarDay(day: Int) {
        _selectedCalendarDay.value = day
    }

    /**
     * The season number is stored even when nothing is selected. Episodes are fetched only for a
     * season that exists and has none yet; a season that is already filled, or a number not in the
     * list, causes no request.
     */
    fun setSelectedSeason(seasonNum: Int) {
        _selectedSeasonNumber.value = seasonNum
        val mediaId = _selectedMediaId.value ?: return
        val targetMedia = _selectedMedia.value ?: return
        val season = targetMedia.seasons.find { it.seasonNumber == seasonNum }
        if (season != null && season.episodes.isEmpty()) {
            // The callback checks that the same media is still selected before writing, just as
            // openMediaDetail does.
            repository.loadSeasonEpisodes(mediaId, seasonNum) { episodes ->
                if (_selectedMediaId.value == mediaId) {
                    // The latest selected media is copied, so changes made while loading stay.
                    val latest = _selectedMedia.value ?: targetMedia
                    // Only the matching season object is replaced; the other seasons are kept as
                    // they are.
                    val newSeasons = latest.seasons.map {
                        if (it.seasonNumber == seasonNum) it.copy(episodes = episodes) else it
                    }
                    _selectedMedia.value = latest.copy(seasons = newSeasons)
                }
            }
        }
    }

    fun setEpisodeSearchQuery(query: String) {
        _episodeSearchQuery.value = query
    }

    // --- Library & Progress Actions ---

    fun toggleLibrary(mediaId: String) {
        // The item is looked up in the catalog first and then in the trending-week list. If
        // neither has it, the toast reads "Item", the change counts as an add, and no cloud sync
        // is made.
        val target = repository.getMediaById(mediaId) ?: repository.trendingWeekList.value.find { it.id == mediaId }
        val oldInLibrary = target?.inLibrary ?: false
        // The repository and the detail mirror are flipped separately. The mirror negates its own
        // inLibrary value rather than reading the repository's.
        repository.toggleLibrary(mediaId)
        
        _selectedMedia.update { current ->
            if (current != null && current.id == mediaId) {
                current.copy(inLibrary = !current.inLibrary)
            } else current
        }
        
        // The toast text and the cloud direction come from the state read before the toggle, so an
        // item that was not in the library is reported as added.
        val added = !oldInLibrary
        val title = target?.title ?: "Item"
        val toastMsg = if (added) "Added to Watchlist: $title" else "Removed from Watchlist: $title"
        Toast.makeText(getApplication(), toastMsg, Toast.LENGTH_SHORT).show()

        // Sync watchlist to Firestore Cloud
        val user = currentUser.value
        if (user != null && target != null) {
            viewModelScope.launch {
                toggleLibraryCloudSync(added, user, target)
            }
        }
    }

    /**
     * An add stores a SyncedWatchlistItem with the MediaType as its enum name; a remove works by
     * media id. Errors are logged and swallowed, so the local toggle stays even when the cloud
     * write fails.
     */
    suspend fun toggleLibraryCloudSync(
        willBeAdded: Boolean,
        user: FirebaseUser,
        item: MediaItem
    ) {
        try {
            val uid = user.uid
            if (willBeAdded) {
                val synced = SyncedWatchlistItem(
                    mediaId = item.id,
                    title = item.title,
                    posterUrl = item.posterUrl,
                    backdropUrl = item.backdropUrl,
                    type = item.type.name,
                    year = item.year,
                    rating = item.imdbRating
                )
                userRepository.addToWatchlist(uid, synced)
            } else {
                userRepository.removeFromWatchlist(uid, item.id)
            }
        } catch (e: Exception) {
            Log.e("StreamHubViewModel", "Watchlist cloud sync error", e)
        }
    }

    /**
     * As in toggleLibrary, the detail mirror flips its own flag. Watched state is not synced to
     * the cloud here.
     */
    fun toggleWatched(mediaId: String) {
        repository.toggleWatched(mediaId)
        _selectedMedia.update { current ->
            if (current != null && current.id == mediaId) {
                current.copy(isWatched = !current.isWatched)
            } else current
        }
    }

    /**
     * Mirrors the repository toggle inside the selected media by copying only the matching season
     * and episode. Other media, seasons and episodes are left untouched.
     */
    fun toggleEpisodeWatched(mediaId: String, seasonNum: Int, episodeNum: Int) {
        repository.toggleEpisodeWatched(mediaId, seasonNum, episodeNum)
        _selectedMedia.update { current ->
            if (current != null && current.id == mediaId) {
                val newSeasons = current.seasons.map { season ->
                    if (season.seasonNumber == seasonNum) {
                        val newEpisodes = season.episodes.map { ep ->
                            if (ep.episodeNumber == episodeNum) {
                                ep.copy(isWatched = !ep.isWatched)
                            } else ep
                        }
                        season.copy(episodes = newEpisodes)
                    } else season
                }
                current.copy(seasons = newSeasons)
            } else current
        }
    }

    fun toggleCalendarReminder(eventId: String) {
        repository.toggleCalendarReminder(eventId)
    }

    // --- Playback Actions ---

    fun resumePlayback(media: MediaItem) {
        // Any item with a saved season is treated as TV, even if its type is MOVIE. A missing
        // season or episode defaults to 1. An episode not found in the loaded seasons is built
        // with id "<mediaId>_s<season>_e<episode>" from the media's own year, runtime, summary and
        // backdrop.
        val isTV = media.type == MediaType.SERIES || media.continueWatchingSeason != null
        var targetEp: Episode? = null

        if (isTV) {
            val sNum = media.continueWatchingSeason ?: 1
            val eNum = media.continueWatchingEpisode ?: 1
            val epTitle = media.continueWatchingEpisodeTitle ?: "Episode $eNum"
            val epSeason = media.seasons.find { it.seasonNumber == sNum }
            targetEp = epSeason?.episodes?.find { it.episodeNumber == eNum } ?: Episode(
                id = "${media.id}_s${sNum}_e${eNum}",
                seasonNumber = sNum,
                episodeNumber = eNum,
                title = epTitle,
                airDate = media.year,
                runtime = media.runtime,
                overview = media.summary,
                thumbnailUrl = media.backdropUrl
            )
        }

        // Without a saved duration, 3000 s is assumed for an episode and 8700 s for a film.
        // Without a saved position, progress times duration is used: progress 0.4 on an episode
        // gives 0.4 × 3000 = 1200 s, and progress 0 or null starts at 0 s.
        val currentDuration = media.continueWatchingDurationSeconds ?: (if (targetEp != null) 3000L else 8700L)
        val currentPos = media.continueWatchingPositionSeconds ?: (media.continueWatchingProgress?.takeIf { it > 0 }?.times(currentDuration)?.toLong() ?: 0L)

        // The start position is always passed in, so playStream uses it as given instead of
        // recomputing it.
        playStream(media = media, episode = targetEp, startPositionSeconds = currentPos)
    }

    /**
     * Publishes the player state and saves progress before any network work, then scrapes in the
     * background.
     */
    fun playStream(media: MediaItem, stream: StreamSource? = null, episode: Episode? = null, startPositionSeconds: Long? = null) {
        val subtitle = if (episode != null) {
            "Season ${episode.seasonNumber} Episode ${episode.episodeNumber}: ${episode.title}"
        } else {
            media.year
        }

        // Simulate progress based on series/movie
        val isSameContent = episode == null && media.continueWatchingEpisode == null || 
                            (episode != null && episode.seasonNumber == media.continueWatchingSeason && episode.episodeNumber == media.continueWatchingEpisode)

        // Because && binds tighter than ||, isSameContent holds for a film play when no episode is
        // saved, or for an episode matching the saved season and episode. Only then are the saved
        // duration and position reused. Any other episode starts at 0 s with the 3000 s default,
        // unless a start position is passed.
        val durSec = if (isSameContent) media.continueWatchingDurationSeconds ?: (if (episode != null) 3000L else 8700L) else (if (episode != null) 3000L else 8700L)
        val startSec = startPositionSeconds ?: if (isSameContent) {
            media.continueWatchingPositionSeconds ?: (media.continueWatchingProgress?.takeIf { it > 0 }?.times(durSec)?.toLong() ?: 0L)
        } else {
            0L
        }
        
        // The saved progress is written back unchanged, or 0.05 for different content, so the
        // repository records the item as soon as play is pressed.
        val initialProgBase = if (isSameContent) media.continueWatchingProgress ?: 0.05f else 0.05f // 5% placeholder
        // The passed episode's numbers take priority. A film play falls back to the saved season,
        // episode and title.
        val progSeason = episode?.seasonNumber ?: media.continueWatchingSeason
        val progEpisode = episode?.episodeNumber ?: media.continueWatchingEpisode
        val progEpisodeTitle = episode?.title ?: media.continueWatchingEpisodeTitle

        // Persist local state
        repository.updateProgress(media.id, initialProgBase, progSeason, progEpisode, startSec, durSec, progEpisodeTitle)

        // The detail mirror changes only when the played item is the selected one. A null season,
        // episode or title keeps the mirror's existing value.
        _selectedMedia.update { current ->
            if (current != null && current.id == media.id) {
                current.copy(
                    continueWatchingProgress = initialProgBase,
                    continueWatchingSeason = progSeason ?: current.continueWatchingSeason,
                    continueWatchingEpisode = progEpisode ?: current.continueWatchingEpisode,
                    continueWatchingPositionSeconds = startSec,
                    continueWatchingDurationSeconds = durSec,
                    continueWatchingEpisodeTitle = progEpisodeTitle ?: current.continueWatchingEpisodeTitle
                )
            } else current
        }

        // Persist progress watch history to Firestore Cloud
        val user = currentUser.value
        // Fire-and-forget; a failure is only logged, and playback goes on regardless.
        if (user != null) {
            viewModelScope.launch {
                try {
                    val item = SyncedContinueWatchingItem(
                        mediaId = media.id,
                        title = media.title,
                        posterUrl = media.posterUrl,
                        backdropUrl = media.backdropUrl,
                        type = media.type.name,
                        progress = initialProgBase.toDouble(),
                        seasonNumber = progSeason,
                        episodeNumber = progEpisode,
                        episodeTitle = progEpisodeTitle
                    )
                    userRepository.saveContinueWatching(user.uid, item)
                } catch (e: Exception) {
                    Log.e("StreamHubViewModel", "Continue watching cloud sync error", e)
                }
            }
        }

        // Quality & Scraper Resolution inside scope
        val resolvedUrl = stream?.streamUrl?.takeIf { it.isNotBlank() } ?: ""
        // The episode's whole season is captured for playNextEpisode. A film, or a season that is
        // not loaded, gives an empty list.
        val initialAllEpisodes = if (episode != null) {
            media.seasons.find { it.seasonNumber == episode.seasonNumber }?.episodes ?: emptyList()
        } else emptyList()

        // Placeholder dub and subtitle lists, shown until scraping replaces them. The dub's empty
        // subjectId makes switchAudioDubCore fall back to the media id.
        val initialDubs = listOf(DubOption("dub_en", "English [Original]", "English", ""))
        val initialSubtitles = listOf(SubtitleOption("sub_off", "Off", ""))

        // `isScraping` is true whenever no stream URL was passed in.
        _activePlayback.value = ActivePlayback(
            title = media.title,
            subtitle = subtitle,
            videoUrl = resolvedUrl,
            mediaId = media.id,
            currentPositionSeconds = startSec,
            durationSeconds = durSec,
            currentQuality = "1080p FHD",
            availableQualities = emptyList(),
            selectedAudioTrack = "English [Original]",
            availableDubs = initialDubs,
            selectedSubtitle = "Off",
            availableSubtitles = initialSubtitles,
            isScraping = resolvedUrl.isBlank(),
            currentEpisode = episode,
            allEpisodes = initialAllEpisodes,
            mediaItem = media
        )

        // Launch coroutine to resolve qualities in the background
        val tmdbIdRaw = media.id.removePrefix("tmdb_movie_").removePrefix("tmdb_tv_")
        // A local file given with its path plays as it is; the stream site is not asked for it.
        if (!media.isLocalFile || resolvedUrl.isBlank()) viewModelScope.launch {
            // Non-local items are scraped even when a stream URL was passed in, and a scraped
            // stream then replaces that URL.
            playStreamBody(media, episode, tmdbIdRaw, initialDubs, resolvedUrl)
        }
    }

    /**
     * Scrapes streams, subtitles and dubs and merges them into the current ActivePlayback. Every
     * write uses copy on the current value, so a player closed in the meantime stays closed. A
     * film is requested as season 1, episode 1.
     */
    suspend fun playStreamBody(
        media: MediaItem,
        episode: Episode?,
        rawTmdbId: String,
        defaultDubs: List<DubOption>,
        providedUrl: String
    ) {
        try {
            val isTv = media.type == MediaType.SERIES
            val s = episode?.seasonNumber ?: 1
            val e = episode?.episodeNumber ?: 1

            // A blank year falls back to the first four characters of releaseDate.
            val releaseYear = media.year.ifBlank { media.releaseDate.take(4) }
            val scrapeResult = com.example.data.scraper.MovieBoxScraper.scrapeMedia(
                title = media.title,
                tmdbId = rawTmdbId,
                isTv = isTv,
                season = s,
                episode = e,
                year = releaseYear
            )

            // Fetch additional VDRK subtitles
            val vdrkSubs = com.example.util.SubtitleParser.fetchVdrkSubtitles(rawTmdbId, isTv, s, e)

            // Combine subtitles by url or language description
            val combinedSubTracks = (vdrkSubs + scrapeResult.subtitles).distinctBy { it.url.ifBlank { it.languageName } }
            // Tracks are deduplicated by URL, or by language name when the URL is blank. The VDRK
            // list comes first, so it wins whenever both sources share a key.
            val scrapedSubs = combinedSubTracks.map { sub ->
                SubtitleOption(id = sub.id, language = sub.languageName, url = sub.url)
            }

            // Prepend an "Off" option and add English as default preferred option
            val subOptions = listOf(SubtitleOption("sub_off", "Off", "")) + scrapedSubs
            // "Off" sits at index 0 and never contains "English". So the default is the first
            // English track, then the first scraped track, then "Off".
            val defaultEngSub = subOptions.firstOrNull { it.language.contains("English", ignoreCase = true) }
            val selectedSubLanguage = defaultEngSub?.language ?: (subOptions.getOrNull(1)?.language ?: "Off")

            // Scraped dubs replace the placeholder only when at least one was found.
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
                // The first English stream, or else the first stream of any language. It becomes
                // the starting video URL, quality and headers.
                val engStream = scrapeResult.streams.firstOrNull { it.language.contains("English", ignoreCase = true) } ?: scrapeResult.streams.first()
            
                // Keep English streams, or all streams when the chosen stream has no language
                val allFilteredStreams = scrapeResult.streams
                    .filter { it.language.contains("English", ignoreCase = true) || engStream.language.isNullOrBlank() }
                    .ifEmpty { scrapeResult.streams }
            
                // Deduplicate by resolution, keeping the first stream of each
                val qualities = allFilteredStreams.distinctBy { it.resolution }.map { stream ->
                    val resLabel = when {
                        // Resolution 1080 with format "MP4" gives "1080p FHD (MP4)". 1440 has no
                        // named case and gives "1440p (MP4)", and anything from 2160 up is
                        // labelled 4K.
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
            
                // The selected audio track is the first dub whose language or name mentions
                // English; otherwise it is the fixed "English [Original]" label.
                val defaultLang = dubsList.firstOrNull { it.language.contains("English", ignoreCase = true) || it.name.contains("English", ignoreCase = true) }
                val selectedDubBaseName = defaultLang?.name ?: "English [Original]"

                // This label has no format suffix and fewer named tiers than the list above, so a
                // 480 stream reads "480p" here, not "480p SD".
                val activeQualityLabel = when {
                    engStream.resolution >= 2160 -> "4K UHD"
                    engStream.resolution == 1080 -> "1080p FHD"
                    engStream.resolution == 720 -> "720p HD"
                    else -> "${engStream.resolution}p"
                }

                // The chosen stream's headers are stored next to its URL.
                _activePlayback.update { current ->
                    current?.copy(
                        videoUrl = engStream.url,
                        currentQuality = activeQualityLabel,
                        availableQualities = qualities,
                        selectedAudioTrack = selectedDubBaseName,
                        availableDubs = dubsList,
                        selectedSubtitle = selectedSubLanguage,
                        availableSubtitles = subOptions,
                        isScraping = false,
                        headers = engStream.headers
                    )
                }
                Log.d("StreamHubViewModel", "Applied scraped MovieBox MP4 stream: ${engStream.url}")
            } else {
                // Fall back to the provided URL
                _activePlayback.update { current ->
                    current?.copy(
                        videoUrl = providedUrl,
                        availableSubtitles = subOptions,
                        selectedSubtitle = selectedSubLanguage,
                        isScraping = false
                    )
                }
            }
        } catch (e: Exception) {
            // Any failure, including one in the subtitle fetch, discards everything scraped. Only
            // the provided URL is kept, and isScraping is cleared.
            Log.w("StreamHubViewModel", "Scraping failed: ${e.message}")
            _activePlayback.update { current ->
                current?.copy(
                    videoUrl = providedUrl,
                    isScraping = false
                )
            }
        }
    }

    /**
     * Only the URL and label change; position, dub, subtitles and headers are kept. The label
     * tiers match playStreamBody: 720 gives "720p HD" and 480 gives "480p".
     */
    fun switchQuality(quality: StreamQualityOption) {
        val labelStr = if (quality.resolution >= 2160) "4K UHD" else if (quality.resolution == 1080) "1080p FHD" else if (quality.resolution == 720) "720p HD" else "${quality.resolution}p"
        _activePlayback.update { current ->
            current?.copy(videoUrl = quality.url, currentQuality = labelStr)
        }
    }

    /**
     * A snapshot of the playback is taken before launching. Without a player, or without a
     * mediaItem as during a trailer, the call does nothing.
     */
    fun switchAudioDub(dub: DubOption) {
        val current = _activePlayback.value ?: return
        val media = current.mediaItem ?: return
        val ep = current.currentEpisode

        // The dub is marked loading before the async lookup.
        _activePlayback.update { if (it != null) it.copy(selectedAudioTrack = dub.name, isScraping = true) else null }

        viewModelScope.launch {
            switchAudioDubCore(dub, current, ep, media)
        }
    }

    /**
     * Re-scrapes, passing the dub's language (or its name when the language is blank) as an extra
     * argument, and applies the stream that matches. An empty result or an error only clears
     * isScraping.
     */
    suspend fun switchAudioDubCore(
        dub: DubOption, 
        current: ActivePlayback, 
        episode: Episode?, 
        media: MediaItem
    ) {
        try {
            // The dub's own subjectId is used when present. The placeholder dub has none, so the
            // stripped media id is sent instead.
            val subjectId = dub.subjectId.ifBlank { media.id.removePrefix("tmdb_movie_").removePrefix("tmdb_tv_") }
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
                // A stream matches when its language contains the dub's language or name. A blank
                // dub language matches every stream, so the first stream is taken.
                val bestStream = result.streams.find { 
                    it.language.contains(dub.language, ignoreCase = true) || it.language.contains(dub.name, ignoreCase = true) 
                } ?: result.streams.first()

                // Map streams matching the selected dub for quality selections
                val matchingStreams = result.streams.filter { 
                    it.language.contains(dub.language, ignoreCase = true) || it.language.contains(dub.name, ignoreCase = true) 
                }.ifEmpty { result.streams }

                // Unlike playStreamBody, deduplication happens after labelling, and it keeps the
                // first option per resolution among the matching streams.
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
                    it?.copy(
                        videoUrl = bestStream.url,
                        currentQuality = when {
                            bestStream.resolution >= 2160 -> "4K UHD"
                            bestStream.resolution == 1080 -> "1080p FHD"
                            bestStream.resolution == 720 -> "720p HD"
                            else -> "${bestStream.resolution}p"
                        },
                        availableQualities = qualities,
                        selectedAudioTrack = dub.name,
                        isScraping = false,
                        headers = bestStream.headers
                    )
                }
            } else {
                // Dub not available
                _activePlayback.update {
                    // Clearing the scraping flag ends the loading state and keeps the current
                    // stream.
                    it?.copy(isScraping = false)
                }
            }
        } catch (e: Exception) {
            _activePlayback.update {
                it?.copy(isScraping = false)
            }
        }
    }

    /**
     * Moves to the episode numbered one higher within the captured season list. At the last
     * episode, or without an episode or mediaItem, nothing happens. The next episode gets a fresh
     * start position unless it matches the saved episode.
     */
    fun playNextEpisode() {
        val playback = _activePlayback.value ?: return
        val parentMedia = playback.mediaItem ?: return
        val currentEp = playback.currentEpisode ?: return

        val nextEp = playback.allEpisodes.find { it.episodeNumber == currentEp.episodeNumber + 1 }
        if (nextEp != null) {
            playStream(parentMedia, episode = nextEp)
        }
    }

    /**
     * Replaces any current playback with the trailer URL. No scraping is started, and no progress
     * is saved when the trailer starts.
     */
    fun playTrailer(media: MediaItem) {
        // No `mediaItem`: seeking and closing a trailer write no resume progress for `media.id`.
        _activePlayback.value = ActivePlayback(
            title = media.title,
            subtitle = "Official Trailer (4K)",
            videoUrl = media.trailerUrl,
            mediaId = media.id,
            durationSeconds = 150L, // 2:30 trailer
            currentQuality = "4K 60fps"
        )
    }

    /**
     * Toggles isPlaying on the current value and does nothing when no player is open.
     */
    fun pauseOrResumePlayback() {
        _activePlayback.update { current ->
            current?.copy(isPlaying = !current.isPlaying)
        }
    }

    /**
     * The target is clamped into 0..duration. Seeking to 5000 s in a 3000 s episode stores 3000 s
     * and progress 1.0, and a duration of 0 clamps to 0 s and records 0.05.
     */
    fun seekPlayback(seconds: Long) {
        _activePlayback.update { current ->
            if (current != null) {
                val clamped = seconds.coerceIn(0L, current.durationSeconds)
                // Also update repository dynamically mid-watch!
                val newProgPercent = if (current.durationSeconds > 0) (clamped.toFloat() / current.durationSeconds) else 0.05f
                val sNum = current.currentEpisode?.seasonNumber
                val eNum = current.currentEpisode?.episodeNumber
                val epTitle = current.currentEpisode?.title
                // Progress is saved only for real content; for a trailer only the position moves.
                if (current.mediaItem != null) repository.updateProgress(current.mediaId, newProgPercent, sNum, eNum, clamped, current.durationSeconds, epTitle)
                _selectedMedia.update { sm ->
                    if (sm != null && sm.id == current.mediaId && current.mediaItem != null) {
                        sm.copy(
                            continueWatchingProgress = newProgPercent,
                            continueWatchingSeason = sNum ?: sm.continueWatchingSeason,
                            continueWatchingEpisode = eNum ?: sm.continueWatchingEpisode,
                            continueWatchingPositionSeconds = clamped,
                            continueWatchingDurationSeconds = current.durationSeconds,
                            continueWatchingEpisodeTitle = epTitle ?: sm.continueWatchingEpisodeTitle
                        )
                    } else sm
                }
                current.copy(currentPositionSeconds = clamped)
            } else null
        }
    }

    fun setPlaybackSpeed(speed: Float) {
        _activePlayback.update { current -> current?.copy(playbackSpeed = speed) }
    }

    /**
     * Only the label changes; unlike switchAudioDub, no new stream is fetched.
     */
    fun setAudioTrack(track: String) {
        _activePlayback.update { current -> current?.copy(selectedAudioTrack = track) }
    }

    fun setSubtitle(subtitle: String) {
        _activePlayback.update { current -> current?.copy(selectedSubtitle = subtitle) }
    }

    /**
     * Saves progress for real content and then clears the player in every case.
     */
    fun closePlayback() {
        val current = _activePlayback.value
        // A trailer (no `mediaItem`) records no progress.
        if (current?.mediaItem != null) {
            // Closing always records at least 0.01, so an exit at 0 s still counts as started. A
            // duration of 0 records 0.05.
            val newProgPercent = if (current.durationSeconds > 0) {
                (current.currentPositionSeconds.toFloat() / current.durationSeconds).coerceIn(0.01f, 1.0f)
            } else 0.05f
            // Leaving at 1200 s of 3000 s records 0.4, together with the current episode's numbers
            // and title.
            val sNum = current.currentEpisode?.seasonNumber
            val eNum = current.currentEpisode?.episodeNumber
            val epTitle = current.currentEpisode?.title
            repository.updateProgress(current.mediaId, newProgPercent, sNum, eNum, current.currentPositionSeconds, current.durationSeconds, epTitle)
            _selectedMedia.update { sm ->
                if (sm != null && sm.id == current.mediaId) {
                    sm.copy(
                        continueWatchingProgress = newProgPercent,
                        continueWatchingSeason = sNum ?: sm.continueWatchingSeason,
                        continueWatchingEpisode = eNum ?: sm.continueWatchingEpisode,
                        continueWatchingPositionSeconds = current.currentPositionSeconds,
                        continueWatchingDurationSeconds = current.durationSeconds,
                        continueWatchingEpisodeTitle = epTitle ?: sm.continueWatchingEpisodeTitle
                    )
                } else sm
            }

            // Flush watch progress to Firestore Cloud on player exit
            val user = currentUser.value
            // Fire-and-forget, like the sync in playStream; an error is only logged.
            if (user != null) {
                viewModelScope.launch {
                    try {
                        // The played item's own poster, backdrop and type are sent, whatever page
                        // is selected.
                        val syncedItem = SyncedContinueWatchingItem(
                            mediaId = current.mediaId,
                            title = current.title,
                            posterUrl = current.mediaItem.posterUrl,
                            backdropUrl = current.mediaItem.backdropUrl,
                            type = current.mediaItem.type.name,
                            progress = newProgPercent.toDouble(),
                            seasonNumber = sNum,
                            episodeNumber = eNum,
                            episodeTitle = epTitle
                        )
                        userRepository.saveContinueWatching(user.uid, syncedItem)
                    } catch (e: Exception) {
                        Log.e("StreamHubViewModel", "Continue watching cloud sync on close error", e)
                    }
                }
            }
        }
        // Cleared last, after all progress values have been read from it.
        _activePlayback.value = null
    }

    // --- Local Magnet App integrations ---

    fun handlePasteOrSearchLink(urlOrText: String): MediaItem {
        // Direct paste of a magnet or stream link
        val newMedia = repository.addCustomStreamOrMagnet(urlOrText)
        // The new item is opened at once, and its id decides in openMediaDetail whether a
        // background details load runs.
        openMediaDetail(newMedia.id)
        return newMedia
    }

    // --- Offline Downloader Actions ---

    fun scanLocalFreekzFolder() {
        try {
            // Scans only the public Downloads/freekz folder, without recursion, for names ending
            // in ".mp4" in any letter case. A missing folder or a null listing adds nothing, and
            // exceptions such as denied storage access are logged.
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val freekzFolder = File(downloadsDir, "freekz")
            if (freekzFolder.exists() && freekzFolder.isDirectory) {
                val mp4Files = freekzFolder.listFiles { _, name -> name.endsWith(".mp4", ignoreCase = true) } ?: emptyArray()
                val existingIds = _downloadedItems.value.map { it.id }.toSet()
                
                // Files already listed are skipped, so repeated scans add only new files.
                // Underscores in the title become spaces, and a size of 52,428,800 bytes is shown
                // as "50.0 MB MP4 Direct".
                val newItems = mp4Files.filter { file ->
                    !existingIds.contains("file_${file.name}")
                }.map { file ->
                    DownloadedItem(
                        id = "file_${file.name}",
                        mediaId = "local_${file.name}",
                        title = file.nameWithoutExtension.replace("_", " "),
                        subtitle = "Saved in /Download/freekz/",
                        posterUrl = null,
                        backdropUrl = null,
                        videoUrl = file.absolutePath,
                        localFilePath = file.absolutePath,
                        fileSizeFormatted = "%.1f MB MP4 Direct".format(file.length() / (1024f * 1024f)),
                        isDownloading = false,
                        downloadProgress = 1.0f
                    )
                }
                if (newItems.isNotEmpty()) {
                    // distinctBy also drops any entry with the same id that was added between the
                    // read above and this update.
                    _downloadedItems.update { (it + newItems).distinctBy { item -> item.id } }
                }
            }
        } catch (e: Exception) {
            Log.e("StreamHubViewModel", "Error scanning freekz directory", e)
        }
    }

    /**
     * A film uses its media id. An episode uses "<mediaId>_ep_<season>_<episode>", for example
     * "tmdb_tv_1399_ep_2_5".
     */
    fun startDownload(media: MediaItem, episode: Episode? = null) {
        val targetId = if (episode != null) {
            "${media.id}_ep_${episode.seasonNumber}_${episode.episodeNumber}"
        } else {
            media.id
        }

        // Prevent duplicates
        val currentList = _downloadedItems.value
        // Only a finished entry blocks a new download. Any other entry with this id is replaced
        // below by a fresh pending one at 0.05 progress.
        if (currentList.any { it.id == targetId && !it.isDownloading }) {
            Toast.makeText(getApplication(), "Already downloaded: ${media.title}", Toast.LENGTH_SHORT).show()
            return
        }

        val subtitle = if (episode != null) {
            "Season ${episode.seasonNumber} Episode ${episode.episodeNumber}: ${episode.title}"
        } else {
            "Movie • 1080p MP4 Direct"
        }

        Toast.makeText(getApplication(), "Download queued: ${media.title}...", Toast.LENGTH_SHORT).show()

        // Add to downloads list as pending
        _downloadedItems.update { currentItems ->
            // Remove older failed downloads with same ID
            val cleaned = currentItems.filterNot { it.id == targetId }
            cleaned + DownloadedItem(
                id = targetId,
                mediaId = media.id,
                title = media.title,
                subtitle = subtitle,
                posterUrl = media.posterUrl,
                backdropUrl = media.backdropUrl,
                videoUrl = "",
                isDownloading = true,
                downloadProgress = 0.05f,
                episode = episode,
                mediaItem = media
            )
        }

        viewModelScope.launch {
            startDownloadWork(media, episode, targetId)
        }
    }

    /**
     * Scrapes a source URL, hands http(s) URLs to DownloadManager and polls the transfer, then
     * sets the entry's final values. itemId must match an entry added by startDownload, because
     * every update here edits that entry in place.
     */
    internal suspend fun startDownloadWork(media: MediaItem, episode: Episode?, itemId: String) {
        try {
            // Scrape for streams, preferring an English one
            val tmdbIdText = media.id.removePrefix("tmdb_movie_").removePrefix("tmdb_tv_")
            val isTv = media.type == MediaType.SERIES
            val s = episode?.seasonNumber ?: 1
            val e = episode?.episodeNumber ?: 1

            val streams = MovieBoxScraper.scrapeMedia(
                title = media.title,
                tmdbId = tmdbIdText,
                isTv = isTv,
                season = s,
                episode = e,
                year = media.year.ifBlank { media.releaseDate.take(4) }
            ).streams

            // URL order: the first English scraped stream, then any scraped stream, then the
            // item's first stream, then its trailer URL. The quality label follows the same order
            // and ends at "1080p FHD".
            val scrapedStream = streams.find { it.language.contains("English", ignoreCase = true) } ?: streams.firstOrNull()
            val mp4Url = scrapedStream?.url ?: media.streams.firstOrNull()?.streamUrl ?: media.trailerUrl
            val quality = scrapedStream?.quality ?: media.streams.firstOrNull()?.quality ?: "1080p FHD"

            // Setup download file inside standard Download folder: /Download/freekz/
            val downloadDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "freekz")
            if (!downloadDir.exists()) {
                downloadDir.mkdirs()
            }

            // Characters other than letters, digits, space, '_' and '-' become '_': "Title: Part
            // 2" becomes "Title_ Part 2.mp4", and an episode adds "_S2E5" before the extension.
            val safeTitle = media.title.replace(Regex("[^a-zA-Z0-9 _-]"), "_")
            val fileName = if (episode != null) {
                "${safeTitle}_S${episode.seasonNumber}E${episode.episodeNumber}.mp4"
            } else {
                "$safeTitle.mp4"
            }
            // Points at the same path the request targets, and is recorded as the entry's
            // localFilePath.
            val destFile = File(downloadDir, fileName)

            // Hand http(s) URLs to the system DownloadManager and track its progress
            val downloadManager = getApplication<Application>().applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            // A non-http URL, or no DownloadManager, skips the transfer and goes straight to the
            // final update.
            if (downloadManager != null && mp4Url.startsWith("http")) {
                try {
                    val request = DownloadManager.Request(Uri.parse(mp4Url))
                        .setTitle(if (episode != null) media.title + " S" + episode.seasonNumber + "E" + episode.episodeNumber else media.title)
                        .setDescription("Downloading MP4 directly to /Download/freekz/ folder")
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "freekz/" + fileName)
                        .setAllowedOverMetered(true)
                        .setAllowedOverRoaming(true)
                    
                    // Send a desktop browser User-Agent with the request
                    request.addRequestHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")

                    val downloadId = downloadManager.enqueue(request)

                    // Poll progress until the download succeeds, fails or can no longer be found
                    var keepPolling = true
                    // Each pass reads one status row, updates the entry, closes the cursor and
                    // waits 600 ms. Polling ends on success, on failure, or when the row is gone;
                    // a paused download keeps polling but shows as not downloading.
                    while (keepPolling) {
                        val query = DownloadManager.Query().setFilterById(downloadId)
                        val cursor = downloadManager.query(query)
                        if (cursor != null && cursor.moveToFirst()) {
                            val bytesColIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                            val totalColIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                            val statusColIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)

                            val bytesDownloaded = if (bytesColIndex >= 0) cursor.getLong(bytesColIndex) else 0L
                            val totalBytes = if (totalColIndex >= 0) cursor.getLong(totalColIndex) else 0L
                            val status = if (statusColIndex >= 0) cursor.getInt(statusColIndex) else DownloadManager.STATUS_RUNNING
                            
                            // 10 MB of 100 MB gives 0.1, 1 MB of 100 MB is lifted to 0.05, and an
                            // unknown total shows 0.2.
                            val realProgress = if (totalBytes > 0L) {
                                (bytesDownloaded.toFloat() / totalBytes).coerceIn(0.05f, 1.0f)
                            } else 0.2f
                            
                            val realFilesizeStr = if (totalBytes > 0L) {
                                "%.1f MB".format(totalBytes / (1024f * 1024f))
                            } else "$quality MP4 Direct"

                            _downloadedItems.update { list ->
                                list.map { item ->
                                    if (item.id == itemId) item.copy(
                                        downloadProgress = realProgress,
                                        videoUrl = mp4Url,
                                        localFilePath = destFile.absolutePath,
                                        isDownloading = status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING,
                                        fileSizeFormatted = "$quality • $realFilesizeStr"
                                    ) else item
                                }
                            }

                            if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                                keepPolling = false
                            }
                        } else {
                            keepPolling = false
                        }
                        cursor?.close()
                        delay(600)
                    }
                } catch (e: Exception) {
                    // An enqueue or query error is logged, and execution carries on to the final
                    // update.
                    Log.e("StreamHubViewModel", "DownloadManager enqueue failed", e)
                }
            }

            // Reached once polling ends, or when no transfer was started. It sets progress to 1.0
            // with isDownloading false, and records the URL and path.
            _downloadedItems.update { list ->
                list.map { item ->
                    if (item.id == itemId) item.copy(
                        downloadProgress = 1.0f,
                        videoUrl = mp4Url,
                        localFilePath = destFile.absolutePath,
                        isDownloading = false,
                        fileSizeFormatted = "$quality MP4 Direct • Saved in freekz"
                    ) else item
                }
            }
            Toast.makeText(getApplication<Application>(), "Downloaded ${media.title} to /Download/freekz/", Toast.LENGTH_LONG).show()

        } catch (e: Exception) {
            // On any failure just mark the item as no longer downloading
            _downloadedItems.update { list ->
                list.map { item ->
                    if (item.id == itemId) item.copy(
                        downloadProgress = 1.0f,
                        isDownloading = false
                    ) else item
                }
            }
        }
    }

    /**
     * Removes only the list entry; this method does not touch the file on disk.
     */
    fun deleteDownload(id: String) {
        _downloadedItems.update { current ->
            current.filterNot { it.id == id }
        }
        Toast.makeText(getApplication(), "Download removed", Toast.LENGTH_SHORT).show()
    }

    /**
     * A stored mediaItem is reused. Otherwise a minimal item is built from the download's own
     * fields, typed as a series only when an episode is attached.
     */
    fun playOfflineItem(item: DownloadedItem) {
        val mediaItem = item.mediaItem ?: MediaItem(
            id = item.mediaId,
            title = item.title,
            type = if (item.episode != null) MediaType.SERIES else MediaType.MOVIE,
            posterUrl = item.posterUrl ?: "",
            backdropUrl = item.backdropUrl ?: "",
            year = "2024",
            runtime = "120m",
            imdbRating = 8.5,
            genres = listOf("Action"),
            cast = emptyList(),
            directors = emptyList(),
            summary = item.subtitle,
            seasons = emptyList(),
            streams = emptyList()
        )
        // The local path is preferred, with videoUrl used when it is blank. Marking the copy
        // isLocalFile lets playStream skip scraping when this URL is non-blank.
        val file = StreamSource(item.id, item.title, "", item.fileSizeFormatted, 0, "Local", streamUrl = item.localFilePath.ifBlank { item.videoUrl })
        playStream(media = mediaItem.copy(isLocalFile = true), stream = file, episode = item.episode)
    }
}
