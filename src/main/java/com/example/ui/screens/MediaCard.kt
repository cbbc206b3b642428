/*
 * Draws one fixed-width poster card for a MediaItem and hands the whole item back to the caller's
 * onClick when tapped. The poster box keeps its size whether or not an image is present, so cards
 * line up evenly in a row.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.model.MediaItem
import com.example.ui.theme.googleSansFontFamily
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary

/**
 * A poster card with the title and the year and rating below it.
 */
@Composable
fun MediaCard(
    item: MediaItem,
    onClick: (MediaItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // Width is fixed at 118dp whatever modifier the caller passes. The click covers the poster and
    // both text lines, and it sends the item itself rather than its id.
    Column(
        modifier = modifier
            .width(118.dp)
            .clickable { onClick(item) },
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        // The dark fill and faint border show whenever there is no image, so an empty poster still
        // reads as a card.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(170.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF1C1C1E))
                .border(1.dp, Color.White.copy(alpha = 0.06f), RoundedCornerShape(12.dp))
        ) {
            // A blank posterUrl skips the image request, which leaves just the placeholder box.
            if (item.posterUrl.isNotBlank()) {
                AsyncImage(
                    model = item.posterUrl,
                    contentDescription = item.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
        Text(
            text = item.title,
            color = textPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = googleSansFontFamily,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Gives one line such as "2019 • ★ 7.4". Unlike the title it has no ellipsis, so a long
        // value is simply clipped at the card edge.
        Text(
            text = "${item.year} • ★ ${item.imdbRating}",
            color = textMuted,
            fontSize = 10.sp,
            fontFamily = googleSansFontFamily,
            maxLines = 1
        )
    }
}
