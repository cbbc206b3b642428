/*
 * Holds one add-on's listing details, install state and supported content types.
 */
package com.example.model

/**
 * Callers may leave out iconName ("extension") and isOfficial (false).
 */
data class AddonItem(
    val id: String,
    val name: String,
    val description: String,
    val version: String,
    val iconName: String = "extension",
    val author: String,
    val isInstalled: Boolean,
    val types: List<String>,
    val isOfficial: Boolean = false
)
