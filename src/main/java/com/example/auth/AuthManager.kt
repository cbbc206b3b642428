/*
 * Signs the user in with Google and tracks who is signed in. signInWithGoogle works in two steps:
 * Credential Manager shows the account chooser and returns a Google ID token, then Firebase Auth
 * exchanges that token for a user. Every outcome but coroutine cancellation comes back as a
 * Result. authStateFlow and getCurrentUser both read Firebase's one auth instance, so a sign-in or
 * signOut shows in both.
 */
package com.example.auth

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import com.example.R
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * Google sign-in: Credential Manager asks for a Google ID token, Firebase Auth signs it in.
 */
object AuthManager {
    /**
     * A getter, so FirebaseAuth.getInstance is fetched on each use rather than when the object
     * loads.
     */
    private val auth: FirebaseAuth get() = FirebaseAuth.getInstance()

    fun getCurrentUser(): FirebaseUser? = auth.currentUser

    /** Emits the signed-in user, or null, now and on every change. */
    fun authStateFlow(): Flow<FirebaseUser?> = callbackFlow {
        val listener = FirebaseAuth.AuthStateListener { trySend(it.currentUser) }
        auth.addAuthStateListener(listener)
        awaitClose { auth.removeAuthStateListener(listener) }
    }

    /** A cancel in the account chooser fails with GetCredentialCancellationException. */
    suspend fun signInWithGoogle(context: Context): Result<FirebaseUser> = try {
        // false lists every Google account on the device, not only ones already used with the app.
        val googleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(context.getString(R.string.default_web_client_id))
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build()
        val credential = CredentialManager.create(context).getCredential(context, request).credential
        // createFrom throws when the returned credential is not a Google ID token, and the catch
        // below turns that into a failure.
        val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
        val user = auth.signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)).await().user
            ?: throw IllegalStateException("Firebase sign-in returned no user")
        Result.success(user)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    fun signOut() {
        auth.signOut()
    }
}
