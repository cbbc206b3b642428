/*
 * Lists the kinds of media, each paired with a human-readable label.
 */
package com.example.model

enum class MediaType(val displayName: String) {
    MOVIE("Movie"),
    SERIES("Series"),
    CHANNEL("Channel"),
    ANIME("Anime")
}
