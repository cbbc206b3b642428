/*
 * Reads and writes one signed-in user's Firestore data under users/{userId}: a profile document
 * plus watchlist and continueWatching subcollections keyed by media id. Each read is a cold
 * callbackFlow that attaches a snapshot listener when collected and removes it in awaitClose, so
 * every collector gets live updates until it cancels. A blank id or a listener error is emitted as
 * null or an empty list rather than thrown. Each write first passes its id through requireUserId,
 * then suspends on the Firestore task, and timestamps are stored as strings of epoch milliseconds.
 */
package com.example.data.repository

import android.content.Context
import android.util.Log
import com.example.R
import com.example.data.model.SyncedContinueWatchingItem
import com.example.data.model.SyncedWatchlistItem
import com.example.data.model.UserProfile
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * Provides access to the user's synchronized Firestore data:
 * Profiles, Watchlists, and Continue Watching items.
 */
class UserRepository(private val db: FirebaseFirestore) {

    /**
     * Chooses the database from a string resource: a non-blank id selects that named database, a
     * blank one selects the default. Any throwable, such as a missing resource, also falls back to
     * the default instance.
     */
    constructor(context: Context) : this(
        db = try {
            val dbId = context.applicationContext.getString(R.string.firestore_database_id)
            if (dbId.isNotBlank()) {
                // Use the explicitly configured database ID
                com.google.firebase.firestore.FirebaseFirestore.getInstance(dbId)
            } else {
                com.google.firebase.firestore.FirebaseFirestore.getInstance()
            }
        } catch (e: Throwable) {
            // Fall back to the default database on any failure
            com.google.firebase.firestore.FirebaseFirestore.getInstance()
        }
    )

    /**
     * Guards every write. It throws IllegalStateException when nobody is signed in, the uid is
     * blank, or the target id differs from the signed-in uid, so a caller can only write under its
     * own users document. The returned value always equals userId.
     */
    private fun requireUserId(userId: String): String {
        val currentAuth = FirebaseAuth.getInstance().currentUser
        val firebaseUid = currentAuth?.uid
        if (firebaseUid.isNullOrBlank() || firebaseUid != userId) {
            throw IllegalStateException("User is not authenticated or UID mismatch. Current: $firebaseUid, Target: $userId")
        }
        return firebaseUid
    }

    // --- User Profile ---
    fun getUserProfileFlow(userId: String): Flow<UserProfile?> = callbackFlow {
        // A blank id emits a single null and ends the flow without building a Firestore path from
        // an empty id.
        if (userId.isBlank()) {
            trySend(null)
            close()
            return@callbackFlow
        }

        val docRef = db.collection("users").document(userId)
        val subscription = docRef.addSnapshotListener { snapshot, error ->
            if (error != null) {
                Log.e("UserRepository", "Error listening to profile for $userId", error)
                trySend(null)
                return@addSnapshotListener
            }

            if (snapshot != null && snapshot.exists()) {
                // Absent fields take defaults: userId falls back to the requested id, isVip to
                // false, and both timestamps to an empty string.
                val profile = UserProfile(
                    userId = snapshot.getString("userId") ?: userId,
                    email = snapshot.getString("email"),
                    displayName = snapshot.getString("displayName"),
                    photoUrl = snapshot.getString("photoUrl"),
                    isVip = snapshot.getBoolean("isVip") ?: false,
                    vipPlan = snapshot.getString("vipPlan"),
                    vipPaymentMethod = snapshot.getString("vipPaymentMethod"),
                    vipExpiresAt = snapshot.getString("vipExpiresAt"),
                    createdAt = snapshot.getString("createdAt") ?: "",
                    updatedAt = snapshot.getString("updatedAt") ?: ""
                )
                trySend(profile)
            } else {
                trySend(null)
            }
        }

        // Keeps the producer suspended until the collector cancels, then detaches the listener so
        // it does not outlive the flow.
        awaitClose {
            subscription.remove()
        }
    }

    suspend fun saveUserProfile(profile: UserProfile) {
        val safeUserId = requireUserId(profile.userId)
        // Nullable strings are written as "", so a profile read back returns "" rather than null
        // for them. createdAt keeps a non-blank value and otherwise becomes the current time,
        // while updatedAt is always reset.
        val data = hashMapOf(
            "userId" to safeUserId,
            "email" to (profile.email ?: ""),
            "displayName" to (profile.displayName ?: ""),
            "photoUrl" to (profile.photoUrl ?: ""),
            "isVip" to profile.isVip,
            "vipPlan" to (profile.vipPlan ?: ""),
            "vipPaymentMethod" to (profile.vipPaymentMethod ?: ""),
            "vipExpiresAt" to (profile.vipExpiresAt ?: ""),
            "createdAt" to (profile.createdAt.takeIf { it.isNotBlank() } ?: System.currentTimeMillis().toString()),
            "updatedAt" to System.currentTimeMillis().toString()
        )

        // Write to Firestore
        db.collection("users")
            .document(safeUserId)
            .set(data)
            .await()
    }

    /**
     * Merges only the listed fields, creating the document if it does not exist. Expiry is now
     * plus 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms; at now = 1,000 it is stored as
     * "2592001000".
     */
    suspend fun activateVipPlan(userId: String, planTitle: String, paymentMethod: String) {
        val safeUserId = requireUserId(userId)
        val updates = mapOf(
            "userId" to safeUserId,
            "isVip" to true,
            "vipPlan" to planTitle,
            "vipPaymentMethod" to paymentMethod,
            "vipExpiresAt" to (System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000).toString(), // 30 days
            "updatedAt" to System.currentTimeMillis().toString()
        )
        db.collection("users").document(safeUserId).set(updates, SetOptions.merge()).await()
    }

    /**
     * update fails if the profile document does not exist, unlike the merge in activateVipPlan.
     * vipPlan and vipExpiresAt are left unchanged, even when isVip is false.
     */
    suspend fun updateVipStatus(userId: String, isVip: Boolean) {
        val safeUserId = requireUserId(userId)
        db.collection("users")
            .document(safeUserId)
            .update(
                mapOf(
                    "isVip" to isVip,
                    "updatedAt" to System.currentTimeMillis().toString()
                )
            )
            .await()
    }

    // --- Watchlist ---
    fun getWatchlistFlow(userId: String): Flow<List<SyncedWatchlistItem>> = callbackFlow {
        // A blank id emits one empty list and ends the flow without reading.
        if (userId.isBlank()) {
            trySend(emptyList())
            close()
            return@callbackFlow
        }

        val collectionRef = db.collection("users").document(userId).collection("watchlist")
        val subscription = collectionRef.addSnapshotListener { snapshot, error ->
            if (error != null) {
                // Errors emit an empty list, which looks the same to collectors as an empty
                // watchlist.
                Log.e("UserRepository", "Error loading watchlist for $userId", error)
                trySend(emptyList())
                return@addSnapshotListener
            }

            // A null snapshot maps to an empty list. mediaId falls back to the document id, type
            // to "MOVIE", and rating to 0.0.
            val list = snapshot?.documents?.map { doc ->
                SyncedWatchlistItem(
                    mediaId = doc.getString("mediaId") ?: doc.id,
                    title = doc.getString("title") ?: "",
                    posterUrl = doc.getString("posterUrl") ?: "",
                    backdropUrl = doc.getString("backdropUrl") ?: "",
                    type = doc.getString("type") ?: "MOVIE",
                    year = doc.getString("year") ?: "",
                    rating = doc.getDouble("rating") ?: 0.0,
                    addedAt = doc.getString("addedAt") ?: ""
                )
            } ?: emptyList()
            trySend(list)
        }
        awaitClose { subscription.remove() }
    }

    /**
     * addedAt keeps a supplied non-blank value, so re-adding an item can preserve its original
     * time.
     */
    suspend fun addToWatchlist(userId: String, item: SyncedWatchlistItem) {
        val safeUserId = requireUserId(userId)
        val data = hashMapOf(
            "mediaId" to item.mediaId,
            "title" to item.title,
            "posterUrl" to item.posterUrl,
            "backdropUrl" to item.backdropUrl,
            "type" to item.type,
            "year" to item.year,
            "rating" to item.rating,
            "addedAt" to (item.addedAt.takeIf { it.isNotBlank() } ?: System.currentTimeMillis().toString())
        )
        // The document id is the media id, so adding the same media twice overwrites one entry
        // instead of creating a duplicate.
        db.collection("users")
            .document(safeUserId)
            .collection("watchlist")
            .document(item.mediaId)
            .set(data)
            .await()
    }

    /**
     * Deletes by media id; Firestore treats deleting an absent document as success.
     */
    suspend fun removeFromWatchlist(userId: String, mediaId: String) {
        val safeUserId = requireUserId(userId)
        db.collection("users")
            .document(safeUserId)
            .collection("watchlist")
            .document(mediaId)
            .delete()
            .await()
    }

    // --- Continue Watching ---
    fun getContinueWatchingFlow(userId: String): Flow<List<SyncedContinueWatchingItem>> = callbackFlow {
        // A blank id emits one empty list and ends the flow without reading.
        if (userId.isBlank()) {
            trySend(emptyList())
            close()
            return@callbackFlow
        }

        val collectionRef = db.collection("users").document(userId).collection("continueWatching")
        val subscription = collectionRef.addSnapshotListener { snapshot, error ->
            if (error != null) {
                Log.e("UserRepository", "Error loading continue watching for $userId", error)
                trySend(emptyList())
                return@addSnapshotListener
            }

            // Season and episode numbers are stored as Firestore integers and narrowed to Int,
            // staying null when the field is absent. progress defaults to 0.0.
            val list = snapshot?.documents?.map { doc ->
                SyncedContinueWatchingItem(
                    mediaId = doc.getString("mediaId") ?: doc.id,
                    title = doc.getString("title") ?: "",
                    posterUrl = doc.getString("posterUrl") ?: "",
                    backdropUrl = doc.getString("backdropUrl") ?: "",
                    type = doc.getString("type") ?: "MOVIE",
                    progress = doc.getDouble("progress") ?: 0.0,
                    seasonNumber = doc.getLong("seasonNumber")?.toInt(),
                    episodeNumber = doc.getLong("episodeNumber")?.toInt(),
                    episodeTitle = doc.getString("episodeTitle"),
                    updatedAt = doc.getString("updatedAt") ?: ""
                )
            } ?: emptyList()
            trySend(list)
        }
        awaitClose { subscription.remove() }
    }

    suspend fun saveContinueWatching(userId: String, item: SyncedContinueWatchingItem) {
        val safeUserId = requireUserId(userId)
        // progress is clamped, so 1.3 is stored as 1.0 and -0.2 as 0.0. A null episodeTitle is
        // written as "", so it reads back as "" rather than null. updatedAt is always the current
        // time.
        val data = hashMapOf(
            "mediaId" to item.mediaId,
            "title" to item.title,
            "posterUrl" to item.posterUrl,
            "backdropUrl" to item.backdropUrl,
            "type" to item.type,
            "progress" to item.progress.coerceIn(0.0, 1.0),
            "seasonNumber" to item.seasonNumber,
            "episodeNumber" to item.episodeNumber,
            "episodeTitle" to (item.episodeTitle ?: ""),
            "updatedAt" to System.currentTimeMillis().toString()
        )
        // Keyed by media id, so there is one entry per title; saving a later episode of the same
        // series replaces the earlier one.
        db.collection("users")
            .document(safeUserId)
            .collection("continueWatching")
            .document(item.mediaId)
            .set(data)
            .await()
    }

    /**
     * Deletes the entry for one media id under the signed-in user.
     */
    suspend fun removeFromContinueWatching(userId: String, mediaId: String) {
        val safeUserId = requireUserId(userId)
        db.collection("users")
            .document(safeUserId)
            .collection("continueWatching")
            .document(mediaId)
            .delete()
            .await()
    }
}
