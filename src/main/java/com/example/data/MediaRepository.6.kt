package com.example.data

import android.content.SharedPreferences
import com.example.data.api.TmdbApiClient
import com.example.data.api.TmdbMediaDto
import com.example.model.Episode
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.StudioItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MediaRepository(private val prefs: SharedPreferences?) {
    /**
     * SupervisorJob keeps one failed load from cancelling the other launches in this scope. Work
     * starts on the main dispatcher.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _mediaList = MutableStateFlow(MockData.initialMediaList)
    private val _trendingWeekList = MutableStateFlow<List<MediaItem>>(emptyList())
    private val _discoverList = MutableStateFlow<List<MediaItem>>(emptyList())
    private val _searchResults = MutableStateFlow<List<MediaItem>>(emptyList())
    private val _studioMediaList = MutableStateFlow<List<MediaItem>>(emptyList())
    private val _isStudioLoading = MutableStateFlow(false)
    private val _currentStudio = MutableStateFlow<StudioItem?>(null)
    private var currentStudioPage = 1
    private var currentStudioTypeFilter: MediaType? = null

    fun loadMoreStudioContent() {
        val studio = _currentStudio.value ?: return
        // Skip while a fetch is in flight so the same next page is not requested twice.
        if (_isStudioLoading.value) return
        
        val nextPage = currentStudioPage + 1
        fetchStudioContent(
            studio = studio,
            typeFilter = currentStudioTypeFilter,
            page = nextPage,
            append = true
        )
    }

    fun clearStudioContent() {
        _currentStudio.value = null
        _studioMediaList.value = emptyList()
        _isStudioLoading.value = false
        currentStudioPage = 1
    }

    fun loadFullMediaDetails(mediaItem: MediaItem, onComplete: (MediaItem) -> Unit) {
        // The numeric id is the part after the last underscore, e.g. "tmdb_tv_1399" gives 1399. If
        // it is not a number, the item is handed back unchanged and no fetch starts.
        val id = mediaItem.id.substringAfterLast("_").toIntOrNull() ?: run {
            onComplete(mediaItem)
            return
        }

        repositoryScope.launch {
            loadFullMediaDetailsInner(mediaItem, id, this@MediaRepository, onComplete)
        }
    }

    fun loadSeasonEpisodes(mediaId: String, seasonNumber: Int, onComplete: (List<Episode>) -> Unit) {
        // Unlike loadFullMediaDetails, an unparseable id returns without ever calling onComplete.
        val id = mediaId.substringAfterLast("_").toIntOrNull() ?: return
        repositoryScope.launch {
            loadSeasonEpisodesInner(id, seasonNumber, this@MediaRepository, mediaId, onComplete)
        }
    }

    private fun mapTmdbMediaDto(
        dto: TmdbMediaDto, 
        type: MediaType, 
        isPopular: Boolean = false, 
        isFeatured: Boolean = false, 
        library: Set<String> = emptySet(), 
        watched: Set<String> = emptySet(), 
        cwMap: Map<String, Float> = emptyMap()
    ): MediaItem {
        val titleName = dto.title ?: dto.name ?: dto.originalTitle ?: dto.originalName ?: "Untitled"
        val dateStr = dto.releaseDate ?: dto.firstAirDate
        // Takes the leading year from an ISO date, e.g. "2024-05-01" gives "2024".
        val yearStr = dateStr?.take(4) ?: "2026"

        // Map genres
        val mappedGenres = dto.genreIds?.mapNotNull { id ->
            TmdbApiClient.genreMap[id]
        } ?: listOf("Action")

        // Builds "tmdb_tv_<id>" for series and "tmdb_movie_<id>" for everything else. The cw_*
        // preference keys below use this same string.
        val id = "tmdb_${if (type == MediaType.SERIES) "tv" else "movie"}_${dto.id}"
        val cached = getCachedLogo(id)
        val isWatched = id in watched
        val progress = cwMap[id]
        
        // -1 is the absent default, so season and episode are kept only when positive.
        val savedSeason = prefs?.getInt("cw_season_$id", -1)?.takeIf { it > 0 }
        val savedEpisode = prefs?.getInt("cw_episode_$id", -1)?.takeIf { it > 0 }
        
        // A position of 0 is kept as a valid start, but duration must be positive.
        val savedPosSec = prefs?.getLong("cw_pos_sec_$id", -1L)?.takeIf { it >= 0L }
        val savedDurSec = prefs?.getLong("cw_dur_sec_$id", -1L)?.takeIf { it > 0L }
        val savedEpTitle = prefs?.getString("cw_ep_title_$id", null)
        
        return MediaItem(
            id = id,
            title = titleName,
            type = type,
            posterUrl = TmdbApiClient.getPosterUrl(dto.posterPath),
            backdropUrl = TmdbApiClient.getBackdropUrl(dto.backdropPath, dto.posterPath),
            logoUrl = cached,
            yearRange = if (type == MediaType.SERIES) "$yearStr-" else yearStr,
            duration = if (type == MediaType.SERIES) "48 min" else "125 min",
            rating = dto.voteAverage ?: 7.8,
            genres = mappedGenres,
            cast = listOf("Cast & Crew"),
            directors = listOf("Director"),
            synopsis = dto.overview?.takeIf { it.isNotBlank() } ?: "Exciting cinematic title available on StreamHub with multiple high definition stream sources.",
            sources = MockData.defaultStreams.map { src ->
                src.copy(name = "${src.provider} - $titleName (${src.quality})")
            },
            isInLibrary = library.contains(id),
            isWatched = isWatched,
            isTopPick = isFeatured,
            isTrending = isPopular,
            releaseDate = dto.releaseDate ?: dto.firstAirDate ?: "2026-09-16",
            progress = progress,
            currentSeason = savedSeason,
            currentEpisode = savedEpisode,
            playbackPositionSec = savedPosSec,
            totalDurationSec = savedDurSec,
            episodeTitle = savedEpTitle
        )
    }

    fun getMediaById(id: String): MediaItem? {
        // Lists are searched in this order and the first match wins when an id appears in several.
        _mediaList.value.find { it.id == id }?.let { return it }
        _trendingWeekList.value.find { it.id == id }?.let { return it }
        _discoverList.value.find { it.id == id }?.let { return it }
        _studioMediaList.value.find { it.id == id }?.let { return it }
        return _searchResults.value.find { it.id == id }
    }
}
