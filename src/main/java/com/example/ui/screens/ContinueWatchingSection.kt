/*
 * Renders a "Continue Watching" block: a bold title row above a horizontally scrolling row of
 * cards, stacked in a column with 12 dp between them. The list and click callback given at
 * construction are passed unchanged to ContinueWatchingItems, which supplies the LazyRow content.
 * invoke takes a LazyItemScope, so it runs from inside a lazy list item.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.MediaItem
import com.example.ui.theme.googleSansFontFamily
import com.example.ui.theme.textPrimary

/**
 * Holds only the list and the callback; the UI is rebuilt from them on each invoke.
 */
internal class ContinueWatchingSection(
    private val continueWatchingList: List<MediaItem>,
    private val onContinueWatchingClick: (MediaItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The 16 dp horizontal padding matches the LazyRow's content padding, so the title
            // lines up with the first card.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Starts from titleLarge and overrides color, size, weight and font family,
                // keeping the theme's other text settings.
                Text(
                    text = "Continue Watching",
                    style = MaterialTheme.typography.titleLarge.copy(
                        color = textPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = googleSansFontFamily
                    )
                )
            }
            // Content padding, not a padding modifier, lets cards scroll through the 16 dp edges
            // while the first and last ones rest 16 dp in.
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                content = ContinueWatchingItems(continueWatchingList, onContinueWatchingClick)
            )
        }
    }
}
