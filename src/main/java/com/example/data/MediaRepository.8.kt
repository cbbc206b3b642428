package com.example.data

import android.content.SharedPreferences
import android.util.Log
import com.example.model.CalendarEvent
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.StreamSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * When prefs is null, every change lives only in the in-memory flows.
 */
class MediaRepository(private val prefs: SharedPreferences? = null) {

    private val _mediaList = MutableStateFlow<List<MediaItem>>(emptyList())

    /**
     * This list and the search results list are used as lookup sources when progress is reported
     * for an item not yet in the media list.
     */
    private val _discoverList = MutableStateFlow<List<MediaItem>>(emptyList())

    // Global search results state
    private val _searchResults = MutableStateFlow<List<MediaItem>>(emptyList())

    // Calendar reminders
    private val _calendarEvents = MutableStateFlow<List<CalendarEvent>>(emptyList())

    /**
     * Records playback progress for mediaId, both in prefs and in the media list.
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
            // When the item is not in the list yet, the discover results are checked before the
            // search results, so discover wins if both hold the same id. If neither has it, the
            // progress is still saved to prefs but the list is left unchanged.
            if (found == null) {
                // Try to find in discover or search states
                val discoverItem = _discoverList.value.find { it.id == mediaId }
                val searchItem = _searchResults.value.find { it.id == mediaId }
                val foundItem = discoverItem ?: searchItem
                if (foundItem != null) {
                    // The found item is added with its progress fields filled in, and it goes at
                    // the end of the list.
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
                // For an item already in the list, a null argument keeps the stored value, while
                // progress is always overwritten. A newly added item instead takes the arguments
                // as they are, nulls included.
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
     * Progress is stored under per-id keys: cw_progress_, cw_season_, cw_episode_, cw_pos_sec_,
     * cw_dur_sec_ and cw_ep_title_ followed by the id.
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
            // With null prefs nothing is persisted. Null fields are skipped rather than removed,
            // so earlier saved values for those keys stay, matching how the in-memory merge keeps
            // old values. apply() writes asynchronously.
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
     * Adding an id that is already present, or removing one that is absent, leaves the saved set
     * unchanged.
     */
    private fun saveLibraryState(id: String, inLib: Boolean) {
        try {
            // The set returned by getStringSet must not be modified in place, so it is copied
            // before the id is added or removed. When prefs is null the copy is just a new empty
            // set and nothing is written.
            val calledSet = prefs?.getStringSet("saved_library_ids", emptySet())?.toMutableSet() ?: mutableSetOf()
            if (inLib) {
                calledSet.add(id)
            } else {
                calledSet.remove(id)
            }
            prefs?.edit()?.putStringSet("saved_library_ids", calledSet)?.apply()
        } catch (e: Throwable) {
            Log.e("MediaRepository", "Failed to save library state", e)
        }
    }

    private fun saveWatchedState(id: String, isWatched: Boolean) {
        try {
            // This uses the same copy-then-write pattern as saveLibraryState, under the
            // "watched_ids" key.
            val calledSet = prefs?.getStringSet("watched_ids", emptySet())?.toMutableSet() ?: mutableSetOf()
            if (isWatched) {
                calledSet.add(id)
            } else {
                calledSet.remove(id)
            }
            prefs?.edit()?.putStringSet("watched_ids", calledSet)?.apply()
        } catch (e: Throwable) {
            Log.e("MediaRepository", "Failed to save watched state", e)
        }
    }

    fun toggleCalendarReminder(eventId: String) {
        // An unknown eventId leaves every event unchanged.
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
        // The id depends only on the current time in milliseconds.
        val uniqueId = "custom_${System.currentTimeMillis()}"
        val displayName = if (urlOrMagnet.startsWith("magnet:")) {
            // Find display name inside magnet parameters
            val dnVal = urlOrMagnet.substringAfter("dn=", "").substringBefore("&")
            // URLDecoder also turns '+' into a space. A malformed percent escape makes it throw,
            // and that is not caught here.
            if (dnVal.isNotBlank()) java.net.URLDecoder.decode(dnVal, "UTF-8") else "Custom Torrent Stream"
        } else {
            // Use filename or host as title
            val filename = urlOrMagnet.substringAfterLast("/").substringBefore("?")
            if (filename.isNotBlank()) filename else "Custom Web Stream"
        }

        val newItem = MediaItem(
            id = uniqueId,
            title = displayName,
            type = MediaType.MOVIE,
            imageUrl = "",
            backdropUrl = "",
            year = "2026",
            runtime = "120 min",
            rating = 8.5,
            genres = listOf("Custom Stream"),
            cast = listOf("Direct Stream"),
            directors = listOf("User Added"),
            description = "Pasted direct stream source: $urlOrMagnet",
            streamSources = listOf(
                StreamSource(
                    id = "custom_stream_1",
                    title = "Pasted Link Stream - Direct Play",
                    quality = "1080p Web-DL",
                    provider = "Direct Source",
                    speedMbps = 100,
                    size = "Custom Link",
                    sound = "Auto Stereo",
                    url = urlOrMagnet
                )
            ),
            inLibrary = true
        )

        // The new item is put at the front so it is listed first.
        _mediaList.update { list ->
            listOf(newItem) + list
        }
        // Only the id is added to the saved library set, not the item's fields.
        saveLibraryState(uniqueId, true)
        return newItem
    }

    /**
     * Every entry has an id starting with "halloween_" and "Halloween" as its first genre.
     */
    private fun getFallbackHalloweenMovies(): List<MediaItem> {
        return listOf(
            MediaItem(
                id = "halloween_terrifier_3",
                title = "Terrifier 3",
                type = MediaType.MOVIE,
                imageUrl = "https://image.tmdb.org/t/p/w500/l1175hgL5doXnqeZQGJrW3TMZ0r.jpg",
                backdropUrl = "https://image.tmdb.org/t/p/w1280/18TSJF1WLA4CkymvVUfZvePaZAL.jpg",
                year = "2024",
                runtime = "125 min",
                rating = 6.8,
                genres = listOf("Halloween", "Horror", "Thriller"),
                cast = listOf("David Howard Thornton", "Lauren LaVera", "Elliott Fullam"),
                directors = listOf("Damien Leone"),
                description = "Art the Clown unleashes another wave of sheer terror and holiday havoc on unsuspecting residents.",
                releaseDate = "2024-10-11"
            ),
            MediaItem(
                id = "halloween_beetlejuice_2",
                title = "Beetlejuice Beetlejuice",
                type = MediaType.MOVIE,
                imageUrl = "https://image.tmdb.org/t/p/w500/kKgQzkUCUmgnqzAz0UQHgvhjdpS.jpg",
                backdropUrl = "https://image.tmdb.org/t/p/w1280/9s9o9RT9YjYnN5nwtqrND8iS79c.jpg",
                year = "2024",
                runtime = "105 min",
                rating = 7.0,
                genres = listOf("Halloween", "Horror", "Comedy", "Fantasy"),
                cast = listOf("Michael Keaton", "Winona Ryder", "Jenna Ortega"),
                directors = listOf("Tim Burton"),
                description = "Three generations of the Deetz family return to Winter River after an unexpected family tragedy, accidentally opening the portal to the Afterlife.",
                releaseDate = "2024-09-06"
            ),
            MediaItem(
                id = "halloween_smile_2",
                title = "Smile 2",
                type = MediaType.MOVIE,
                imageUrl = "https://image.tmdb.org/t/p/w500/aE85MnPIvfZR9VqR1u4p27iCj5L.jpg",
                backdropUrl = "https://image.tmdb.org/t/p/w1280/iR79CiqhtaZ9BE7Y2b271d50wR.jpg",
                year = "2024",
                runtime = "127 min",
                rating = 6.9,
                genres = listOf("Halloween", "Horror", "Mystery"),
                cast = listOf("Naomi Scott", "Rosemarie DeWitt", "Lukas Gage"),
                directors = listOf("Parker Finn"),
                description = "About to embark on a world tour, pop sensation Skye Riley begins experiencing increasingly terrifying and inexplicable events.",
                releaseDate = "2024-10-18"
            ),
            MediaItem(
                id = "halloween_the_substance",
                title = "The Substance",
                type = MediaType.MOVIE,
                imageUrl = "https://image.tmdb.org/t/p/w500/lqoMzCcZY5yg5y2i1b18m4y32Zp.jpg",
                backdropUrl = "https://image.tmdb.org/t/p/w1280/7h6TqPB3ES544Bm07pQ0c59lP4B.jpg",
                year = "2024",
                runtime = "141 min",
                rating = 7.4,
                genres = listOf("Halloween", "Horror", "Sci-Fi", "Drama"),
                cast = listOf("Demi Moore", "Margaret Qualley", "Dennis Quaid"),
                directors = listOf("Coralie Fargeat"),
                description = "A fading celebrity decides to use a black market drug, a cell-replicating substance that temporarily creates a younger, better version of herself.",
                releaseDate = "2024-09-20"
            ),
            MediaItem(
                id = "halloween_alien_romulus",
                title = "Alien: Romulus",
                type = MediaType.MOVIE,
                imageUrl = "https://image.tmdb.org/t/p/w500/b33nnKl1GSFbao8l3KiM694dpOO.jpg",
                backdropUrl = "https://image.tmdb.org/t/p/w1280/9SSEUrSqhljBMzRe4aBTh17r0A6.jpg",
                year = "2024",
                runtime = "119 min",
                rating = 7.2,
                genres = listOf("Halloween", "Horror", "Sci-Fi"),
                cast = listOf("Cailee Spaeny", "David Jonsson", "Archie Renaux"),
                directors = listOf("Fede Álvarez"),
                description = "While scavenging the deep ends of a derelict space station, a group of young space colonizers come face to face with the most terrifying life form in the universe.",
                releaseDate = "2024-08-16"
            ),
            MediaItem(
                id = "halloween_classic_2018",
                title = "Halloween",
                type = MediaType.MOVIE,
                imageUrl = "https://image.tmdb.org/t/p/w500/bSzL99y4b1tVd7i054v7Pq5a4kS.jpg",
                backdropUrl = "https://image.tmdb.org/t/p/w1280/t2b406o13cEw5d0Zl9R0wZ0w6eQ.jpg",
                year = "2018",
                runtime = "106 min",
                rating = 6.6,
                genres = listOf("Halloween", "Horror", "Thriller"),
                cast = listOf("Jamie Lee Curtis", "Judy Greer", "Andi Matichak"),
                directors = listOf("David Gordon Green"),
                description = "Laurie Strode comes to her final confrontation with Michael Myers, the masked figure who has haunted her since she narrowly escaped his killing spree four decades ago.",
                releaseDate = "2018-10-19"
            ),
            MediaItem(
                id = "halloween_fnaf",
                title = "Five Nights at Freddy's",
                type = MediaType.MOVIE,
                imageUrl = "https://image.tmdb.org/t/p/w500/A4j8S6moJS2zNtRR8oWF08gXR0L.jpg",
                backdropUrl = "https://image.tmdb.org/t/p/w1280/t5zCBSB5xMDKcDqe91qahCOUYVV.jpg",
                year = "2023",
                runtime = "110 min",
                rating = 6.7,
                genres = listOf("Halloween", "Horror", "Mystery"),
                cast = listOf("Josh Hutcherson", "Piper Rubio", "Elizabeth Lail"),
                directors = listOf("Emma Tammi"),
                description = "A troubled security guard begins working at Freddy Fazbear's Pizzeria while discovering that the animatronic mascots move on their own after midnight.",
                releaseDate = "2023-10-27"
            ),
            MediaItem(
                id = "halloween_conjuring",
                title = "The Conjuring",
                type = MediaType.MOVIE,
                imageUrl = "https://image.tmdb.org/t/p/w500/wVYREutTvI2tmxr6ujrHT704wGF.jpg",
                backdropUrl = "https://image.tmdb.org/t/p/w1280/5tNu2FqgQ1EwK9o9xZ5WqZ5w5eQ.jpg",
                year = "2013",
                runtime = "112 min",
                rating = 7.5,
                genres = listOf("Halloween", "Horror", "Supernatural"),
                cast = listOf("Vera Farmiga", "Patrick Wilson", "Lili Taylor"),
                directors = listOf("James Wan"),
                description = "Paranormal investigators Ed and Lorraine Warren work to help a family terrorized by a dark demonic presence in their secluded farmhouse.",
                releaseDate = "2013-07-19"
            ),
            MediaItem(
                id = "halloween_scream_6",
                title = "Scream VI",
                type = MediaType.MOVIE,
                imageUrl = "https://image.tmdb.org/t/p/w500/wDWwtvkKuDaGpnE50V1V2nC9j8s.jpg",
                backdropUrl = "https://image.tmdb.org/t/p/w1280/4568Yl67iV8a1w0k9e8qL4k0p7l.jpg",
                year = "2023",
                runtime = "122 min",
                rating = 6.8,
                genres = listOf("Halloween", "Horror", "Mystery"),
                cast = listOf("Melissa Barrera", "Jenna Ortega", "Courteney Cox"),
                directors = listOf("Matt Bettinelli-Olpin", "Tyler Gillett"),
                description = "The four survivors of the Ghostface killings leave Woodsboro behind and start a fresh chapter in New York City, only to find a new killer on the loose.",
                releaseDate = "2023-03-10"
            ),
            MediaItem(
                id = "halloween_it",
                title = "It",
                type = MediaType.MOVIE,
                imageUrl = "https://image.tmdb.org/t/p/w500/9E2y5Q7WlCVNEhP5GiVTjhEhx1o.jpg",
                backdropUrl = "https://image.tmdb.org/t/p/w1280/tcheoA2nPATCm2vvXea2550dHdH.jpg",
                year = "2017",
                runtime = "135 min",
                rating = 7.3,
                genres = listOf("Halloween", "Horror"),
                cast = listOf("Bill Skarsgård", "Jaeden Martell", "Finn Wolfhard"),
                directors = listOf("Andy Muschietti"),
                description = "In the town of Derry, Maine, seven young outcasts are about to face their worst nightmare: an ancient, shape-shifting evil that emerges from the sewer every 27 years.",
                releaseDate = "2017-09-08"
            )
        )
    }
}
