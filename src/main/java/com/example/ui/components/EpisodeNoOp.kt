package com.example.ui.components

import com.example.model.Episode

/**
 * No-op episode callback for [VideoPlayerDialog].
 */
internal object EpisodeNoOp : (Episode) -> Unit {
    /**
     * Ignores the given episode; every use shares this single stateless instance.
     */
    override fun invoke(episode: Episode) {}
}
