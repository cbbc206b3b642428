/*
 * Holds one stream option's display details, seeder count and provider, with default audio format
 * and URL.
 */
package com.example.model

data class StreamSource(
    val id: String,
    val name: String,
    val quality: String,
    val size: String,
    val seeders: Int,
    val provider: String,
    val audioFormat: String = "5.1 Dolby Atmos",
    val streamUrl: String = ""
)
