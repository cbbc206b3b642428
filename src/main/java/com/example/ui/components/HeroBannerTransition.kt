/*
 * Supplies the content transform for animated content keyed by MediaItem, which is a plain
 * crossfade.
 */
package com.example.ui.components

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import com.example.model.MediaItem

object HeroBannerTransition : (AnimatedContentTransitionScope<MediaItem>) -> ContentTransform {
    override fun invoke(transitionScope: AnimatedContentTransitionScope<MediaItem>): ContentTransform {
        // The incoming content fades in from fully transparent while the outgoing one fades out to
        // fully transparent, both at the same time.
        return fadeIn(initialAlpha = 0f) togetherWith fadeOut(targetAlpha = 0f)
    }
}
