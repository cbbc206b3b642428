/*
 * Holds discover filter choices: no type, the Popular catalog and All genres by default.
 */
package com.example.ui

import com.example.model.MediaType

data class DiscoverFilter(
    val type: MediaType? = null,
    val catalog: String = "Popular",
    val genre: String = "All"
)
