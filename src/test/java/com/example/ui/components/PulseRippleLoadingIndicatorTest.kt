/*
 * Draws the loader in white on black with the test clock stopped, then advances 6 s. It samples
 * the centre row of pixels in a band between 37% and 22% of the width left of centre. At that
 * moment the second ring should be half-way out; any pixel there with red above 25 counts as that
 * ring.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The loader as drawn, on the test clock. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PulseRippleLoadingIndicatorTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun theSecondRingKeepsTheFirstRingsPeriod() {
        // With auto-advance off, the animation moves only when advanceTimeBy is called.
        rule.mainClock.autoAdvance = false
        rule.setContent { Box(Modifier.background(Color.Black)) { PulseRippleLoadingIndicator(size = 100.dp, color = Color.White) } }
        // At 6 s ring one starts its fourth run at the centre, and ring two is half-way out.
        rule.mainClock.advanceTimeBy(6000)
        val image = rule.onRoot().captureToImage().asAndroidBitmap()
        val c = image.width / 2
        // For a width of W pixels, x runs from c − 0.37W to c − 0.22W along row c. The background
        // is black, so any red above 25 there is ring pixels.
        val band = (c - image.width * 37 / 100..c - image.width * 22 / 100).count { x -> android.graphics.Color.red(image.getPixel(x, c)) > 25 }
        assertTrue("ring two drawn half-way out", band > 0)
    }
}
