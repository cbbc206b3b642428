/*
 * Lists the catalog categories, each paired with a human-readable label for display.
 */
package com.example.model

enum class CatalogType(val displayName: String) {
    POPULAR("Popular"),
    TRENDING("Trending"),
    TOP_RATED("Top Rated"),
    CINEMETA("Cinemeta"),
    NEW_RELEASES("New Releases")
}
