package com.example.data

import com.example.model.Episode

/**
 * loadSeasonEpisodes calls this inside withContext(Dispatchers.Main), so there onComplete runs on
 * the main thread.
 */
internal suspend fun notifySeasonEpisodes(onComplete: (List<Episode>) -> Unit, episodes: List<Episode>) {
    onComplete(episodes)
}
