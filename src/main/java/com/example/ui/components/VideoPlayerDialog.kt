/*
 * Runs a full-screen Media3 player for the stream in playbackState and overlays its controls,
 * subtitles and pickers, all driven by remembered Compose state in one composable. The player is
 * rebuilt whenever the video URL changes and starts from currentPosMs, while a polling loop writes
 * the player's position back into currentPosMs; the seek bar, time labels and subtitle cue all
 * read that state. Choices that change the stream, such as quality, dub, episode and closing,
 * leave through callbacks. Small callable classes and write helpers carry most of the click
 * handling.
 */
package com.example.ui.components

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem as ExoMediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.example.model.Episode
import com.example.ui.ActivePlayback
import com.example.ui.DubOption
import com.example.ui.StreamQualityOption
import com.example.ui.SubtitleOption
import com.example.util.SubtitleCue
import com.example.util.SubtitleParser
import kotlinx.coroutines.delay

/**
 * The full-screen player over the app: plays [playbackState]'s stream with its headers, with
 * controls that a tap shows or hides, the quality, speed, audio and subtitle choices, a screen
 * lock and, for a series, the episode drawer and next episode.
 */
@Composable
fun VideoPlayerDialog(
    playbackState: ActivePlayback,
    onPlayPause: () -> Unit = PlayPauseNoOp,
    onSeek: (Long) -> Unit,
    onSpeedChange: (Float) -> Unit,
    onAudioChange: (String) -> Unit,
    onSubtitleChange: (String) -> Unit,
    onClose: () -> Unit = CloseNoOp,
    onPreferenceChange: (StreamQualityOption) -> Unit = NoOpQualityChange,
    onLanguageChange: (DubOption) -> Unit = DubOptionNoOp,
    onExternalSource: () -> Unit = ExternalSourceNoOp,
    onEpisodeChange: (Episode) -> Unit = EpisodeNoOp
) {
    // Not every Context is an Activity, so activity can be null; the orientation and window steps
    // below are then skipped by the safe calls.
    val context = LocalContext.current
    val activity = context as? Activity

    // The dialog's UI flags live in remembered state, so they survive recomposition but reset when
    // the dialog leaves composition; controls start shown and the screen starts unlocked.
    val showControls = remember { mutableStateOf(true) }
    val isScreenLocked = remember { mutableStateOf(false) }
    val showQualityMenu = remember { mutableStateOf(false) }
    val showSpeedMenu = remember { mutableStateOf(false) }
    val showAudioSubModal = remember { mutableStateOf(false) }
    val showEpisodeDrawer = remember { mutableStateOf(false) }
    val isPlayingState = remember { mutableStateOf(false) }
    val isPlayerBuffering = remember { mutableStateOf(false) }
    val isDoubleTapRewind = remember { mutableStateOf(false) }
    val isDoubleTapForward = remember { mutableStateOf(false) }
    // Seeded once from playbackState's seconds, so 95 s becomes 95 000 ms. This remember has no
    // key, so later changes to playbackState's position do not re-seed it.
    val currentPosMs = remember { mutableLongStateOf(playbackState.currentPositionSeconds * 1000L) }
    // Likewise seeded once from the seconds in playbackState; VideoPlayerListener receives this
    // state along with the playing and buffering flags.
    val totalDurationMs = remember { mutableLongStateOf(playbackState.durationSeconds * 1000L) }

    // One player per stream: a new quality or dub starts a new player where the last one was.
    val exoPlayer = remember(playbackState.videoUrl) {
        // isPlaying and playbackSpeed are read only while the player is built, so a later change
        // to either field does not by itself reach a player that already exists.
        ExoPlayer.Builder(context).build().apply {
            playWhenReady = playbackState.isPlaying
            playbackParameters = PlaybackParameters(playbackState.playbackSpeed)
            // With a blank URL the player is built but gets no source and is not prepared, so
            // nothing plays until a non-blank URL builds a fresh player.
            if (playbackState.videoUrl.isNotBlank()) {
                // Every HTTP request carries the stream's headers, and redirects between http and
                // https are followed, which the default HTTP factory does not allow.
                val httpFactory = DefaultHttpDataSource.Factory()
                    .setAllowCrossProtocolRedirects(true)
                    .setDefaultRequestProperties(playbackState.headers)
                // DefaultDataSource wraps the HTTP factory so non-HTTP URIs can still be opened,
                // and DefaultMediaSourceFactory picks the media source type for the URI.
                val source = DefaultMediaSourceFactory(DefaultDataSource.Factory(context, httpFactory))
                    .createMediaSource(ExoMediaItem.fromUri(playbackState.videoUrl))
                // The start position comes from currentPosMs, so a player rebuilt for another
                // quality or dub begins where the polling loop last wrote the position.
                setMediaSource(source, readCurrentPosMs(currentPosMs))
                prepare()
            }
        }
    }
    // Keyed on the player, so each new player gets its own listener and the previous effect is
    // disposed first. The last expression is PlayerDisposeEffect's result, which Compose disposes
    // with the player, onSeek and the listener when the player changes or the dialog closes.
    DisposableEffect(exoPlayer) {
        val listener = VideoPlayerListener(isPlayingState, exoPlayer, isPlayerBuffering, totalDurationMs, playbackState)
        exoPlayer.addListener(listener)
        PlayerDisposeEffect(exoPlayer, onSeek, listener)
    }
    // The shown position follows the player while it plays.
    LaunchedEffect(exoPlayer) {
        // Polls every 500 ms and writes only while the player is playing, so a paused position
        // stays at the last written value until something else writes it. The loop ends when a new
        // player or leaving composition cancels the effect.
        while (true) {
            if (exoPlayer.isPlaying) writeCurrentPosMs(currentPosMs, exoPlayer.currentPosition)
            delay(500)
        }
    }

    // Full screen in landscape while the player is open; WindowRestoreEffect undoes it.
    DisposableEffect(Unit) {
        val window = activity?.window
        // Orientation and cutout mode are captured before they are changed, so WindowRestoreEffect
        // gets the values to put back; below API 28 the cutout mode is recorded as 0.
        val originalOrientation = activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        val originalCutoutMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) window?.attributes?.layoutInDisplayCutoutMode ?: 0 else 0
        // Sensor landscape follows the device between the two landscape directions but never turns
        // to portrait.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // Keeps the screen on and hides the status and navigation bars; with the transient
        // behaviour a swipe shows them briefly without leaving full screen.
        window?.let { win ->
            win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Cutout modes exist from API 28. Short-edges mode lets the video draw into a notch
            // along the short edges, and assigning the attributes back to the window is what
            // applies the change.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val lp = win.attributes
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                win.attributes = lp
            }
            // With decorFitsSystemWindows false the content is laid out behind the system bars, so
            // the black box covers the whole display.
            WindowCompat.setDecorFitsSystemWindows(win, false)
            val controller = WindowCompat.getInsetsController(win, win.decorView)
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        }
        // Keyed on Unit, so this setup runs once per appearance of the dialog. The effect's result
        // is WindowRestoreEffect's, whose dispose runs with the saved orientation, window and
        // cutout mode when the dialog leaves composition.
        WindowRestoreEffect(activity, originalOrientation, window, originalCutoutMode)
    }

    // The chosen subtitle track (by language, as the sheet passes it) is fetched and parsed.
    val subtitleTrack = playbackState.availableSubtitles.firstOrNull { it.language == playbackState.selectedSubtitle }
    // Starts empty and is replaced as a whole list when a fetch returns.
    var cues by remember { mutableStateOf(emptyList<SubtitleCue>()) }
    // Keyed on the track's URL, so choosing another subtitle cancels any fetch still running and
    // starts a new one inside this effect's coroutine.
    LaunchedEffect(subtitleTrack?.url) {
        cues = SubtitleParser.fetchAndParseSubtitles(subtitleTrack?.url ?: "")
    }
    // Linear scan for the first cue whose inclusive range holds the position: at 12 500 ms a cue
    // spanning 12 000 to 14 000 matches. The cue changes only when currentPosMs changes, so about
    // every 500 ms while playing.
    val cue = cues.firstOrNull { currentPosMs.longValue in it.startMs..it.endMs }

    // Keyed on both flags, so any change restarts the 700 ms timer and both labels clear together
    // when it ends. Clearing changes the keys again, so the timer runs once more with both flags
    // already false.
    LaunchedEffect(isDoubleTapRewind.value, isDoubleTapForward.value) {
        delay(700)
        isDoubleTapRewind.value = false
        isDoubleTapForward.value = false
    }

    // Back and the close button save the position first, then close.
    val closeClick = remember(onSeek, onClose) {
        { onSeek(readCurrentPosMs(currentPosMs) / 1000L); onClose() }
    }
    // System back runs the same save-then-close path as the top bar's arrow. onSeek gets whole
    // seconds, so 83 400 ms is saved as 83.
    BackHandler(onBack = closeClick)

    // Matched by episode number alone within allEpisodes, one above the current one. The result is
    // null for a film or when no higher number exists, and null hides the Next Episode chip.
    val nextEpisode = playbackState.currentEpisode?.let { ep ->
        playbackState.allEpisodes.find { it.episodeNumber == ep.episodeNumber + 1 }
    }

    // pointerInput is keyed on the player, so the gesture detector restarts for a new player.
    // Single taps go to ControlsTapHandler with showControls; double taps go to PointerTapSeek,
    // which also gets this PointerInputScope.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(exoPlayer) {
                detectTapGestures(
                    onTap = ControlsTapHandler(context, showControls),
                    onDoubleTap = PointerTapSeek(this, exoPlayer, isScreenLocked, currentPosMs, isDoubleTapRewind, totalDurationMs, isDoubleTapForward)
                )
            }
    ) {
        // useController is false, so PlayerView's built-in controls never show and only the
        // Compose overlay does; update attaches the current player on each recomposition, which
        // swaps in a rebuilt one.
        AndroidView(
            factory = { ctx -> PlayerView(ctx).apply { useController = false } },
            update = { view -> view.player = exoPlayer },
            modifier = Modifier.fillMaxSize()
        )

        // Drawn after the video in the Box, so the cue sits over it, raised 72 dp from the bottom
        // edge.
        if (cue != null) {
            Text(
                text = cue.text,
                color = Color.White,
                fontSize = 18.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 72.dp, start = 48.dp, end = 48.dp)
                    .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            )
        }

        // The ring shows for either scraping or buffering, but the text below only while scraping,
        // placed 130 dp below centre so it clears the 88 dp ring.
        if (playbackState.isScraping || isPlayerBuffering.value) {
            // A ring around the play button while the stream loads.
            CircularProgressIndicator(color = Color.White, strokeWidth = 3.dp, modifier = Modifier.align(Alignment.Center).size(88.dp))
        }
        if (playbackState.isScraping) {
            Text("Finding streams…", color = Color.White, fontSize = 14.sp, modifier = Modifier.align(Alignment.Center).padding(top = 130.dp))
        }

        // Each label sits on the side that was double tapped and stays until the 700 ms timer
        // above clears it.
        if (isDoubleTapRewind.value) {
            Text("-10s", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.CenterStart).padding(start = 64.dp))
        }
        if (isDoubleTapForward.value) {
            Text("+10s", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.CenterEnd).padding(end = 64.dp))
        }

        // While locked, the unlock button is the only control drawn; the top bar, centre buttons
        // and seek bar are absent, so they cannot be tapped.
        if (showControls.value && isScreenLocked.value) {
            IconButton(
                onClick = UnlockScreenAction(isScreenLocked),
                modifier = Modifier.align(Alignment.CenterStart).padding(start = 24.dp).background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(50))
            ) {
                Icon(Icons.Default.Lock, contentDescription = "Unlock", tint = Color.White)
            }
        } else if (showControls.value) {
            // Top bar: close, titles and the choices
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.75f), Color.Transparent)))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Uses the same closeClick as system back, so the position is saved before
                // onClose.
                IconButton(onClick = closeClick) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Close", tint = Color.White)
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(playbackState.title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(playbackState.subtitle, color = Color(0xFFC4C4CC), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }

                // The pill marks 4K when the current quality's label contains that text. A menu
                // choice goes to onPreferenceChange through SelectQualityAction; only a changed
                // videoUrl in playbackState builds a new player.
                Box {
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(Color.White.copy(alpha = 0.15f))
                            .clickable(onClick = OpenQualityMenu(showQualityMenu))
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        with(QualityPillContent(playbackState.currentQuality.contains("4K"), playbackState)) { invoke() }
                    }
                    DropdownMenu(
                        expanded = showQualityMenu.value,
                        onDismissRequest = CloseQualityMenu(showQualityMenu),
                        containerColor = Color(0xFF1C1C24)
                    ) {
                        // Sorted again on each composition of the open menu; the row whose URL
                        // equals the playing URL is marked current.
                        playbackState.availableQualities.sortedWith(ResolutionDescendingComparator()).forEach { q ->
                            DropdownMenuItem(
                                text = { QualityOptionRow(q.url == playbackState.videoUrl, q)() },
                                onClick = SelectQualityAction(onPreferenceChange, q, showQualityMenu)
                            )
                        }
                    }
                }

                // The label prints the Float as Kotlin does, so 1.5f reads 1.5x and 1f reads 1.0x.
                Box {
                    Text(
                        text = "${playbackState.playbackSpeed}x",
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(Color.White.copy(alpha = 0.15f))
                            .clickable { writeShowSpeedMenu(showSpeedMenu, true) }
                            .padding(horizontal = 10.dp, vertical = 6.dp)
                    )
                    DropdownMenu(
                        expanded = showSpeedMenu.value,
                        onDismissRequest = { writeShowSpeedMenu(showSpeedMenu, false) },
                        containerColor = Color(0xFF1C1C24)
                    ) {
                        // SpeedMenuContent gets the player as well as onSpeedChange and the menu
                        // flag.
                        with(SpeedMenuContent(playbackState, onSpeedChange, exoPlayer, showSpeedMenu)) { invoke() }
                    }
                }

                IconButton(onClick = OpenAudioSubModal(showAudioSubModal)) {
                    Icon(Icons.Default.Subtitles, contentDescription = "Audio and subtitles", tint = Color.White)
                }
                // The episode drawer button appears only when currentEpisode is set.
                if (playbackState.currentEpisode != null) {
                    IconButton(onClick = ShowEpisodeDrawerClick(showEpisodeDrawer)) {
                        Icon(Icons.Default.VideoLibrary, contentDescription = "Episodes", tint = Color.White)
                    }
                }
                // ScreenLockClick gets isScreenLocked; once that is true, the branch above
                // replaces all controls with the unlock button.
                IconButton(onClick = ScreenLockClick(isScreenLocked)) {
                    Icon(Icons.Default.LockOpen, contentDescription = "Lock", tint = Color.White)
                }
                IconButton(onClick = onExternalSource) {
                    Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = "External source", tint = Color.White)
                }
            }

            // Centre: seek back, play/pause, seek forward
            Row(
                modifier = Modifier.align(Alignment.Center),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(40.dp)
            ) {
                // Seek back gets the player and the position state; seek forward also gets
                // totalDurationMs.
                IconButton(onClick = SeekBackClick(exoPlayer, currentPosMs), modifier = Modifier.size(56.dp)) {
                    Icon(Icons.Default.Replay10, contentDescription = "Seek back", tint = Color.White, modifier = Modifier.size(40.dp))
                }
                // Play/pause gets the player, onPlayPause, whose default is PlayPauseNoOp, and
                // isPlayingState, which PlayPauseIcon also reads.
                IconButton(onClick = PlayPauseClick(exoPlayer, onPlayPause, isPlayingState), modifier = Modifier.size(72.dp)) {
                    PlayPauseIcon(isPlayingState)()
                }
                IconButton(onClick = SeekForwardClick(exoPlayer, totalDurationMs, currentPosMs), modifier = Modifier.size(56.dp)) {
                    Icon(Icons.Default.Forward10, contentDescription = "Seek forward", tint = Color.White, modifier = Modifier.size(40.dp))
                }
            }

            // Bottom: the seek bar with its times, and the next episode
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.75f))))
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The time labels use the millisecond states, while the slider below works in
                // whole seconds.
                Text(formatPlayerTime(currentPosMs.longValue), color = Color.White, fontSize = 12.sp)
                // The range ends at least at 1, so a zero duration still gives a usable slider: 0
                // ms gives 0f..1f, and 5 400 000 ms gives 0f..5400f.
                Slider(
                    value = (currentPosMs.longValue / 1000L).toFloat(),
                    onValueChange = SeekSliderChange(exoPlayer, onSeek, currentPosMs),
                    valueRange = 0f..(totalDurationMs.longValue / 1000L).coerceAtLeast(1L).toFloat(),
                    colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = Color.White, inactiveTrackColor = Color.White.copy(alpha = 0.3f)),
                    modifier = Modifier.weight(1f)
                )
                Text(formatPlayerTime(totalDurationMs.longValue), color = Color.White, fontSize = 12.sp)
                // The chip calls onEpisodeChange directly with the episode found above, without
                // closing anything here.
                if (nextEpisode != null) {
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(Color.White.copy(alpha = 0.15f))
                            .clickable { onEpisodeChange(nextEpisode) }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.SkipNext, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
                        Text("Next Episode", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // Tapping the dimmed backdrop closes the modal; the panel's own NoOpClick click handler
        // takes taps inside it, so those never reach the backdrop.
        if (showAudioSubModal.value) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.6f))
                    .clickable(onClick = HideAudioSubModalClick(showAudioSubModal))
            ) {
                Row(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .fillMaxWidth(0.8f)
                        .fillMaxHeight(0.8f)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0xFF1C1C24))
                        .clickable(onClick = NoOpClick)
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // The dub list on the left is built by DubListBuilder, and the subtitle list
                    // takes the right; each column gets half the panel's width.
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Audio", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
                        LazyColumn(content = DubListBuilder(playbackState, onAudioChange, onLanguageChange, showAudioSubModal))
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Subtitles", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
                        val subs = playbackState.availableSubtitles
                        LazyColumn {
                            // Rows are keyed through SubtitleIdKey by id, while selection below
                            // compares language.
                            items(count = subs.size, key = ItemKeyFunction(SubtitleIdKey, subs), contentType = ItemContentTypeAt(NullItemProvider, subs)) { index ->
                                val sub = subs[index]
                                // Selection matches on language, so every track with the selected
                                // language shows as selected.
                                val isSelected = sub.language == playbackState.selectedSubtitle
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(if (isSelected) Color.White.copy(alpha = 0.15f) else Color.Transparent)
                                        .clickable(onClick = SubtitleSelectAction(onSubtitleChange, sub, showAudioSubModal))
                                        .padding(horizontal = 12.dp, vertical = 10.dp),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(sub.language, color = Color.White, fontSize = 14.sp, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal)
                                    if (isSelected) {
                                        Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // This state is remembered inside the branch, so drawerSeason goes back to the playing
        // season each time the drawer opens, or to season 1 with no current episode.
        if (showEpisodeDrawer.value) {
            val seasons = playbackState.mediaItem?.seasons.orEmpty()
            var drawerSeason by remember { mutableIntStateOf(playbackState.currentEpisode?.seasonNumber ?: 1) }
            // When drawerSeason has no entry in the media item's seasons, the whole of allEpisodes
            // is shown instead.
            val episodes = seasons.find { it.seasonNumber == drawerSeason }?.episodes ?: playbackState.allEpisodes
            // Pairs episodes for a two-column grid: five episodes give rows of 2, 2 and 1, and
            // EpisodeRowItem draws one row per index.
            val rows = episodes.chunked(2)
            val episodeRow = EpisodeRowItem(rows, playbackState, onEpisodeChange, showEpisodeDrawer)
            // The same backdrop pattern as the audio and subtitle modal: outside taps close the
            // drawer, and the panel's NoOpClick takes taps inside it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.6f))
                    .clickable { writeShowEpisodeDrawer(showEpisodeDrawer, false) }
            ) {
                Row(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                        .fillMaxWidth(0.7f)
                        .background(Color(0xFF1C1C24))
                        .clickable(onClick = NoOpClick)
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Column(modifier = Modifier.width(140.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Tapping a season only changes drawerSeason, which recomputes episodes
                        // and rows on the next composition.
                        seasons.forEach { season ->
                            Box(modifier = Modifier.clickable { drawerSeason = season.seasonNumber }) {
                                SeasonEpisodeItemContent(season.seasonNumber == drawerSeason, season)
                            }
                        }
                    }
                    LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        // episodeRow gets the LazyItemScope and the row index.
                        items(rows.size) { index -> episodeRow(this, index) }
                    }
                }
            }
        }
    }
}

/** One episode of the drawer's grid: its picture, number, title and runtime; the playing one outlined. */
@Composable
internal fun EpisodeGridCard(episode: Episode, isActive: Boolean, onClick: () -> Unit) {
    // The border is always applied, 0 dp and transparent for an inactive card, so active and
    // inactive cards differ only in its width and colour.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .border(if (isActive) 2.dp else 0.dp, if (isActive) Color.White else Color.Transparent, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
    ) {
        // Crops the thumbnail into a 16:9 box with a dark fill behind it, so the card keeps its
        // height before the picture arrives.
        AsyncImage(
            model = episode.thumbnailUrl,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color(0xFF2A2A34))
        )
        Spacer(Modifier.height(6.dp))
        // Episode 3 reads E3, a dot, then the runtime exactly as stored.
        Text("E${episode.episodeNumber} · ${episode.runtime}", color = Color(0xFFC4C4CC), fontSize = 11.sp, modifier = Modifier.padding(horizontal = 6.dp))
        Text(episode.title, color = Color.White, fontSize = 13.sp, fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp))
    }
}

/** Episode card click: plays that episode and closes the drawer. */
internal class EpisodeSelectAction(
    private val onSelectEpisode: (Episode) -> Unit,
    private val episode: Episode,
    private val showEpisodeDrawer: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The callback runs while the drawer is still open; the flag is cleared after it.
     */
    override fun invoke() {
        onSelectEpisode(episode)
        writeShowEpisodeDrawer(showEpisodeDrawer, false)
    }
}

/** One speed item's text; the current speed is bold with a check. */
internal class SpeedMenuItemText(
    private val playback: ActivePlayback,
    private val spd: Float,
) : @Composable () -> Unit {
    /**
     * Exact Float comparison with the current speed; 1f reads Normal, and 1.25f reads 1.25x.
     */
    @Composable override fun invoke() {
        val isCurrent = playback.playbackSpeed == spd
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(if (spd == 1f) "Normal" else "${spd}x", color = Color.White, fontSize = 13.sp, fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal)
            if (isCurrent) Icon(Icons.Default.Check, contentDescription = null, tint = Color.White, modifier = Modifier.size(16.dp))
        }
    }
}

// The player's state writers and reader, named as its parts call them.
internal fun writeCurrentPosMs(state: MutableLongState, value: Long) { state.longValue = value }
/**
 * Each helper writes or reads the state's value directly, and Compose recomposes whatever reads
 * that value.
 */
internal fun readCurrentPosMs(state: MutableLongState): Long = state.longValue
internal fun writeIsPlaying(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setScreenLocked(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun writeShowEpisodeDrawer(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setShowQualityMenu(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setShowAudioSubModal(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun writeShowSpeedMenu(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// 83 000 ms shows as 1:23, 3 723 000 ms as 1:02:03.
private fun formatPlayerTime(ms: Long): String {
    // Seconds are truncated, so 83 999 ms counts as 83 s; hours appear only from one hour up, and
    // minutes then take two digits.
    val total = ms / 1000L
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/**
 * Emits one selectable row per available dub into a lazy list; an instance serves as the list's
 * content lambda.
 */
private class DubListBuilder(
    private val playback: ActivePlayback,
    private val onAudioTrackChange: (String) -> Unit,
    private val onDubChange: (DubOption) -> Unit,
    private val showAudioSubModal: MutableState<Boolean>
) : (LazyListScope) -> Unit {

    override fun invoke(lazyListScope: LazyListScope) {
        // Read once so the count, keys and content types all index the same list.
        val dubs = playback.availableDubs
        // Keys come from DubIdSelector and must be unique across dubs, since Compose lazy lists
        // reject duplicate keys.
        lazyListScope.items(
            count = dubs.size,
            key = ItemKeyFunction(DubIdSelector, dubs),
            contentType = ItemContentTypeFunction(NullContentType, dubs)
        ) { index ->
            val dub = dubs[index]
            // Case-insensitive substring match: a track named "English Stereo" marks the dub whose
            // language is "english". More than one row can show as selected.
            val isSelected = playback.selectedAudioTrack.contains(dub.language, ignoreCase = true)
            // Unselected rows get a 0 dp transparent border, so both states share one modifier
            // chain.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (isSelected) Color.White.copy(alpha = 0.15f) else Color.Transparent)
                    .border(
                        width = if (isSelected) 1.dp else 0.dp,
                        color = if (isSelected) Color.White else Color.Transparent,
                        shape = RoundedCornerShape(10.dp)
                    )
                    .clickable(
                        onClick = remember(onAudioTrackChange, dub, onDubChange) {
                            // Remembered per callback pair and dub, so recomposition reuses the
                            // same click handler.
                            DubSelectClick(onAudioTrackChange, dub, onDubChange, showAudioSubModal)
                        }
                    )
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The dub's name is shown, although selection compares its language.
                Text(
                    text = dub.name,
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                )
                // SpaceBetween pushes the check mark to the trailing edge of the selected row.
                if (isSelected) {
                    // The check mark is the only mark beyond the bold text and border.
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Color.White
                    )
                }
            }
        }
    }

}

/**
 * Click handler for one subtitle row; it holds the callback, the option and the modal flag that it
 * clears.
 */
private class SubtitleSelectAction(
    private val onSubtitleChange: (String) -> Unit,
    private val sub: SubtitleOption,
    private val showAudioSubModal: MutableState<Boolean>
) : () -> Unit {

    /**
     * Passes the language, not the id, then hides the modal.
     */
    override fun invoke() {
        // The callback runs before the modal closes.
        onSubtitleChange(sub.language)
        setShowAudioSubModal(showAudioSubModal, false)
    }

}

/**
 * Keys subtitle rows by id, so ids must be unique within a list.
 */
private object SubtitleIdKey : (SubtitleOption) -> Any {
    /**
     * Compose saves lazy list keys in a Bundle on Android, so the id's type must be one a Bundle
     * can hold.
     */
    override fun invoke(subtitle: SubtitleOption): Any = subtitle.id
}
