package com.yourcompany.beautyservice

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not a test): launches MainActivity under Robolectric with the backend
 * stand-in, presses in turn the buttons whose texts -Dclicks lists (comma-separated), prints the
 * texts on the screen after each step and draws the last screen into target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0)
    val process = AppProcess()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        settle()
        println("Screen: ${rule.texts()}")
        System.getProperty("clicks").orEmpty().split(',').map(String::trim).filter(String::isNotEmpty).forEach {
            rule.onAllNodesWithText(it).onFirst().performClick()
            settle()
            println("After $it: ${rule.texts()}")
        }
        val view = rule.activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/screen.png")
    }

    /** Runs the app until it has shown nothing loading for 3 s. */
    private fun settle() {
        var steps = 0
        rule.runUntil {
            if (rule.shows("Loading")) steps = 0
            ++steps > 30
        }
    }
}
