package com.example.data.scraper

/**
 * A class that represents a direct playable video stream URL.
 * Passed with the request headers to send when fetching it.
 */
data class ScrapedStream(
    val id: String,
    val name: String,
    val quality: String,
    val resolution: Int,
    val format: String,
    val url: String,
    val language: String,
    val sizeFormatted: String,
    val headers: Map<String, String> = mapOf(
        "Referer" to "https://mzfi.me/",
        "Origin" to "https://mzfi.me",
        "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
    )
)
