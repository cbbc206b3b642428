package com.example.ui

import android.util.Log
import com.example.data.model.SyncedWatchlistItem
import com.example.model.MediaItem
import com.google.firebase.auth.FirebaseUser

suspend fun StreamHubViewModel.toggleLibraryCloudSync(
    willBeAdded: Boolean,
    user: FirebaseUser,
    item: MediaItem
) {
    // Errors are only logged, so the caller never learns that the cloud copy is out of sync.
    try {
        val uid = user.uid
        if (willBeAdded) {
            // The type is stored as the enum name string.
            val synced = SyncedWatchlistItem(
                id = item.id,
                title = item.title,
                posterUrl = item.posterUrl,
                backdropUrl = item.backdropUrl,
                type = item.type.name,
                year = item.year,
                imdbRating = item.imdbRating
            )
            userRepository.addToWatchlist(uid, synced)
        } else {
            userRepository.removeFromWatchlist(uid, item.id)
        }
    } catch (e: Exception) {
        Log.e("StreamHubViewModel", "Watchlist cloud sync error", e)
    }
}
