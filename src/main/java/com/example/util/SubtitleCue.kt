/*
 * Immutable value pairing one text with start and end times; equality compares all three fields.
 */
package com.example.util

data class SubtitleCue(
    val startMs: Long,
    val endMs: Long,
    val text: String
)
