/*
 * Draws one filter chip in a lazy row, reading its label by index from a shared list and marking
 * it selected when the label equals selectedFilter. A tap only reports the label through
 * onFilterSelect, and the chip shows as selected once the caller supplies a new selectedFilter.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.googleSansFontFamily
import com.example.ui.theme.TextSecondary

internal class LibraryFilterChip(
    private val items: List<Any?>,
    private val selectedFilter: String,
    private val onFilterSelect: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Entries must be Strings, because any other type fails this cast, and an index outside
        // items throws.
        val filter = items[index] as String
        val isSelected = filter == selectedFilter
        // Selected chips use a brighter fill (0.20 vs 0.06 alpha) and a stronger border gradient.
        // Clip precedes background so the fill keeps the 20dp rounded shape, and clickable
        // precedes padding so the padding counts as tap area.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(
                    if (isSelected) Color.White.copy(alpha = 0.20f)
                    else Color.White.copy(alpha = 0.06f)
                )
                .border(
                    width = 1.dp,
                    brush = if (isSelected) Brush.verticalGradient(
                        listOf(
                            Color.White.copy(alpha = 0.45f),
                            Color.White.copy(alpha = 0.15f)
                        )
                    ) else Brush.verticalGradient(
                        listOf(
                            Color.White.copy(alpha = 0.18f),
                            Color.White.copy(alpha = 0.04f)
                        )
                    ),
                    shape = RoundedCornerShape(20.dp)
                )
                .clickable { onFilterSelect(filter) }
                .padding(horizontal = 14.dp, vertical = 7.dp)
        ) {
            // Selected labels switch to white bold text, while the others use TextSecondary at
            // normal weight.
            Text(
                text = filter,
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = if (isSelected) Color.White else TextSecondary,
                    fontSize = 13.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    fontFamily = googleSansFontFamily
                )
            )
        }
    }
}
