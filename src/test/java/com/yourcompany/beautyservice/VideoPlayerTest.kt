/*
 * Opens a channel from the Channels list, then checks MainActivity's exoPlayer, the view model's
 * selected index, window flags, picture-in-picture handling and onStop. The Firebase analytics
 * package is instrumented so that the RecordingAnalytics shadow captures logEvent calls. Its event
 * list is a static shared by all tests, so @Before clears it before each one.
 */
package com.yourcompany.beautyservice

import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A channel in the video player: its stream, strip, controls, window, PiP and onStop. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAnalytics::class], instrumentedPackages = ["com.google.firebase.analytics"])
class VideoPlayerTest {
    @get:Rule(order = 0)
    val process = AppProcess()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val activity get() = rule.activity
    /**
     * A getter, read again on each access, so it gives the view model's current MainState.
     */
    private val state get() = activity.viewModel.state.value
    private val uri get() = activity.exoPlayer.currentMediaItem?.localConfiguration?.uri.toString()

    @Before
    fun clearEvents() = RecordingAnalytics.events.clear()

    /**
     * Waits out loading, opens the channel list and presses the Play button at index, since all
     * share one text. It returns once the list's last title is gone and the player screen is up.
     */
    private fun openChannel(index: Int) {
        rule.runUntil { !state.isLoading }
        rule.onNodeWithText("Channels").performClick()
        rule.runUntil { rule.shows("World Documentary") }
        rule.onAllNodesWithText("Play")[index].performClick()
        rule.runUntil { !rule.shows("World Documentary") }
    }

    @Test
    fun openingAChannelPreparesItsStreamAndStripSwitchesChannel() {
        // Index 1 is the second channel. Opening it logs StartViewingChannel with that channel's
        // name as its parameter.
        openChannel(1)
        assertEquals("https://app.example/hls/fifth.m3u8", uri)
        assertEquals(1, state.selectedIndex)
        assertTrue(RecordingAnalytics.events.contains("StartViewingChannel" to "Fifth Channel"))

        // The fourth item of the scrolling strip is the channel at index 3, and switching to it
        // logs SwitchChannel as the latest event.
        rule.onNode(hasScrollAction()).onChildren()[3].performClick()
        rule.runUntil { state.selectedIndex == 3 }
        assertEquals("https://app.example/hls/world.m3u8", uri)
        assertTrue(rule.shows("World Documentary"))
        assertEquals("SwitchChannel" to "World Documentary", RecordingAnalytics.events.last())
    }

    @Test
    fun playPauseTogglesAndLeavingUndoesTheWindowChanges() {
        openChannel(0)
        // Kotlin's infix and binds tighter than !=, so the flags are masked before being compared
        // with zero.
        val keepsScreenOn = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        assertTrue(keepsScreenOn())

        // Pausing first means the on-screen Play control must be what sets playWhenReady back.
        activity.exoPlayer.pause()
        rule.onNodeWithContentDescription("Play").performClick()
        assertTrue(activity.exoPlayer.playWhenReady)

        // Going back to the list must clear the keep-screen-on flag and leave the player
        // uninitialised.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.runUntil { rule.shows("World Documentary") }
        assertFalse(keepsScreenOn())
        assertFalse(activity.isExoplayerInit)
    }

    @Test
    fun pipControlEntersPipOrOpensItsSettings() {
        openChannel(0)
        rule.onNodeWithContentDescription("Picture in picture").performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30)) // its check of the window
        assertTrue(activity.isInPictureInPictureMode)
        // In picture-in-picture, onStop keeps the video playing and starts no PiP settings screen.
        // The sequence drains every queued start.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertTrue(activity.exoPlayer.playWhenReady)
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.none { it.action == MainActivity.PIP_INTENT_ACTION })

        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // Once out of picture-in-picture, onStop pauses the video as usual.
        activity.onPictureInPictureModeChanged(false, activity.resources.configuration) // back to full screen
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(activity.exoPlayer.playWhenReady)

        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithContentDescription("Picture in picture").performClick()
        activity.moveTaskToBack(true) // the system takes it out of picture-in-picture at once
        // When picture-in-picture does not hold, an activity with PIP_INTENT_ACTION is started and
        // the activity reports the PiP permission as off.
        rule.awaitStart({ shadowOf(activity).nextStartedActivity }) { it.action == MainActivity.PIP_INTENT_ACTION }
        assertFalse(activity.isPIPPermissionEnabled)

        activity.enterPIPMode(MainActivity.DESTINATION_HOME) // not the video: no PiP, nor its settings
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30))
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.none { it.action == MainActivity.PIP_INTENT_ACTION })
    }

    /**
     * onStop sets playWhenReady to false for video but leaves playback running when isRadioMode is
     * true.
     */
    @Test
    fun onStopPausesTheVideoUnlessInRadioMode() {
        openChannel(0)
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(activity.exoPlayer.playWhenReady)

        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        activity.exoPlayer.play()
        activity.isRadioMode = true
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertTrue(activity.exoPlayer.playWhenReady)
    }
}
