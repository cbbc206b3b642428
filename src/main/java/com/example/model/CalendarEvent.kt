/*
 * Holds one scheduled calendar entry for a media item, with its date stored as separate display
 * parts.
 */
package com.example.model

/**
 * hasReminder is false unless set.
 */
data class CalendarEvent(
    val id: String,
    val mediaId: String,
    val title: String,
    val subTitle: String,
    val dateDisplay: String,
    val dayOfWeek: String,
    val dayOfMonth: Int,
    val monthYear: String,
    val posterUrl: String,
    val type: MediaType,
    val hasReminder: Boolean = false
)
