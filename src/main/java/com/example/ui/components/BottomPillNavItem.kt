/*
 * Holds one bottom navigation entry: its tab, two icons and a content description string.
 */
package com.example.ui.components

import androidx.compose.ui.graphics.vector.ImageVector
import com.example.ui.NavigationTab

data class BottomPillNavItem(
    val tab: NavigationTab,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
    val contentDescription: String
)
