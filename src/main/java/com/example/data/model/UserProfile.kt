/*
 * Describes a user account and its VIP status as immutable values.
 */
package com.example.data.model

/**
 * Among the text fields, only userId, createdAt and updatedAt are non-null and default to empty;
 * the VIP details stay null unless set.
 */
data class UserProfile(
    val userId: String = "",
    val email: String? = null,
    val displayName: String? = null,
    val photoUrl: String? = null,
    val isVip: Boolean = false,
    val vipPlan: String? = null,
    val vipPaymentMethod: String? = null,
    val vipExpiresAt: String? = null,
    val createdAt: String = "",
    val updatedAt: String = ""
)
