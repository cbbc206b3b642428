/*
 * Follows auth-state changes, restarting cloud sync for each signed-in user and clearing the
 * profile on sign-out. Profile emissions go into the model's state. Watchlist and
 * continue-watching entries flow one way into the local repository: library membership is only
 * ever added and progress is overwritten.
 */
package com.example.ui

import android.util.Log
import com.example.data.model.UserProfile
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * For a signed-in user, launches three collectors on scope that mirror the cloud profile,
 * watchlist and continue-watching streams into local state. Each emission cancels the collectors of
 * the one before.
 */
internal class UserCollector(private val scope: CoroutineScope, private val model: StreamHubViewModel) : FlowCollector<FirebaseUser?> {
    /**
     * Only emit touches this list; it holds the current user's jobs so the next emission can
     * cancel them.
     */
    private val jobs = mutableListOf<Job>()

    override suspend fun emit(user: FirebaseUser?) {
        // Cancelling before relaunching stops a previous user's streams from writing into the new
        // user's state.
        jobs.forEach { it.cancel() }
        jobs.clear()
        if (user != null) {
            jobs += scope.launch {
                model.userRepository.getUserProfileFlow(user.uid).collect {
                    model._userProfile.value = it
                    // Null is published first, then an initial profile with the final flag false
                    // is saved; a failed save is only logged, so collection goes on.
                    if (it == null) {
                        // Signed-in user without a stored profile: create an initial one
                        val initialProfile = UserProfile(
                            user.uid,
                            user.email,
                            user.displayName,
                            user.photoUrl?.toString(),
                            false
                        )
                        try {
                            model.userRepository.saveUserProfile(initialProfile)
                        } catch (e: Exception) {
                            Log.e("StreamHubViewModel", "Initial profile creation failed", e)
                        }
                    }
                }
            }
            jobs += scope.launch {
                model.userRepository.getWatchlistFlow(user.uid).collect { cloudWatchlist ->
                    cloudWatchlist.forEach { syncedItem ->
                        val local = model.repository.getMediaById(syncedItem.mediaId)
                        // Items missing locally are skipped; because toggleLibrary flips
                        // membership, the inLibrary check keeps items already in the library from
                        // being removed.
                        if (local != null && !local.inLibrary) {
                            model.repository.toggleLibrary(syncedItem.mediaId)
                        }
                    }
                }
            }
            jobs += scope.launch {
                model.userRepository.getContinueWatchingFlow(user.uid).collect { cloudCw ->
                    cloudCw.forEach { syncedItem ->
                        model.repository.updateProgress(
                            mediaId = syncedItem.mediaId,
                            progress = syncedItem.progress.toFloat(),
                            season = syncedItem.seasonNumber,
                            episode = syncedItem.episodeNumber,
                            episodeTitle = syncedItem.episodeTitle
                        )
                    }
                }
            }
        }
        else {
            // On sign-out only the profile is cleared; synced library and progress entries stay in
            // the local repository.
            model._userProfile.value = null
        }
    }
}
