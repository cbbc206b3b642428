/*
 * Defines the app's navigation tabs, each paired with the text label it displays.
 */
package com.example.ui

enum class NavigationTab(val label: String) {
    /**
     * The BOARD entry is labelled "Home" rather than by its own name.
     */
    BOARD("Home"),
    DISCOVER("Discover"),
    SHORTS("Shorts"),
    LIBRARY("Library"),
    STUDIO("Studio")
}
