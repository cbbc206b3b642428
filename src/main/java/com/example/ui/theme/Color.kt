package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Screen background and the text colours drawn on it.
val darkBg = Color(0xFF0C0E16)
val textPrimary = Color(0xFFF5F6FA)
val textMuted = Color(0xFF9A9EB2)
val TextSecondary = Color(0xFFB0B3C6)
