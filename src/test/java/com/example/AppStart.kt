package com.example

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): `mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`.
 * Launches MainActivity under Robolectric, the app's host here, with the stand-ins of stubs/ serving
 * on 127.0.0.1 and the app's settings pointed at them; waits past the splash, prints the screen's text
 * and writes a screenshot to target/app-start.png. It is no test: it asserts nothing, and `mvn -B test`
 * (which runs the *Test classes) leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        StandIns().before()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(15_000) { rule.onAllNodes(hasText("TRENDING THIS WEEK")).fetchSemanticsNodes().isNotEmpty() }
            rule.mainClock.advanceTimeBy(1_500)
            rule.onAllNodes(SemanticsMatcher("any node") { true }).fetchSemanticsNodes()
                .flatMap { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }
                .forEach { println(it) }
            File("target/app-start.png").outputStream().use { out ->
                rule.onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            println("Screenshot: target/app-start.png")
        }
    }
}
