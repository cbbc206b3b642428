package com.example.ads

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens the app's ad link (a smartlink) in the browser around a user action, at most once per
 * interval. The ad network behind the link is no part of the app: the link is a setting, and the
 * action always runs whether or not the link opens.
 */
object SmartlinkManager {

    // The ad link that is opened; blank opens nothing.
    var smartlinkUrl = "https://smartlink.example/"

    // The least time between two openings, so that not every tap leaves the app.
    var intervalMs = 5 * 60_000L

    private var lastOpenedAt = 0L

    /** Opens the link when it is due, then runs the action. */
    fun triggerSmartlink(context: Context, action: () -> Unit) {
        openIfDue(context)
        action()
    }

    /** A tap on the player's surface: opens the link when it is due. */
    fun onUserTap(context: Context) {
        openIfDue(context)
    }

    private fun openIfDue(context: Context) {
        val now = System.currentTimeMillis()
        if (smartlinkUrl.isBlank() || now - lastOpenedAt < intervalMs) return
        lastOpenedAt = now
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(smartlinkUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            // No browser: the action still runs.
        }
    }
}
