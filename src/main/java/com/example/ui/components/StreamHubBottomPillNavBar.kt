/*
 * Draws a floating, rounded bottom navigation bar with five tab icons and reports taps back to the
 * caller. The composable holds no selection state of its own: the highlighted item comes only from
 * currentTab, and a tap only calls onTabSelected, so the caller must update currentTab for the
 * highlight to move. Each item's tint, indicator gradient and indicator border animate between
 * selected and unselected colors.
 */
package com.example.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.ui.NavigationTab

/**
 * Stateless; recomposing with a new currentTab restarts the four color animations of every item
 * whose selection changed. Tapping the item that is already selected still calls onTabSelected.
 */
@Composable
fun StreamHubBottomPillNavBar(
    currentTab: NavigationTab,
    onTabSelected: (NavigationTab) -> Unit,
    modifier: Modifier = Modifier
) {
    // Fixed order of five items sets both left-to-right placement and the slot each item's
    // animation state keeps across recompositions. The Home label is attached to
    // NavigationTab.BOARD. If currentTab equals none of these five tabs, every item shows its
    // unselected look.
    val navItems = listOf(
        BottomPillNavItem(
            tab = NavigationTab.BOARD,
            selectedIcon = Icons.Filled.Home,
            unselectedIcon = Icons.Outlined.Home,
            contentDescription = "Home"
        ),
        BottomPillNavItem(
            tab = NavigationTab.DISCOVER,
            selectedIcon = Icons.Filled.Explore,
            unselectedIcon = Icons.Outlined.Explore,
            contentDescription = "Discover"
        ),
        BottomPillNavItem(
            tab = NavigationTab.SHORTS,
            selectedIcon = Icons.Filled.PlayCircle,
            unselectedIcon = Icons.Outlined.PlayCircle,
            contentDescription = "Shorts"
        ),
        BottomPillNavItem(
            tab = NavigationTab.LIBRARY,
            selectedIcon = Icons.Filled.VideoLibrary,
            unselectedIcon = Icons.Outlined.VideoLibrary,
            contentDescription = "Library"
        ),
        BottomPillNavItem(
            tab = NavigationTab.STUDIO,
            selectedIcon = Icons.Filled.Movie,
            unselectedIcon = Icons.Outlined.Movie,
            contentDescription = "Studio"
        )
    )

    // Outer bar corner radius; it is reused for the shadow, clip and border so all three follow
    // the same outline.
    val navShape = RoundedCornerShape(32.dp)
    // Smaller radius for the per-item highlight.
    val indicatorShape = RoundedCornerShape(20.dp)

    // Full-width wrapper that applies the system navigation bar inset and centers the bar. The
    // inner container has no width fill, so it wraps its row: 5 items of 52dp plus 4 gaps of 4dp
    // plus 6dp padding on each side gives a 288dp bar.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // Floating Glossy Glass Container
        Box(
            modifier = Modifier
                .shadow(
                    elevation = 20.dp,
                    shape = navShape,
                    ambientColor = Color(0x55000000),
                    spotColor = Color(0x99000000)
                )
                .clip(navShape)
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0xFF22273B).copy(alpha = 0.72f),
                            Color(0xFF101322).copy(alpha = 0.86f)
                        )
                    )
                )
                .border(
                    width = 1.dp,
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color.White.copy(alpha = 0.38f),
                            Color.White.copy(alpha = 0.09f)
                        )
                    ),
                    shape = navShape
                )
                .padding(horizontal = 6.dp, vertical = 5.dp)
                .testTag("streamhub_bottom_navbar"),
            contentAlignment = Alignment.TopStart
        ) {
            // The row's height is the item height of 44dp, so with 5dp vertical padding the bar is
            // 54dp tall.
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // isSelected is true for at most one item, since each tab appears once in the
                // list.
                navItems.forEach { item ->
                    val isSelected = currentTab == item.tab

                    // Animate colors
                    val iconColor by animateColorAsState(
                        targetValue = if (isSelected) Color.White else Color.White.copy(alpha = 0.48f),
                        animationSpec = tween(durationMillis = 180),
                        label = "NavIconTint"
                    )

                    // When unselected, the top and bottom gradient stops are both transparent, so
                    // only the icon shows. When selected, the indicator fades from 0.22 to 0.10
                    // white alpha, top to bottom.
                    val bgColorTop by animateColorAsState(
                        targetValue = if (isSelected) Color.White.copy(alpha = 0.22f) else Color.Transparent,
                        animationSpec = tween(durationMillis = 180),
                        label = "NavBgTop"
                    )

                    val bgColorBottom by animateColorAsState(
                        targetValue = if (isSelected) Color.White.copy(alpha = 0.10f) else Color.Transparent,
                        animationSpec = tween(durationMillis = 180),
                        label = "NavBgBottom"
                    )

                    // All four animations use the same 180ms tween, so tint, fill and border
                    // change together.
                    val indicatorBorderColor by animateColorAsState(
                        targetValue = if (isSelected) Color.White.copy(alpha = 0.38f) else Color.Transparent,
                        animationSpec = tween(durationMillis = 180),
                        label = "NavIndicatorBorder"
                    )

                    // Clip comes before background and clickable, so both the gradient and the
                    // press ripple stay inside the 20dp rounded indicator. The test tag is the
                    // lowercased tab name, so BOARD gives "nav_tab_board".
                    Box(
                        modifier = Modifier
                            .width(52.dp)
                            .height(44.dp)
                            .clip(indicatorShape)
                            .background(
                                brush = Brush.verticalGradient(
                                    colors = listOf(bgColorTop, bgColorBottom)
                                )
                            )
                            .border(
                                width = 1.dp,
                                color = indicatorBorderColor,
                                shape = indicatorShape
                            )
                            .clickable {
                                // Reports the tab only. Nothing here changes isSelected until the
                                // caller passes the new currentTab back in.
                                onTabSelected(item.tab)
                            }
                            .testTag("nav_tab_${item.tab.name.lowercase()}"),
                        contentAlignment = Alignment.Center
                    ) {
                        // Swaps between the filled icon when selected and the outlined icon
                        // otherwise. The swap is immediate, while the tint animates. The label is
                        // exposed as the icon's accessibility description.
                        Icon(
                            imageVector = if (isSelected) item.selectedIcon else item.unselectedIcon,
                            contentDescription = item.contentDescription,
                            modifier = Modifier.size(24.dp),
                            tint = iconColor
                        )
                    }
                }
            }
        }
    }
}
