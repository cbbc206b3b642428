/*
 * Lays out the detail page for one MediaItem as a single LazyColumn. It works from the item plus a
 * few values the caller keeps: the selected season number, the episode search text and a
 * detail-loading flag. Every tap, season pick and search keystroke goes out through a callback,
 * and the page redraws when the caller passes new values. The only state held here is whether the
 * season menu is open. The series, sources and related-title sections appear only when their data
 * is there, and the small private helpers at the end supply the shared button, chip and text
 * styles.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.model.Episode
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.StreamSource
import com.example.ui.components.PulseRippleLoadingIndicator
import com.example.ui.components.SeasonDropdownItemClick
import com.example.ui.components.SeasonEpisodeItemContent
import com.example.ui.theme.darkBg
import com.example.ui.theme.googleSansFontFamily
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary

/**
 * The title detail page: backdrop, poster, facts, the action row, a series' seasons and episodes,
 * the stream sources and the related titles.
 */
@Composable
fun MediaDetailScreen(
    media: MediaItem,
    selectedSeasonNumber: Int,
    episodeSearchQuery: String,
    isDetailLoading: Boolean,
    onBackClick: () -> Unit,
    onSeasonSelect: (Int) -> Unit,
    onEpisodeSearchQueryChange: (String) -> Unit,
    onPlayEpisode: (Episode) -> Unit,
    onToggleLibrary: () -> Unit,
    onToggleWatched: () -> Unit,
    onDownload: () -> Unit,
    onEpisodeWatched: (Int, Int) -> Unit,
    onStream: () -> Unit,
    onPlayTrailer: () -> Unit,
    onOpenExternalSource: (StreamSource) -> Unit,
    onDownloadEpisode: (MediaItem, Episode) -> Unit,
    onPosterClick: (String) -> Unit
) {
    // Read during composition and passed only to the action row.
    val context = LocalContext.current
    // Decides two things below: a series gets the season and episode section, and it loses the
    // whole-title Download chip.
    val isSeries = media.type == MediaType.SERIES
    // The first season whose number matches wins. If none matches, season is null, the chooser
    // falls back to the text "Season N" and the episode list is empty.
    val season = media.seasons.firstOrNull { it.seasonNumber == selectedSeasonNumber }
    // The search matches episode titles, which begin with their number ("3. Fog Bell").
    val episodes = season?.episodes.orEmpty().filter { it.title.contains(episodeSearchQuery.trim(), ignoreCase = true) }
    // Held in remember so the menu stays open across recompositions. The selector row sets it to
    // true and dismissing the menu sets it to false.
    val showSeasonDropdown = remember { mutableStateOf(false) }

    // Each section is its own item, so only the parts on screen are composed. The testTag lets UI
    // tests find the screen.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(darkBg).testTag("media_detail_screen")
    ) {
        // Backdrop with the back button and a play button over it
        item {
            // The 240dp box stacks its children in order: image, fade, then the two buttons, so
            // the buttons draw on top.
            Box(modifier = Modifier.fillMaxWidth().height(240.dp)) {
                AsyncImage(
                    model = media.backdropUrl,
                    contentDescription = media.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
                // The gradient runs from clear at the top to the page colour at the bottom, so the
                // backdrop blends into the content below.
                Box(
                    modifier = Modifier.fillMaxSize()
                        .background(Brush.verticalGradient(listOf(Color.Transparent, darkBg)))
                )
                // Top-left back button in the default 40dp round glass style.
                GlassIconButton(Icons.Default.ArrowBack, "Back", onBackClick, Modifier.align(Alignment.TopStart).padding(12.dp))
                // Centred over the backdrop at 56dp instead of the default 40dp. It calls
                // onStream, which is separate from opening one listed source.
                GlassIconButton(Icons.Default.PlayArrow, "Stream", onStream, Modifier.align(Alignment.Center), 56)
            }
        }

        // Poster beside the logo or title and the facts line
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // The poster has a fixed 100 by 150 dp frame and a faint fill, so the row keeps
                // its height while the image loads.
                AsyncImage(
                    model = media.posterUrl,
                    contentDescription = "Poster",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.width(100.dp).height(150.dp).clip(RoundedCornerShape(12.dp))
                        .background(Color.White.copy(alpha = 0.08f))
                )
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // logoUrl may be null as well as blank, and either case skips the logo and
                    // leaves only the text title.
                    if (!media.logoUrl.isNullOrBlank()) {
                        AsyncImage(
                            model = media.logoUrl,
                            contentDescription = media.title,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.fillMaxWidth().height(56.dp)
                        )
                    }
                    // The title stays as text under a logo, which shows nothing until it loads.
                    Text(media.title, color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = googleSansFontFamily)
                    // The year is always shown and the runtime only when it is not blank, followed
                    // by an amber star icon and the rating, with 10dp gaps.
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        DetailFact(media.year)
                        if (media.runtime.isNotBlank()) DetailFact(media.runtime)
                        Icon(Icons.Default.Star, contentDescription = "Rating", tint = Color(0xFFFBBF24), modifier = Modifier.size(14.dp))
                        DetailFact("${media.imdbRating}")
                    }
                    // Genres are joined with bullets, so ["Drama", "Crime"] becomes "Drama •
                    // Crime". DetailFact cuts anything past two lines.
                    DetailFact(media.genres.joinToString(" • "))
                    // The loader appears under the facts while detail data is still coming. The
                    // rest of the page still renders from whatever the item already holds.
                    if (isDetailLoading) {
                        PulseRippleLoadingIndicator(size = 32.dp, modifier = Modifier.testTag("detail_loading"))
                    }
                }
            }
        }

        // Action row, the trailer and the download, then the summary and the credits
        item {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Receives the same onPlayEpisode and onOpenExternalSource callbacks that the
                // episode rows and the Sources list use, plus the library and watched toggles.
                MediaDetailActionRow(
                    media = media,
                    onEpisodeClick = onPlayEpisode,
                    onStreamClick = onOpenExternalSource,
                    onToggleLibrary = onToggleLibrary,
                    onToggleWatched = onToggleWatched,
                    context = context
                )
                // Download for the whole title is offered only when it is not a series. Series
                // episodes are downloaded one at a time from their rows.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    DetailChip(Icons.Default.Movie, "Trailer", onPlayTrailer)
                    if (!isSeries) DetailChip(Icons.Default.Download, "Download", onDownload)
                }
                Text(media.summary, color = textPrimary, fontSize = 14.sp, lineHeight = 20.sp, fontFamily = googleSansFontFamily)
                // The cast and director lines are left out entirely when their lists are empty,
                // rather than shown with a bare label.
                if (media.cast.isNotEmpty()) DetailFact("Cast: ${media.cast.joinToString(", ")}")
                if (media.directors.isNotEmpty()) DetailFact("Directed by: ${media.directors.joinToString(", ")}")
            }
        }

        // A series' season chooser, the episode search and the episodes
        if (isSeries) {
            item {
                // The chooser and the search share one row, and weight(1f) gives the search field
                // all the width the chooser leaves.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The Box anchors the DropdownMenu to the selector, so the menu opens at it.
                    Box {
                        Row(
                            modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(Color.White.copy(alpha = 0.10f))
                                .clickable { showSeasonDropdown.value = true }
                                .padding(horizontal = 12.dp, vertical = 10.dp)
                                .testTag("season_selector"),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Shows the matched season's own title. If selectedSeasonNumber is 3
                            // but no season carries that number, it shows "Season 3".
                            Text(season?.title ?: "Season $selectedSeasonNumber", color = textPrimary, fontWeight = FontWeight.Bold, fontFamily = googleSansFontFamily)
                            Icon(Icons.Default.KeyboardArrowDown, contentDescription = null, tint = textPrimary)
                        }
                        DropdownMenu(
                            expanded = showSeasonDropdown.value,
                            onDismissRequest = { showSeasonDropdown.value = false }
                        ) {
                            // Adds one entry per season in list order. The first argument to
                            // SeasonEpisodeItemContent is true only for the selected season, and
                            // the click helper receives the menu state along with the season.
                            media.seasons.forEach { s ->
                                DropdownMenuItem(
                                    text = { SeasonEpisodeItemContent(s.seasonNumber == selectedSeasonNumber, s) },
                                    onClick = { SeasonDropdownItemClick(onSeasonSelect, s, showSeasonDropdown) }
                                )
                            }
                        }
                    }
                    // The field shows the caller's query and sends each edit back. The list
                    // filters on the new value only after the caller passes it in again.
                    OutlinedTextField(
                        value = episodeSearchQuery,
                        onValueChange = onEpisodeSearchQueryChange,
                        placeholder = { Text("Search episodes", color = textMuted) },
                        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = textMuted) },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = textPrimary, unfocusedTextColor = textPrimary),
                        modifier = Modifier.weight(1f).testTag("episode_search_field")
                    )
                }
            }
            // Episodes of a season not fetched yet are loading; a search with no match says so.
            if (episodes.isEmpty()) {
                // A query of only spaces trims to nothing, which every title contains, so it never
                // empties the list. "No episodes found" also covers a selected number that matches
                // no season.
                item {
                    Text(
                        if (season != null && season.episodes.isEmpty()) "Loading episodes..." else "No episodes found",
                        color = textMuted, fontFamily = googleSansFontFamily, modifier = Modifier.padding(16.dp)
                    )
                }
            }
            // Rows are keyed by episode id. Watched status is reported as the episode's season and
            // episode numbers, and a download sends the whole title along with the episode.
            items(episodes, key = { it.id }) { ep ->
                EpisodeRow(ep, { onPlayEpisode(ep) }, { onEpisodeWatched(ep.seasonNumber, ep.episodeNumber) }, { onDownloadEpisode(media, ep) })
            }
        }

        // The title's stream sources
        if (media.streams.isNotEmpty()) {
            // The header is added only together with at least one source, so an empty list leaves
            // no heading.
            item { SectionTitle("Sources") }
            // Tapping anywhere on a source row opens that source through onOpenExternalSource.
            items(media.streams, key = { it.id }) { stream ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
                        .clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.06f))
                        .clickable { onOpenExternalSource(stream) }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Icon(Icons.Default.PlayArrow, contentDescription = "Play source", tint = textPrimary)
                    // weight(1f) fills the width after the icon, which bounds the name so its
                    // single line ends in an ellipsis.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(stream.name, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = googleSansFontFamily, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Quality, size and audio format joined with bullets, for example "1080p •
                        // 2.1 GB • AAC".
                        DetailFact("${stream.quality} • ${stream.size} • ${stream.audioFormat}")
                    }
                }
            }
        }

        // Related titles
        if (media.similarMedia.isNotEmpty()) {
            item { SectionTitle("More Like This") }
            item {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // distinctBy keeps the first item for each id, so a title listed twice appears
                    // once. Tapping a card sends only that title's id to onPosterClick.
                    items(media.similarMedia.distinctBy { it.id }, key = MediaItemIdKey) { related ->
                        MediaCard(item = related, onClick = { onPosterClick(it.id) })
                    }
                }
            }
        }

        // An empty 32dp item, so the last section does not end flush against the bottom.
        item { Box(modifier = Modifier.height(32.dp)) }
    }
}

/**
 * Draws one episode line: thumbnail, title, runtime and air date, an optional overview, and two
 * icons. Tapping the row plays the episode. The watched and download icons have their own clicks,
 * so a tap on either is handled by that icon instead of the row.
 */
@Composable
private fun EpisodeRow(episode: Episode, onPlay: () -> Unit, onWatched: () -> Unit, onDownload: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onPlay).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        AsyncImage(
            model = episode.thumbnailUrl,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.width(112.dp).height(64.dp).clip(RoundedCornerShape(8.dp)).background(Color.White.copy(alpha = 0.08f))
        )
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(episode.title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = googleSansFontFamily, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Runtime and air date are joined with a bullet, and the overview below is skipped
            // when blank.
            DetailFact("${episode.runtime} • ${episode.airDate}")
            if (episode.overview.isNotBlank()) DetailFact(episode.overview)
        }
        // Icon, description and colour all switch on isWatched: a green check when watched, a
        // muted empty circle when not.
        Icon(
            imageVector = if (episode.isWatched) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
            contentDescription = if (episode.isWatched) "Watched" else "Not watched",
            tint = if (episode.isWatched) Color(0xFF34D399) else textMuted,
            modifier = Modifier.size(24.dp).clickable(onClick = onWatched)
        )
        Icon(
            imageVector = Icons.Default.Download,
            contentDescription = "Download episode",
            tint = textPrimary,
            modifier = Modifier.size(24.dp).clickable(onClick = onDownload)
        )
    }
}

/**
 * A round translucent button. RoundedCornerShape(50) means 50 percent corners, which makes a
 * circle at any size, and sizeDp defaults to 40.
 */
@Composable
private fun GlassIconButton(icon: ImageVector, label: String, onClick: () -> Unit, modifier: Modifier, sizeDp: Int = 40) {
    Box(
        modifier = modifier.size(sizeDp.dp).clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.45f))
            .border(1.dp, Color.White.copy(alpha = 0.25f), RoundedCornerShape(50)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, contentDescription = label, tint = Color.White)
    }
}

/**
 * A small rounded action with a leading icon and a label. The icon has no description because the
 * label already names it.
 */
@Composable
private fun DetailChip(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(Color.White.copy(alpha = 0.10f))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Icon(icon, contentDescription = null, tint = textPrimary, modifier = Modifier.size(18.dp))
        Text(label, color = textPrimary, fontSize = 13.sp, fontFamily = googleSansFontFamily)
    }
}

/**
 * Muted secondary text used across the page, limited to two lines and then an ellipsis.
 */
@Composable
private fun DetailFact(text: String) {
    Text(text, color = textMuted, fontSize = 13.sp, fontFamily = googleSansFontFamily, maxLines = 2, overflow = TextOverflow.Ellipsis)
}

/**
 * Heading for the Sources and More Like This sections, with extra top space to separate them from
 * what comes before.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text, color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = googleSansFontFamily,
        modifier = Modifier.padding(start = 16.dp, top = 20.dp, bottom = 8.dp)
    )
}
