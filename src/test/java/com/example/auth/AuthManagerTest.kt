/*
 * Checks AuthManager's Google sign-in and sign-out under Robolectric. setUp turns off the
 * framework credential service and signs out, so each test starts with no user. The first test
 * sets GoogleAccountProvider.account and records every state authStateFlow emits across a sign-in
 * and a sign-out. The second sets the account to null and expects a cancellation error with nobody
 * signed in. useGoogleAccountStandIn is a top-level function, so other test classes can call it
 * too.
 */
package com.example.auth

import android.content.Context
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.auth.GoogleAccountProvider
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowServiceManager

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class AuthManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        useGoogleAccountStandIn()
        AuthManager.signOut()
    }

    @Test
    fun signInEmitsTheUserAndSignOutEmitsNull() = runTest {
        GoogleAccountProvider.account = GoogleAccountProvider.Account("42", "ada@example.com", "Ada", "https://example.com/ada.png")
        val states = mutableListOf<FirebaseUser?>()
        // The unconfined dispatcher runs the collector at once on each emission, so states records
        // every value in order. backgroundScope cancels the collection when runTest ends.
        backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) { AuthManager.authStateFlow().toList(states) }

        val user = AuthManager.signInWithGoogle(context).getOrThrow()
        assertEquals(listOf("42", "ada@example.com", "Ada", "https://example.com/ada.png"),
            listOf(user.uid, user.email, user.displayName, user.photoUrl.toString()))
        // The same FirebaseUser object must come back from getCurrentUser, not an equal copy.
        assertSame(user, AuthManager.getCurrentUser())

        AuthManager.signOut()
        // The first null is the state left by setUp's sign-out, then the signed-in user, then null
        // after signOut.
        assertEquals(listOf(null, user, null), states)
        assertNull(AuthManager.getCurrentUser())
    }

    @Test
    fun cancelledSignInFailsWithCancellationAndSignsNoOneIn() = runTest {
        val picked = GoogleAccountProvider.account
        // A null account is the case that must end in GetCredentialCancellationException. The
        // finally block restores the previous account because it is shared static state.
        GoogleAccountProvider.account = null
        try {
            val error = AuthManager.signInWithGoogle(context).exceptionOrNull()
            assertTrue(error.toString(), error is GetCredentialCancellationException)
            assertNull(AuthManager.getCurrentUser())
        } finally {
            GoogleAccountProvider.account = picked
        }
    }
}

/**
 * Robolectric's SDK 35 offers a framework credential service that never answers. Without it,
 * Credential Manager takes the provider the manifest names, as on Android 13 and older: the
 * Google account stand-in.
 */
fun useGoogleAccountStandIn() = ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
