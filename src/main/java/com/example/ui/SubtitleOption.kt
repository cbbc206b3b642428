/*
 * Immutable value describing one subtitle track; equality compares id, language and URL together.
 */
package com.example.ui

data class SubtitleOption(
    val id: String,
    val language: String,
    val url: String
)
