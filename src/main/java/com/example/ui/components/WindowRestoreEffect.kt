/*
 * On disposal, restores the orientation and display-cutout mode captured before playback, clears
 * keep-screen-on and shows the system bars again. The orientation step and the window steps each
 * have their own try block, so a failure in one still lets the other run.
 */
package com.example.ui.components

import android.app.Activity
import android.os.Build
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Restores the default orientation and window insets when the player is disposed.
 */
internal class WindowRestoreEffect(
    private val activity: Activity?,
    private val originalOrientation: Int,
    private val window: Window?,
    private val originalCutoutMode: Int
) : DisposableEffectResult {
    override fun dispose() {
        try {
            // A null activity skips the orientation restore without logging.
            activity?.setRequestedOrientation(originalOrientation)
        } catch (e: Exception) {
            android.util.Log.e("VideoPlayerDialog", "Failed to restore orientation: ${e.message}")
        }

        window?.let { win ->
            try {
                win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

                // layoutInDisplayCutoutMode exists only from API 28, so older devices keep their
                // current mode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val lp = win.attributes
                    // Reassigning the attributes is what applies the changed cutout mode to the
                    // window.
                    lp.layoutInDisplayCutoutMode = originalCutoutMode
                    win.attributes = lp
                }

                // Turns edge-to-edge layout back off, so content again sits inside the system
                // bars.
                WindowCompat.setDecorFitsSystemWindows(win, true)
                val windowInsetsController = WindowCompat.getInsetsController(win, win.decorView)
                windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
            } catch (e: Exception) {
                android.util.Log.e("VideoPlayerDialog", "Failed to restore window insets: ${e.message}")
            }
        }
    }
}
