package com.example.data.scraper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * GET home page to obtain x-user header token.
 * Falls back to the cached token when no new token can be obtained.
 */
internal suspend fun MovieBoxScraper.getMovieBoxSessionToken(): String = withContext(Dispatchers.IO) {
    val now = System.currentTimeMillis()
    // The cached token is reused only while it has more than a minute left, so a token expiring in
    // 30 seconds is fetched again.
    if (cachedSessionToken.isNotBlank() && tokenExpiresAt > now + 60_000) return@withContext cachedSessionToken

    try {
        val clientToken = generateMovieBoxClientToken()
        val request = Request.Builder()
            .url("https://h5-api.aoneroom.com/wefeed-h5api-bff/home?host=mzfi.me")
            .header("Accept", "application/json, text/plain, */*")
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
            .header("Referer", "https://mzfi.me/")
            .header("Origin", "https://mzfi.me")
            .header("X-Client-Info", "{\"timezone\":\"Asia/Manila\"}")
            .header("X-Request-Lang", "en")
            .header("X-Client-Token", clientToken)
            .header("X-No-High-Risk-Restrict", "0")
            .header("X-Vip-Restrict", "0")
            .build()

        httpClient.newCall(request).execute().use { response ->
            // Parse trailers from home page response while we have it
            val bodyStr = response.body?.string().orEmpty()
            if (bodyStr.isNotBlank()) {
                parseTrailersFromHomeJson(bodyStr)
            }

            val xUser = response.header("x-user")
            if (!xUser.isNullOrBlank()) {
                val j = JSONObject(xUser)
                val token = j.optString("token")
                if (token.isNotBlank()) {
                    cachedSessionToken = token
                    // The one-hour expiry counts from before the request, so slow responses
                    // shorten the usable window.
                    tokenExpiresAt = now + 3_600_000 // ~1 hour
                    logD("MovieBoxScraper", "Obtained session token successfully")
                    return@use token
                }
            }
            // With no usable x-user token, the previous cached token is returned and its expiry is
            // left unchanged. That token may be expired or blank.
            cachedSessionToken
        }
    } catch (e: Exception) {
        // Network failures and malformed x-user JSON both fall back to the cached token.
        logW("MovieBoxScraper", "Failed to obtain session token: ${e.message}")
        cachedSessionToken
    }
}
