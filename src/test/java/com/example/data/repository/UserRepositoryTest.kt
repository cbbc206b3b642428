package com.example.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.auth.AuthManager
import com.example.auth.useGoogleAccountStandIn
import com.example.data.model.SyncedContinueWatchingItem
import com.example.data.model.SyncedWatchlistItem
import com.example.data.model.UserProfile
import com.google.android.gms.auth.GoogleAccountProvider
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class UserRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * JUnit makes a new test instance for each test, so each test gets its own repository built on
     * the application context.
     */
    private val repo = UserRepository(context)
    /**
     * Set by signIn before every test from the signed-in user's uid, so it is always ready when a
     * test body runs.
     */
    private lateinit var uid: String

    @Before
    fun signIn() = runBlocking {
        useGoogleAccountStandIn()
        GoogleAccountProvider.account = GoogleAccountProvider.Account("7", "bo@example.com", "Bo")
        uid = AuthManager.signInWithGoogle(context).getOrThrow().uid
    }

    @Test
    fun profileSavedIsReadBackThroughItsFlow() = runTest {
        repo.saveUserProfile(UserProfile(uid, "bo@example.com", "Bo", null, false))
        val profile = repo.getUserProfileFlow(uid).first()!!
        // The null photo URL given on save reads back as an empty string.
        assertEquals(listOf(uid, "bo@example.com", "Bo", ""), listOf(profile.userId, profile.email, profile.displayName, profile.photoUrl))
        assertFalse(profile.isVip)
        // The test gives no timestamps, so both come from the repository's save.
        assertTrue(profile.createdAt.isNotBlank() && profile.updatedAt.isNotBlank())
    }

    @Test
    fun activateVipPlanMergesIntoTheProfileAndUpdateVipStatusTurnsItOff() = runTest {
        repo.saveUserProfile(UserProfile(uid, "bo@example.com", "Bo"))
        // Activation merges the plan into the saved profile, so the display name and email from
        // the earlier save survive, as checked below.
        repo.activateVipPlan(uid, "Monthly", "GCash")
        val vip = repo.getUserProfileFlow(uid).first()!!
        assertEquals(listOf(true, "Monthly", "GCash", "Bo", "bo@example.com"),
            listOf(vip.isVip, vip.vipPlan, vip.vipPaymentMethod, vip.displayName, vip.email))
        // The expiry is kept as a string of epoch millis and must lie more than 29 days ahead, so
        // a 30-day plan passes.
        assertTrue(vip.vipExpiresAt!!.toLong() > System.currentTimeMillis() + 29L * 24 * 60 * 60 * 1000)

        repo.updateVipStatus(uid, false)
        assertFalse(repo.getUserProfileFlow(uid).first()!!.isVip)
    }

    @Test
    fun watchlistAddAndRemoveAreSeenByItsFlow() = runTest {
        val seen = mutableListOf<List<SyncedWatchlistItem>>()
        // Unconfined dispatching starts collection at once, before the first write, so the initial
        // empty list is recorded and each write's emission is captured in order.
        backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) { repo.getWatchlistFlow(uid).toList(seen) }
        repo.addToWatchlist(uid, SyncedWatchlistItem("m2", "Second"))
        repo.addToWatchlist(uid, SyncedWatchlistItem("m1", "First", type = "TV_SHOW", year = "2024", rating = 7.5))
        repo.removeFromWatchlist(uid, "m2")

        // The emissions are the initial empty list, then one after each of the three writes; m1 is
        // listed ahead of m2 although it was added later.
        assertEquals(listOf(listOf(), listOf("m2"), listOf("m1", "m2"), listOf("m1")), seen.map { l -> l.map { it.mediaId } })
        val first = seen.last().single()
        assertEquals(listOf("First", "TV_SHOW", "2024", 7.5), listOf(first.title, first.type, first.year, first.rating))
        assertTrue(first.addedAt.isNotBlank())
    }

    @Test
    fun continueWatchingSaveClampsProgressAndRemoveIsSeenByItsFlow() = runTest {
        val seen = mutableListOf<List<SyncedContinueWatchingItem>>()
        backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) { repo.getContinueWatchingFlow(uid).toList(seen) }
        // Progress 1.7 is saved as 1.0 and -0.2 as 0.0, as the assertions below show; the second
        // save of f1 replaces the first rather than adding a row.
        repo.saveContinueWatching(uid, SyncedContinueWatchingItem("s1", "Show", progress = 1.7, seasonNumber = 2, episodeNumber = 3, episodeTitle = "Pilot"))
        repo.saveContinueWatching(uid, SyncedContinueWatchingItem("f1", "Film", progress = -0.2))
        repo.saveContinueWatching(uid, SyncedContinueWatchingItem("f1", "Film", progress = 0.4))
        repo.removeFromContinueWatching(uid, "s1")

        // The third emission follows the first two saves and lists the film before the show.
        val (film, show) = seen[2]
        assertEquals(listOf(0.0, 1.0), listOf(film.progress, show.progress))
        assertEquals(listOf(null, null, 2, 3, "Pilot"), listOf(film.seasonNumber, film.episodeNumber, show.seasonNumber, show.episodeNumber, show.episodeTitle))
        assertEquals(listOf("f1" to 0.4), seen.last().map { it.mediaId to it.progress })
        // Five emissions: the initial empty list, three saves and the removal.
        assertEquals(5, seen.size)
    }

    @Test
    fun writesForAnotherUserOrWhenSignedOutAreRefused() = runTest {
        val writes = listOf<suspend (String) -> Unit>(
            { repo.saveUserProfile(UserProfile(it)) },
            { repo.activateVipPlan(it, "Monthly", "GCash") },
            { repo.addToWatchlist(it, SyncedWatchlistItem("m1")) },
            { repo.removeFromWatchlist(it, "m1") },
            { repo.saveContinueWatching(it, SyncedContinueWatchingItem("m1")) }
        )
        // Each write aimed at a uid other than the signed-in one must throw IllegalStateException.
        writes.forEach { assertTrue(runCatching { it("someone-else") }.exceptionOrNull() is IllegalStateException) }
        // Reads for another uid do not throw; they give null or an empty list.
        assertEquals(null, repo.getUserProfileFlow("someone-else").first())
        assertEquals(listOf<SyncedWatchlistItem>(), repo.getWatchlistFlow("someone-else").first())

        AuthManager.signOut()
        // Once signed out, writes are refused even for the uid that was signed in.
        writes.forEach { assertTrue(runCatching { it(uid) }.exceptionOrNull() is IllegalStateException) }
    }
}
