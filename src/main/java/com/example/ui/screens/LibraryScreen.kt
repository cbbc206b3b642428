/*
 * Renders the Library tab as a column holding a heading, a horizontal row of filter chips and one
 * three-column grid. The titles come from filterLibraryMedia, run in a produceState coroutine that
 * reruns when the media list or filter changes. Downloads, when there are any, go before the
 * titles behind a "Downloads" string, all in one mixed list. The grid tells the three kinds apart
 * by type for keys, spans, content types and content, so the header and downloads each take a
 * whole row and titles take one cell. Taps leave through the callbacks: a title's id, the download
 * to play, or a download's id to delete.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.MediaItem
import com.example.ui.DownloadedItem
import com.example.ui.filterLibraryMedia
import com.example.ui.theme.darkBg
import com.example.ui.theme.googleSansFontFamily
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary

// The labels filterLibraryMedia knows; "All" takes its fallback (library plus in-progress titles).
private val libraryFilters = listOf("All", "Movies", "Series", "Continue Watching", "Watchlist", "Completed")

/**
 * The Library tab: the filter chips, then one grid holding the downloads (a header and a full row
 * each) and the titles of the chosen filter.
 */
@Composable
fun LibraryScreen(
    allMedia: List<MediaItem>,
    libraryFilter: String,
    downloadedItems: List<DownloadedItem>,
    onFilterSelect: (String) -> Unit,
    onItemClick: (String) -> Unit,
    onPlayOffline: (DownloadedItem) -> Unit,
    onDeleteDownload: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The producer reruns whenever allMedia or libraryFilter changes. Until it first assigns, the
    // list is the empty initial value.
    val libraryItems by produceState(emptyList<MediaItem>(), allMedia, libraryFilter) {
        value = filterLibraryMedia(allMedia, libraryFilter)
    }
    // Example: 2 downloads and 5 titles give 8 entries, with the "Downloads" string at index 0,
    // the downloads at 1–2 and the titles at 3–7. With no downloads the header is left out and
    // only the titles remain.
    val gridItems: List<Any?> =
        (if (downloadedItems.isEmpty()) emptyList() else listOf("Downloads") + downloadedItems) + libraryItems

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(darkBg)
            .testTag("library_screen")
    ) {
        Text(
            text = "My Library",
            color = textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = googleSansFontFamily,
            modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 12.dp)
        )
        // Built on each composition and called by every chip item with its item scope and index.
        val chip = LibraryFilterChip(libraryFilters, libraryFilter, onFilterSelect)
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each chip is keyed by its own label, which is unique in libraryFilters, and all
            // chips share the single null content type.
            items(
                count = libraryFilters.size,
                key = LibraryListKeyLookup({ it!! }, libraryFilters),
                contentType = LibraryListContentTypeLookup(LibraryListNullContentType, libraryFilters)
            ) { chip(this, it) }
        }
        // Shown only when there are neither downloads nor titles. The grid below is still
        // composed, just with no cells.
        if (gridItems.isEmpty()) {
            Text(
                text = "Nothing here yet",
                color = textMuted,
                fontSize = 14.sp,
                fontFamily = googleSansFontFamily,
                modifier = Modifier.padding(16.dp)
            )
        }
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 120.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // A download is keyed as "download_" plus its id, keeping it apart from a title with
            // the same id. A title uses its id, and the header string is its own key. A title
            // spans one cell and anything else spans maxLineSpan, the full row. The content type
            // is the runtime class name, so String, DownloadedItem and MediaItem cells are reused
            // only among their own kind.
            items(
                count = gridItems.size,
                key = LibraryGridKeyLookup({ if (it is DownloadedItem) "download_${it.id}" else (it as? MediaItem)?.id ?: it!! }, gridItems),
                span = LibraryGridSpanLookup({ scope, item -> GridItemSpan(if (item is MediaItem) 1 else scope.maxLineSpan) }, gridItems),
                contentType = LibraryGridContentTypeLookup({ it?.javaClass?.simpleName }, gridItems)
            ) { index ->
                when (val item = gridItems[index]) {
                    is MediaItem -> MediaCard(item = item, onClick = { onItemClick(item.id) }, modifier = Modifier.fillMaxWidth())
                    is DownloadedItem -> DownloadRow(item, onPlayOffline, onDeleteDownload)
                    else -> Text(
                        text = item.toString(),
                        color = textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = googleSansFontFamily
                    )
                }
            }
        }
    }
}

// One download: its title, then the progress while it runs or its size once done.
@Composable
private fun DownloadRow(
    item: DownloadedItem,
    onPlayOffline: (DownloadedItem) -> Unit,
    onDeleteDownload: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.06f))
            .padding(start = 12.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the text column whatever width the icon buttons leave.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = item.title,
                color = textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = googleSansFontFamily,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // downloadProgress is drawn as the bar's fraction and shown as a truncated percentage:
            // 0.456 gives "Downloading 45%".
            if (item.isDownloading) {
                LinearProgressIndicator(
                    progress = { item.downloadProgress },
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.White,
                    trackColor = Color.White.copy(alpha = 0.15f)
                )
                Text("Downloading ${(item.downloadProgress * 100).toInt()}%", color = textMuted, fontSize = 11.sp, fontFamily = googleSansFontFamily)
            } else {
                Text(item.fileSizeFormatted, color = textMuted, fontSize = 11.sp, fontFamily = googleSansFontFamily)
            }
        }
        // Offline play is offered only once downloading has finished. Delete is offered in both
        // states and passes only the id.
        if (!item.isDownloading) {
            IconButton(onClick = { onPlayOffline(item) }) {
                Icon(Icons.Default.PlayArrow, contentDescription = "Play offline", tint = Color.White)
            }
        }
        IconButton(onClick = { onDeleteDownload(item.id) }) {
            Icon(Icons.Default.Delete, contentDescription = "Delete download", tint = textMuted)
        }
    }
}
