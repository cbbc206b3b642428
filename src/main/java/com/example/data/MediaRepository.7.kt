package com.example.data

import com.example.model.MediaItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class MediaRepository {

    // 1. Main list of media items
    private val _mediaList = MutableStateFlow(emptyList<MediaItem>())

    // 2. Top 10 of today
    private val _top10TodayList = MutableStateFlow(emptyList<MediaItem>())

    // 3. Top Categories collections
    private val _trendingWeekList = MutableStateFlow(emptyList<MediaItem>())
    private val _discoverList = MutableStateFlow(emptyList<MediaItem>())

    // 4. Search results list
    private val _searchResults = MutableStateFlow(emptyList<MediaItem>())

    // 5. Media items fetched by studio
    private val _studioMediaList = MutableStateFlow(emptyList<MediaItem>())

    fun toggleLibrary(id: String) {
        var foundInMedia = false
        _mediaList.update { list ->
            var changed = false
            val mapped = list.map { item ->
                if (item.id == id) {
                    // Set inside the update lambda and read after it to choose the fallback path.
                    foundInMedia = true
                    changed = true
                    val newState = !item.inLibrary
                    saveLibraryState(id, newState)
                    item.copy(inLibrary = newState)
                } else item
            }
            if (changed) mapped else list
        }

        // Item not in the main list: take it from another list and add it there
        if (!foundInMedia) {
            // Search order decides which copy wins when lists differ: trending, then discover,
            // studio, search. The top-10 list is not searched, and if no list holds the id,
            // nothing is saved or added.
            val fallbackItem = _trendingWeekList.value.find { it.id == id }
                ?: _discoverList.value.find { it.id == id }
                ?: _studioMediaList.value.find { it.id == id }
                ?: _searchResults.value.find { it.id == id }

            if (fallbackItem != null) {
                val newState = !fallbackItem.inLibrary
                saveLibraryState(id, newState)
                val newItem = fallbackItem.copy(inLibrary = newState)
                // Any entry with this id is removed before appending, so this step never
                // duplicates the id; the item lands at the end.
                _mediaList.update { current ->
                    current.filterNot { it.id == id } + newItem
                }
            }
        }

        // Each list negates its own copy's flag instead of taking newState, so copies agree with
        // the main list only if they agreed before the toggle.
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

    fun toggleWatched(id: String) {
        _mediaList.update { list ->
            list.map { item ->
                if (item.id == id) {
                    val newState = !item.isWatched
                    // Only the main list's copy is persisted; the other lists change in memory
                    // only.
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
     * Only the main list is changed and nothing is saved; an unknown season or episode number
     * leaves the item unchanged.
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


}
