/*
 * Immutable value for one stream quality; equality compares label, resolution and URL together.
 */
package com.example.ui

data class StreamQualityOption(
    val label: String,
    val resolution: Int,
    val url: String
)
