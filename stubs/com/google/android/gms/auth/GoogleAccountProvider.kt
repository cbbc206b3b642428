// Stand-in for the Google account provider of Google Play services, which Credential Manager
// (androidx.credentials) asks for a Google ID token; part of the sign-in service, which can't be
// had here. The library finds it by name, as it finds the play-services-auth provider: the manifest
// Robolectric reads (src/main/android-res.sh) names it under androidx.credentials.CREDENTIAL_PROVIDER_KEY.
// No account chooser is shown: it hands out an unsigned ID token (JWT form) naming [account], the
// account the user picks; with none picked, the user has dismissed the chooser and the request is
// cancelled.
package com.google.android.gms.auth

import android.content.Context
import android.net.Uri
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject

class GoogleAccountProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {

    /** A Google account on the device; id is its stable subject id. */
    class Account(val id: String, val email: String, val displayName: String?, val photoUrl: String? = null)

    companion object {
        /** The account the user picks in the chooser; null: the user dismisses it. */
        @Volatile
        var account: Account? = Account("100000000000000000001", "user@example.com", "StreamHub User")
    }

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) {
        val option = request.credentialOptions
            .firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
            ?.let { GetGoogleIdOption.createFrom(it.requestData) }
        val picked = account
        executor.execute {
            when {
                option == null -> callback.onError(NoCredentialException("No Google ID option in the request"))
                picked == null -> callback.onError(GetCredentialCancellationException("Account chooser dismissed"))
                else -> callback.onResult(GetCredentialResponse(credentialFor(picked, option)))
            }
        }
    }

    private fun credentialFor(account: Account, option: GetGoogleIdOption): GoogleIdTokenCredential {
        val claims = JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", option.serverClientId)
            .put("sub", account.id)
            .put("email", account.email)
            .putOpt("name", account.displayName)
            .putOpt("picture", account.photoUrl)
        val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        val header = Base64.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray(), flags)
        val payload = Base64.encodeToString(claims.toString().toByteArray(), flags)
        return GoogleIdTokenCredential.Builder()
            .setId(account.email)
            .setIdToken("$header.$payload.")
            .setDisplayName(account.displayName)
            .setProfilePictureUri(account.photoUrl?.let(Uri::parse))
            .build()
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException("Google accounts are not created here")) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>
    ) = executor.execute { callback.onResult(null) }
}
