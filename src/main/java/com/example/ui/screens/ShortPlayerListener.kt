package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem as ExoMediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import com.example.data.scraper.MovieBoxScraper
import com.example.model.MediaItem

internal class ShortPlayerListener(
    private val isVideoReady: MutableState<Boolean>,
    private val isBuffering: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val media: MediaItem,
    private val exoPlayer: ExoPlayer
) : Player.Listener {
    override fun onRenderedFirstFrame() {
        isVideoReady.value = true
        isBuffering.value = false
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Any state other than buffering, including idle or ended, clears the buffering flag.
        isBuffering.value = (playbackState == Player.STATE_BUFFERING)
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }

    /**
     * On an error, a fallback trailer keyed by the media id plus "_retry" is loaded, unless that
     * fallback is what failed. The buffering flag stays true until a first frame or a state
     * change clears it.
     */
    override fun onPlayerError(error: PlaybackException) {
        val fallback = MovieBoxScraper.getFallbackTrailer(media.id + "_retry")
        if (exoPlayer.currentMediaItem?.localConfiguration?.uri?.toString() == fallback) return
        isBuffering.value = true
        try {
            exoPlayer.setMediaItem(ExoMediaItem.fromUri(fallback))
            exoPlayer.prepare()
            exoPlayer.playWhenReady = true
        } catch (_: Exception) {
            // Ignore
        }
    }
}
