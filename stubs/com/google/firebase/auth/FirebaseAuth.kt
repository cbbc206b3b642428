// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), a sign-in service that
// can't be had here. It signs in the Google account that a Google ID token names (the token's
// claims, unverified) and tells its auth state listeners at once, on the calling thread.
package com.google.firebase.auth

import android.net.Uri
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseUser(val uid: String, val email: String?, val displayName: String?, val photoUrl: Uri?)

class AuthResult(val user: FirebaseUser?)

class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    /** The listener hears the current state now, and every change after. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = try {
        val claims = JSONObject(String(Base64.decode(credential.idToken!!.split('.')[1], Base64.URL_SAFE)))
        val user = FirebaseUser(
            claims.getString("sub"),
            claims.optString("email").ifEmpty { null },
            claims.optString("name").ifEmpty { null },
            claims.optString("picture").ifEmpty { null }?.let(Uri::parse)
        )
        setUser(user)
        Tasks.forResult(AuthResult(user))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    fun signOut() = setUser(null)

    private fun setUser(user: FirebaseUser?) {
        currentUser = user
        listeners.forEach { it.onAuthStateChanged(this) }
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
