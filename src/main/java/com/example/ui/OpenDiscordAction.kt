/*
 * Opens a fixed Discord link in an external viewer through an ACTION_VIEW intent on the supplied
 * context.
 */
package com.example.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

internal class OpenDiscordAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://discord.gg/"))
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, "Could not open Discord link", Toast.LENGTH_SHORT).show()
        }
    }
}
