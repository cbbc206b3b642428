/*
 * Lists the groupings a studio can fall under, each with its display label.
 */
package com.example.model

enum class StudioCategory(val label: String) {
    ALL("All"),
    STREAMING("Streaming"),
    NETWORK("Network"),
    PRODUCTION("Production")
}
