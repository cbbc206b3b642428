package com.example.ui.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn

/**
 * Clean, minimal, and slick pulsing ripple wave loading animation.
 * Directly showcases two synchronized concentric rings expanding and fading, highly aesthetic.
 */
@Composable
fun PulseRippleLoadingIndicator(
    modifier: Modifier = Modifier,
    size: Dp = 72.dp,
    color: Color = Color(0xFFFFFDFC),
    ringCount: Int = 2 // Dual synchronized rings fade out in sequence
) {
    // Smooth, elegant cubic bezier
    val splineEasing = CubicBezierEasing(0.0f, 0.2f, 0.5f, 1.0f)

    val infiniteTransition = rememberInfiniteTransition(label = "PulseRippleTransition")

    // Pulse expanding progress for Ring 1 and Ring 2 in a synchronized sequence
    val progress1 by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2000, delayMillis = 0, easing = splineEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "RippleProgress1"
    )

    // Same curve as ring 1, but its first run starts 1000 ms later, half of the 2000 ms duration;
    // an initial offset, unlike a tween's delay, does not recur each cycle.
    val progress2 by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2000, delayMillis = 0, easing = splineEasing),
            repeatMode = RepeatMode.Restart,
            initialStartOffset = StartOffset(1000)
        ),
        label = "RippleProgress2"
    )

    Box(
        modifier = modifier.size(size),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.size(size)) {
            // Half the shorter side keeps the ring inside the canvas, and 0.88 leaves room for the
            // stroke. At 72 dp that gives a radius of 31.68 dp.
            val base = this.size.minDimension / 2f
            val r1 = base * 0.88f
            // Stroke width tapers down as the ring expands and fades out
            val tapStroke = this.size.minDimension * 0.16f

            // Draw Ring 1
            drawWave(r1, tapStroke, this, color, progress1)

            // Draw Ring 2 if multiple rings enabled
            if (ringCount > 1) {
                // Both rings share the same radius and stroke limits and differ only in progress.
                drawWave(r1, tapStroke, this, color, progress2)
            }
        }
    }
}

private fun drawWave(
    maxRadius: Float,
    maxStrokeWidth: Float,
    drawScope: DrawScope,
    color: Color,
    prog: Float
) {
    // Near-zero progress would give a dot-sized ring, so nothing is drawn.
    if (prog <= 0.005f) return

    val currentRadius = maxRadius * prog
    // Elegant decaying opacity and stroke width
    val decayFactor = 1f - (prog * 0.75f) // Width shrinks slightly as it grows
    // At prog 0.5 the width is 0.625 × 0.5 × 2.2 = 0.69 of the maximum, and at prog 1 it is 0.55.
    // It never drops below 1.2 px.
    val strokeWidth = (maxStrokeWidth * decayFactor * prog * 2.2f).coerceIn(1.2f, maxStrokeWidth)
    val opacity = (1f - prog).coerceIn(0f, 1f)

    // Skips the almost invisible ring at the end of each cycle.
    if (currentRadius > 0f && opacity > 0.01f) {
        drawScope.drawCircle(
            color = color.copy(alpha = opacity),
            radius = currentRadius,
            style = Stroke(width = strokeWidth)
        )
    }
}
