/*
 * Holds one cast member; character and photoUrl default to empty strings.
 */
package com.example.model

data class CastMember(
    val name: String,
    val character: String = "",
    val photoUrl: String = ""
)
