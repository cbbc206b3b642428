/*
 * Supplies a reusable composable that draws a small, extra-bold "4K" text label with light
 * padding, setting no background or shape of its own.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object QualityBadgeContent {
    internal val fourK: @Composable () -> Unit = {
        Text(
            text = "4K",
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
            color = Color(0xFFFFD700),
            fontSize = 10.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}
