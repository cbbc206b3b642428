package com.example.ui

// Represents a selectable dub option
data class DubOption(
    val id: String,
    val name: String,
    val language: String,
    val subjectId: String,
    val detailPath: String = ""
)
