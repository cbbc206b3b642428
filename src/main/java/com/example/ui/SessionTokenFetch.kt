/*
 * Requests a session token, silently discarding any exception the scraper throws.
 */
package com.example.ui

import com.example.data.scraper.MovieBoxScraper

internal suspend fun fetchSessionToken() {
    try {
        MovieBoxScraper.fetchMovieBoxSessionToken()
    } catch (e: Exception) {}
}
