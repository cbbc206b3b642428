/*
 * Builds the Continue Watching row as a function over a LazyListScope: invoking it adds one lazy
 * item per entry of the list it was built with, taking keys and content types from the shared
 * MediaItemIdKey and MediaItemContentType functions. Each card is a 220dp column holding a 124dp
 * image box, a title line and a subtitle line, and a tap hands the item to the supplied callback.
 * The instance keeps only that list and callback, so showing a different list means building a new
 * instance.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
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
 * Row content of Continue Watching: one backdrop card per item, with the watched share as a bar
 * and the episode reached for series.
 */
internal class ContinueWatchingItems(
    private val continueWatchingList: List<MediaItem>,
    private val onContinueWatchingClick: (MediaItem) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Key, content type and content are all resolved by index against the same list.
        scope.items(
            count = continueWatchingList.size,
            key = { index -> MediaItemIdKey(continueWatchingList[index]) },
            contentType = { index -> MediaItemContentType(continueWatchingList[index]) }
        ) { index ->
            val item = continueWatchingList[index]
            // Remembered per callback and item, so the clickable modifier gets the same action
            // object across recompositions and a new one only when either of them changes.
            val onClick = remember(onContinueWatchingClick, item) {
                ContinueWatchingClickAction(onContinueWatchingClick, item)
            }
            Column(
                modifier = Modifier
                    .width(220.dp)
                    .clickable(onClick = onClick),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(124.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFF1C1C1E))
                ) {
                    // The backdrop is used first and the poster only when the backdrop is blank.
                    // When both are blank no image is drawn and the dark box background shows
                    // through.
                    val image = item.backdropUrl.ifBlank { item.posterUrl }
                    if (image.isNotBlank()) {
                        AsyncImage(
                            model = image,
                            contentDescription = item.title,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }
                    // Declared after the image so it is drawn on top of it, centred in the box.
                    Icon(
                        imageVector = Icons.Default.PlayCircle,
                        contentDescription = null,
                        tint = Color.White.copy(alpha = 0.9f),
                        modifier = Modifier.size(40.dp).align(Alignment.Center)
                    )
                    // A 4dp translucent track along the bottom edge. Its inner box fills a share
                    // of the width equal to the watched fraction.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .fillMaxWidth()
                            .height(4.dp)
                            .background(Color.White.copy(alpha = 0.25f))
                    ) {
                        // A missing progress counts as 0, and values are clamped to 0..1. For
                        // example, 0.35 fills 35% of the card width, and 1.4 fills all of it.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth((item.continueWatchingProgress ?: 0f).coerceIn(0f, 1f))
                                .fillMaxHeight()
                                .background(Color(0xFFE50914))
                        )
                    }
                }
                Text(
                    text = item.title,
                    color = textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = googleSansFontFamily,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Read into a local so the null check smart-casts. A season and episode give "S2
                // E5", a season with no episode shows "S2 E1", and no season falls back to the
                // media type's display name.
                val season = item.continueWatchingSeason
                Text(
                    text = if (season != null) "S$season E${item.continueWatchingEpisode ?: 1}" else item.type.displayName,
                    color = textMuted,
                    fontSize = 11.sp,
                    fontFamily = googleSansFontFamily,
                    maxLines = 1
                )
            }
        }
    }
}
