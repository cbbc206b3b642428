/*
 * Hosts the app's whole Compose UI: onCreate sets StreamHubApp as the content once, inside a dark
 * Material 3 color scheme that every screen below inherits.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import com.example.ui.StreamHubApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                StreamHubApp()
            }
        }
    }
}
