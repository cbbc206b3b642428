/*
 * Shows one of three states for a search inside a full-screen box: a centred loader while
 * isSearching is true, a centred message when there are no results, or a scrolling list of result
 * rows. The query and results come from the caller, and only the per-row click handlers are
 * remembered here. Taps leave through onMediaClick with the item's id, or through onPlayMedia with
 * the whole item.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.model.MediaItem
import com.example.ui.components.MediaPlayAction
import com.example.ui.components.PulseRippleLoadingIndicator
import com.example.ui.theme.darkBg
import com.example.ui.theme.googleSansFontFamily
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary

/**
 * Search results: the loader while a search runs, a word when nothing matches, otherwise one row
 * per match that opens it (by id), with a button that plays it.
 */
@Composable
fun SearchScreen(
    query: String,
    searchResults: List<MediaItem>,
    isSearching: Boolean,
    onMediaClick: (String) -> Unit,
    onPlayMedia: (MediaItem) -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(darkBg)
            .testTag("search_screen")
    ) {
        // The loader is checked first, so while a new search runs any earlier results are hidden
        // even if the list is not empty.
        if (isSearching) {
            PulseRippleLoadingIndicator(modifier = Modifier.align(Alignment.Center))
        } else if (searchResults.isEmpty()) {
            // A blank query gives the starting prompt. Otherwise the message quotes the query, so
            // a search for "dune" with no match shows No results for "dune".
            Text(
                text = if (query.isBlank()) "Search for movies and series" else "No results for \"$query\"",
                color = textMuted,
                fontSize = 15.sp,
                fontFamily = googleSansFontFamily,
                textAlign = TextAlign.Center,
                modifier = Modifier.align(Alignment.Center).padding(24.dp)
            )
        } else {
            // The 120dp bottom padding lets the last row scroll well above the screen's lower
            // edge.
            LazyColumn(
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 120.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Items are built by index and keyed with MediaItemIdKey, so each row keeps its
                // remembered handlers when results shift position.
                items(
                    count = searchResults.size,
                    key = { index -> MediaItemIdKey(searchResults[index]) }
                ) { index ->
                    val item = searchResults[index]
                    // Remembered per callback and item, so the row gets the same handler instance
                    // across recompositions and a new one only when either changes.
                    val onOpen = remember(onMediaClick, item) { MediaClickAction(onMediaClick, item) }
                    val onPlay = remember(onPlayMedia, item) { MediaPlayAction(onPlayMedia, item) }
                    // The whole row, clipped to rounded corners, opens the item when tapped
                    // anywhere outside the play button.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White.copy(alpha = 0.05f))
                            .clickable(onClick = onOpen)
                            .padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // The poster frame keeps its 64 by 92 dp size and dark fill even without
                        // an image, so every row has the same height.
                        Box(
                            modifier = Modifier
                                .size(width = 64.dp, height = 92.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color(0xFF1C1C1E))
                        ) {
                            // A blank posterUrl makes no image request.
                            if (item.posterUrl.isNotBlank()) {
                                AsyncImage(
                                    model = item.posterUrl,
                                    contentDescription = item.title,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                            }
                        }
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Text(
                                text = item.title,
                                color = textPrimary,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = googleSansFontFamily,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                            // Type name, year and rating on one line, for example "Movie • 2021 •
                            // ★ 8.0". The type's displayName supplies the first part.
                            Text(
                                text = "${item.type.displayName} • ${item.year} • ★ ${item.imdbRating}",
                                color = textMuted,
                                fontSize = 12.sp,
                                fontFamily = googleSansFontFamily,
                                maxLines = 1
                            )
                        }
                        // The play button takes its own taps, so pressing it runs the play handler
                        // instead of opening the item.
                        IconButton(onClick = onPlay) {
                            Icon(
                                imageVector = Icons.Default.PlayCircle,
                                contentDescription = "Play ${item.title}",
                                tint = Color.White,
                                modifier = Modifier.size(32.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}
