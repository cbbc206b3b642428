/*
 * Mirrors ExoPlayer events into Compose state: the playing flag, the buffering flag and the total
 * duration. On a playback error, it switches the same player to the first listed quality URL not
 * yet tried. It builds a new HTTP media source with fixed headers and timeouts, and restarts
 * playback. The tried-URL set persists across errors, so each URL is attempted at most once. Once
 * the list runs out, later errors no longer trigger a retry.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.example.ui.ActivePlayback

/**
 * A [Player.Listener] that tracks playback state, handles playback errors,
 * and falls back to an alternate quality option when needed.
 */
internal class VideoPlayerListener(
    private val isPlayingState: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer,
    private val isPlayerBuffering: MutableState<Boolean>,
    private val totalDurationMs: MutableLongState,
    private val playback: ActivePlayback
) : Player.Listener {
    // Each URL is tried once, so a failing fallback moves on to the next quality, then stops.
    private val triedUrls = mutableSetOf(playback.videoUrl)

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingState.value = isPlaying
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Any state other than buffering, including READY, ENDED and IDLE, clears the buffering
        // flag.
        isPlayerBuffering.value = (playbackState == Player.STATE_BUFFERING)
        if (playbackState == Player.STATE_READY) {
            val dur = exoPlayer.duration
            // Duration is C.TIME_UNSET, a negative value, until it is known, so only a positive
            // value replaces the stored one.
            if (dur > 0) {
                totalDurationMs.longValue = dur
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        android.util.Log.e("VideoPlayerDialog", "ExoPlayer error: ${error.errorCodeName} - ${error.message}", error)
        // Cleared first, so the buffering flag does not stay set after a failure, even when no
        // fallback exists.
        isPlayerBuffering.value = false
        
        // Try fallback to first alternative quality not tried yet, if available
        val fallbackRaw = playback.availableQualities.firstOrNull { it.url !in triedUrls && it.url.isNotBlank() }?.url ?: ""
        // Example: with qualities [A (playing), B, blank], the first error picks B; a second error
        // finds nothing new and leaves the player in its error state.
        if (fallbackRaw.isNotBlank()) {
            // Recorded before preparing, so an error from this URL moves on to the next quality
            // instead of retrying this one.
            triedUrls += fallbackRaw
            val mediaItem = MediaItem.fromUri(fallbackRaw)
            val httpFactory = DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(25000)
                .setReadTimeoutMs(25000)
                .setDefaultRequestProperties(mapOf(
                    "Referer" to "https://video-host.example/",
                    "Origin" to "https://video-host.example"
                ))
            val source = DefaultMediaSourceFactory(httpFactory).createMediaSource(mediaItem)
            exoPlayer.playWhenReady = true
            exoPlayer.setMediaSource(source)
            exoPlayer.prepare()
            exoPlayer.play()
            // Set directly instead of waiting for onIsPlayingChanged.
            isPlayingState.value = true
        }
    }
}
