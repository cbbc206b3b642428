/*
 * Describes one VIP plan, with its price held in whole pesos.
 */
package com.example.data.model

/**
 * Only isPopular has a default, so every other field must be supplied.
 */
data class VipPlan(
    val id: String,
    val title: String,
    val durationLabel: String,
    val pricePeso: Int,
    val isPopular: Boolean = false,
    val description: String
)
