/*
 * Draws one studio carousel chip for a list index. The item there is compared by id with the
 * active studio, and that single flag picks the fill, border, text colour and weight. Tapping
 * sends the item to onSelectStudio.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.model.StudioItem
import com.example.ui.theme.googleSansFontFamily

internal class StudioCarouselItemContent(
    private val items: List<StudioItem>,
    private val activeStudio: StudioItem,
    private val onSelectStudio: (StudioItem) -> Unit
) {
    /**
     * The scope parameter is unused in the body, and an index outside items throws.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {

        val item = items[index]
        // Selection compares ids only, so any item sharing activeStudio's id is drawn as selected.
        val isSelected = item.id == activeStudio.id
        // Keying remember on the callback and item keeps one onClick instance across
        // recompositions until either changes.
        val onClick =
            remember(onSelectStudio, item) { { onSelectStudio(item) } }
        // Selected chips fade from 32% to 16% white from top to bottom, and unselected ones from
        // 8% to 3%.
        val backgroundBrush = if (isSelected) {
            Brush.verticalGradient(
                colors = listOf(
                    Color.White.copy(alpha = 0.32f),
                    Color.White.copy(alpha = 0.16f)
                )
            )
        } else {
            Brush.verticalGradient(
                colors = listOf(
                    Color.White.copy(alpha = 0.08f),
                    Color.White.copy(alpha = 0.03f)
                )
            )
        }
        // The border uses the same scheme: 70% to 30% white when selected, 20% to 6% otherwise.
        val borderBrush = if (isSelected) {
            Brush.verticalGradient(
                colors = listOf(
                    Color.White.copy(alpha = 0.7f),
                    Color.White.copy(alpha = 0.3f)
                )
            )
        } else {
            Brush.verticalGradient(
                colors = listOf(
                    Color.White.copy(alpha = 0.2f),
                    Color.White.copy(alpha = 0.06f)
                )
            )
        }
        // Clip precedes background and clickable so both fill and ripple stay inside the rounded
        // corners, and padding follows clickable so the padded area also takes taps.
        Box(
            modifier = Modifier
                .height(36.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(brush = backgroundBrush)
                .border(
                    width = 1.dp, brush = borderBrush,
                    shape = RoundedCornerShape(14.dp)
                )
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 6.dp)
                .testTag("studio_carousel_item_${item.id}"),
            contentAlignment = Alignment.Center,
        ) {
            // Selected text is full white and bold; otherwise it is 75% white at medium weight.
            Text(
                text = item.name,
                style = MaterialTheme.typography.labelSmall.copy(
                    color = if (isSelected) Color.White else Color.White.copy(
                        alpha = 0.75f
                    ),
                    fontSize = 12.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                    fontFamily = googleSansFontFamily
                )
            )
        }
    }
}
