/*
 * Shows a vertical pager of trailer pages, one title per page, with filter chips drawn over the
 * top. ShortsScreen sorts and filters the incoming list, keeps the pager and one mute flag, and
 * gives each page its cached trailer URL, whether it is current, and callbacks bound to that
 * title. Each ShortPage owns its own ExoPlayer: it loads the trailer when the URL arrives, sets
 * playWhenReady from whether the page is current, follows the shared mute flag, and covers the
 * video with the title's image until it is ready. Taps, double taps and buttons on a page go back
 * out through the bound callbacks.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem as ExoMediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.ui.components.PulseRippleLoadingIndicator
import com.example.ui.filterShortsMedia
import com.example.ui.shortsMediaSortOrder
import com.example.ui.theme.TextSecondary
import com.example.ui.theme.googleSansFontFamily
import com.example.ui.theme.textPrimary

/**
 * Chip order and labels. The null entry stands for no type filter, and it is the chip marked
 * selected when shortsFilter is null.
 */
private val shortsFilters = listOf(null to "For You", MediaType.MOVIE to "Movies", MediaType.SERIES to "Series")

/**
 * The Shorts tab: a vertical feed of trailers, one page each. Only the current page plays; the
 * mute choice is shared by every page.
 */
@Composable
fun ShortsScreen(
    shortsMedia: List<MediaItem>,
    likedShorts: Set<String>,
    trailerCache: Map<String, String>,
    shortsFilter: MediaType?,
    onFilterSelect: (MediaType?) -> Unit,
    onToggleLike: (MediaItem) -> Unit,
    onOpenDetails: (MediaItem) -> Unit,
    onWatchFull: (MediaItem) -> Unit,
    onRequestTrailer: (MediaItem) -> Unit,
    onRequestLoadMore: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Featured and popular titles lead; filterShortsMedia's sort is stable, so they stay ahead of
    // their equals there.
    val mediaList = remember(shortsMedia, shortsFilter) {
        filterShortsMedia(shortsMedia.sortedWith(shortsMediaSortOrder), shortsFilter)
    }
    // One mute flag for the whole feed, handed to every page as the same MutableState, so muting
    // on one page keeps later pages muted too.
    val isMuted = remember { mutableStateOf(false) }
    val pagerState = rememberPagerState { mediaList.size }

    Box(modifier = modifier.fillMaxSize().background(Color.Black)) {
        // An empty list shows the loader, including when the chosen filter leaves no titles. The
        // filter chips still draw above it, so another filter can be picked.
        if (mediaList.isEmpty()) {
            PulseRippleLoadingIndicator(modifier = Modifier.align(Alignment.Center))
        } else {
            // Pages are keyed by title id, so a page and its remembered player stay tied to the
            // same title when the list changes order.
            VerticalPager(
                state = pagerState,
                key = { mediaList[it].id },
                modifier = Modifier.fillMaxSize().testTag("shorts_pager")
            ) { page ->
                val media = mediaList[page]
                // Runs once per page shown: its trailer, then more titles near the end.
                LaunchedEffect(media.id) {
                    requestTrailerAndLoadMore(onRequestTrailer, media, mediaList, page, onRequestLoadMore)
                }
                // trailerUrl is null until the cache holds this title, and isCurrent is true only
                // for the pager's current page. Each bound callback is remembered per title and
                // callback.
                ShortPage(
                    media = media,
                    trailerUrl = trailerCache[media.id],
                    isCurrent = pagerState.currentPage == page,
                    isLiked = media.id in likedShorts,
                    isMuted = isMuted,
                    onToggleLike = remember(media, onToggleLike) { ToggleLikeAction(onToggleLike, media) },
                    onOpenDetails = remember(media, onOpenDetails) { OpenDetailsAction(onOpenDetails, media) },
                    onWatchFull = remember(media, onWatchFull) { WatchFullAction(onWatchFull, media) }
                )
            }
        }

        // Drawn after the pager in the same Box, so the chips sit over the video.
        // statusBarsPadding keeps them below the status bar.
        Row(
            modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each chip sends its type to onFilterSelect, and the selected chip is white, bold and
            // on a stronger fill.
            shortsFilters.forEach { (type, label) ->
                val isSelected = type == shortsFilter
                Text(
                    text = label,
                    color = if (isSelected) Color.White else TextSecondary,
                    fontSize = 14.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    fontFamily = googleSansFontFamily,
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color.White.copy(alpha = if (isSelected) 0.20f else 0.06f))
                        .clickable { onFilterSelect(type) }
                        .padding(horizontal = 14.dp, vertical = 7.dp)
                )
            }
        }
    }
}

@Composable
private fun ShortPage(
    media: MediaItem,
    trailerUrl: String?,
    isCurrent: Boolean,
    isLiked: Boolean,
    isMuted: MutableState<Boolean>,
    onToggleLike: () -> Unit,
    onOpenDetails: () -> Unit,
    onWatchFull: () -> Unit
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Playback flags start as not ready, buffering and not playing. The listener below receives
    // them together with the player.
    val isVideoReady = remember { mutableStateOf(false) }
    val isBuffering = remember { mutableStateOf(true) }
    val isPlaying = remember { mutableStateOf(false) }
    // These two flags drive the brief centre overlays. They are passed to the tap handlers along
    // with the coroutine scope.
    val showPauseIndicator = remember { mutableStateOf(false) }
    val showDoubleTapHeart = remember { mutableStateOf(false) }
    // One player per page, created once for the page's time in composition. REPEAT_MODE_ONE loops
    // the trailer.
    val exoPlayer = remember {
        ExoPlayer.Builder(context).build().apply { repeatMode = Player.REPEAT_MODE_ONE }
    }

    // Keyed on the player, which never changes for this page, so the listener is added once.
    // ShortPlayerDisposer, built from the player and that listener, is the effect's result and
    // runs when the page leaves composition.
    DisposableEffect(exoPlayer) {
        val listener = ShortPlayerListener(isVideoReady, isBuffering, isPlaying, media, exoPlayer)
        exoPlayer.addListener(listener)
        ShortPlayerDisposer(exoPlayer, listener)
    }
    // The poster shows until the trailer is resolved and its first frame drawn.
    LaunchedEffect(trailerUrl) {
        // A null URL leaves the player empty. When the cache later supplies the URL, the effect
        // reruns, sets the item and prepares it, and playWhenReady decides whether it starts.
        if (trailerUrl != null) {
            exoPlayer.setMediaItem(ExoMediaItem.fromUri(trailerUrl))
            exoPlayer.prepare()
        }
    }
    // Neighbouring pages that the pager composes can load their trailer, but playWhenReady is true
    // only on the current one. Swiping away sets it to false.
    LaunchedEffect(isCurrent) { exoPlayer.playWhenReady = isCurrent }
    // Volume is 0 when the shared flag is set and 1 otherwise, and this reruns whenever the flag
    // changes.
    LaunchedEffect(isMuted.value) { exoPlayer.volume = if (isMuted.value) 0f else 1f }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag("short_page_${media.id}")
            .pointerInput(media.id, isLiked) {
                // The gesture block is keyed on the title and isLiked, so the double-tap handler
                // is rebuilt whenever the like state changes and always receives the current
                // value.
                detectTapGestures(
                    onTap = ShortPageTapPlayPause(exoPlayer, coroutineScope, showPauseIndicator),
                    onDoubleTap = ShortPageDoubleTapLike(isLiked, onToggleLike, coroutineScope, showDoubleTapHeart)
                )
            }
    ) {
        // The factory runs once. The built-in controller is turned off, and RESIZE_MODE_ZOOM fills
        // the page by cropping whatever does not fit.
        AndroidView(
            factory = {
                PlayerView(it).apply {
                    useController = false
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    player = exoPlayer
                }
            },
            modifier = Modifier.fillMaxSize()
        )
        // The image uses the backdrop, or the poster when backdropUrl is blank.
        if (!isVideoReady.value) {
            AsyncImage(
                model = media.backdropUrl.ifBlank { media.posterUrl },
                contentDescription = media.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        }
        // A gradient from clear to 85 percent black, starting 600px down, darkens the lower page
        // so the title and buttons stay readable.
        Box(
            modifier = Modifier.fillMaxSize().background(
                Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f)), startY = 600f)
            )
        )

        if (showPauseIndicator.value) {
            ShortIcon(if (isPlaying.value) Icons.Filled.PlayArrow else Icons.Filled.Pause, "Play or pause", 72, Modifier.align(Alignment.Center))
        }
        // The heart overlay takes the centre before the loader. The loader needs a trailer URL,
        // buffering and no first frame, so a title without a trailer shows only its image.
        if (showDoubleTapHeart.value) {
            ShortIcon(Icons.Filled.Favorite, "Liked", 96, Modifier.align(Alignment.Center), Color(0xFFFF3B5C))
        } else if (isBuffering.value && trailerUrl != null && !isVideoReady.value) {
            PulseRippleLoadingIndicator(modifier = Modifier.align(Alignment.Center), size = 48.dp)
        }

        Column(
            modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth()
                .padding(start = 16.dp, end = 88.dp, bottom = 110.dp)
        ) {
            Text(media.title, color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = googleSansFontFamily, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Blank parts are filtered out before joining, so a blank year drops out and gives
            // "Series  •  ★ 7.2" with no leading separator. The rating part is never blank because
            // it carries the star.
            Text(
                listOf(media.year, if (media.type == MediaType.SERIES) "Series" else "Movie", "★ ${media.imdbRating}")
                    .filter { it.isNotBlank() }.joinToString("  •  "),
                color = TextSecondary, fontSize = 13.sp, fontFamily = googleSansFontFamily,
                modifier = Modifier.padding(top = 4.dp)
            )
            Text(media.summary, color = TextSecondary, fontSize = 13.sp, fontFamily = googleSansFontFamily, maxLines = 3, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp))
            Text(
                text = "Watch Full",
                color = Color.Black, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = googleSansFontFamily,
                modifier = Modifier.padding(top = 12.dp).clip(RoundedCornerShape(20.dp)).background(Color.White)
                    .clickable(onClick = onWatchFull).padding(horizontal = 18.dp, vertical = 8.dp)
            )
        }

        Column(
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 12.dp, bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Filled red heart when liked and a white outline otherwise, with the description
            // switching between Unlike and Like.
            ShortIcon(if (isLiked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, if (isLiked) "Unlike" else "Like", 32,
                Modifier.clickable(onClick = onToggleLike), if (isLiked) Color(0xFFFF3B5C) else Color.White)
            // The mute button receives the shared MutableState itself, so its action works on the
            // feed-wide flag.
            ShortIcon(if (isMuted.value) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
                if (isMuted.value) "Unmute" else "Mute", 30, Modifier.clickable(onClick = ToggleMuteAction(isMuted)))
            ShortIcon(Icons.Filled.Info, "Details", 30, Modifier.clickable(onClick = onOpenDetails))
        }
    }
}

/**
 * An icon whose size is given as a plain Int of dp, with a white tint unless another is passed.
 */
@Composable
private fun ShortIcon(icon: ImageVector, description: String, size: Int, modifier: Modifier, tint: Color = Color.White) {
    Icon(imageVector = icon, contentDescription = description, tint = tint, modifier = modifier.size(size.dp))
}
