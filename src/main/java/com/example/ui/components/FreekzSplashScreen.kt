/*
 * Fills the screen with the dark theme background and centres a column holding the app name, read
 * from string resources, above PulseRippleLoadingIndicator, 28 dp apart. It takes no parameters
 * and keeps no state, so it only draws. The splash_screen test tag on the outer box lets UI tests
 * find the screen.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.ui.theme.darkBg
import com.example.ui.theme.googleSansFontFamily
import com.example.ui.theme.textPrimary

/**
 * Shown while the app loads: the app's name above the pulsing loader.
 */
@Composable
fun FreekzSplashScreen() {
    // fillMaxSize comes before background, so the dark colour covers the whole screen, and
    // contentAlignment centres the column both ways.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(darkBg)
            .testTag("splash_screen"),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(28.dp)
        ) {
            Text(
                text = stringResource(R.string.app_name),
                color = textPrimary,
                fontSize = 36.sp,
                fontWeight = FontWeight.Black,
                fontFamily = googleSansFontFamily,
                letterSpacing = 1.sp
            )
            PulseRippleLoadingIndicator()
        }
    }
}
