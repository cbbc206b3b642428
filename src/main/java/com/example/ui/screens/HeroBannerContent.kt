/*
 * Renders an auto-rotating banner over a list of media items. An index held in composition state
 * advances every six seconds inside a LaunchedEffect and picks the item AnimatedContent shows,
 * with HeroBannerTransition animating each change. Each shown item gets a cropped image, a
 * darkening gradient, a text column with logo or title, genres and year, and two pill buttons
 * built by HeroBannerButton. A row of dots in the top end corner reads the same index. Both the
 * index and the rotation loop are keyed on the list, so a new list starts again at its first item.
 */
package com.example.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.model.MediaItem
import com.example.ui.components.HeroBannerTransition
import com.example.ui.components.MediaClickAction
import com.example.ui.components.MediaPlayAction
import com.example.ui.theme.darkBg
import com.example.ui.theme.googleSansFontFamily
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import kotlinx.coroutines.delay

/**
 * The "Trending This Week" banner: one item at a time, moving on every 6 seconds, with its logo
 * (or title), genres and year, and Play and My List buttons. Tapping elsewhere opens the item.
 */
@Composable
fun HeroBannerContent(
    items: List<MediaItem>,
    onPlayClick: (MediaItem) -> Unit,
    onToggleLibrary: (MediaItem) -> Unit,
    onItemClick: (MediaItem) -> Unit
) {
    // Keyed on the list, so a new list resets the index to 0 instead of carrying over a position
    // from the old one.
    var index by remember(items) { mutableIntStateOf(0) }
    // Restarted, with the old loop cancelled, whenever the list changes. With zero or one item the
    // loop body never runs, so nothing rotates.
    LaunchedEffect(items) {
        while (items.size > 1) {
            delay(6000)
            // Wraps around: with 4 items the index goes 0, 1, 2, 3, 0.
            index = (index + 1) % items.size
        }
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .height(420.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xFF141724))
            .testTag("hero_banner")
    ) {
        // The target changes whenever the index does. The content lambda receives the item of each
        // state it renders, so during a transition the outgoing and incoming banners each draw
        // their own item.
        AnimatedContent(
            targetState = items[index],
            transitionSpec = HeroBannerTransition,
            label = "HeroBanner"
        ) { item ->
            val onOpen = remember(onItemClick, item) { MediaClickAction(onItemClick, item) }
            // The whole banner area opens the item. The buttons inside have their own clickables,
            // which receive taps on them.
            Box(modifier = Modifier.fillMaxSize().clickable(onClick = onOpen)) {
                // The backdrop is used first, then the poster. With both blank, only the dark box
                // colour remains.
                val image = item.backdropUrl.ifBlank { item.posterUrl }
                if (image.isNotBlank()) {
                    AsyncImage(
                        model = image,
                        contentDescription = item.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
                // Drawn over the image: clear at the top and reaching the screen background colour
                // at the bottom, behind the text column.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Brush.verticalGradient(listOf(Color.Transparent, darkBg.copy(alpha = 0.6f), darkBg)))
                )
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(
                        text = "TRENDING THIS WEEK",
                        color = Color(0xFFE50914),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = googleSansFontFamily,
                        letterSpacing = 1.sp
                    )
                    // A non-blank logo replaces the text title. isNullOrBlank also treats a null
                    // logo as absent.
                    if (!item.logoUrl.isNullOrBlank()) {
                        // Fit keeps the whole logo inside a 56dp-high box at 70% width, anchored
                        // to the start.
                        AsyncImage(
                            model = item.logoUrl,
                            contentDescription = item.title,
                            modifier = Modifier.height(56.dp).fillMaxWidth(0.7f),
                            alignment = Alignment.CenterStart,
                            contentScale = ContentScale.Fit
                        )
                    } else {
                        Text(
                            text = item.title,
                            color = textPrimary,
                            fontSize = 28.sp,
                            fontWeight = FontWeight.Black,
                            fontFamily = googleSansFontFamily,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // Shows up to three genres plus the year, with blanks dropped. For example,
                    // genres Drama, Crime, Thriller and Mystery with a blank year give "Drama •
                    // Crime • Thriller".
                    Text(
                        text = (item.genres.take(3) + item.year).filter { it.isNotBlank() }.joinToString(" • "),
                        color = textMuted,
                        fontSize = 12.sp,
                        fontFamily = googleSansFontFamily,
                        maxLines = 1
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Both actions are remembered per callback and item, so the buttons keep
                        // stable click objects while the same item is shown.
                        val onPlay = remember(onPlayClick, item) { MediaPlayAction(onPlayClick, item) }
                        val onLibrary = remember(onToggleLibrary, item) { ToggleLibraryAction(onToggleLibrary, item) }
                        HeroBannerButton("Play", Icons.Default.PlayArrow, Color.White, Color.Black, onPlay)
                        // The icon follows inLibrary as read at this composition: a check when the
                        // item is already in the list, a plus otherwise.
                        HeroBannerButton(
                            "My List",
                            if (item.inLibrary) Icons.Default.Check else Icons.Default.Add,
                            Color.White.copy(alpha = 0.16f),
                            Color.White,
                            onLibrary
                        )
                    }
                }
            }
        }

        // One dot per item, the current one wider and brighter.
        Row(
            modifier = Modifier.align(Alignment.TopEnd).padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // The current index gets a 16dp by 6dp dot at 95% alpha, and the others get 6dp dots
            // at 40%. The circle clip turns the wide dot into a pill.
            items.indices.forEach { i ->
                Box(
                    modifier = Modifier
                        .size(width = if (i == index) 16.dp else 6.dp, height = 6.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = if (i == index) 0.95f else 0.4f))
                )
            }
        }
    }
}

/**
 * A pill-shaped icon-and-label button whose colours come from the caller. Play passes a white fill
 * with black content, and My List passes a translucent white fill with white content.
 */
@Composable
private fun HeroBannerButton(
    label: String,
    icon: ImageVector,
    background: Color,
    content: Color,
    onClick: () -> Unit
) {
    // The clip comes before background and clickable, so the fill and the ripple follow the 22dp
    // corners. Padding after clickable keeps the padded area tappable.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(22.dp))
            .background(background)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Icon(icon, contentDescription = null, tint = content, modifier = Modifier.size(20.dp))
        Text(text = label, color = content, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = googleSansFontFamily)
    }
}
