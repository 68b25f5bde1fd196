/*
 * Drives MainActivity's radio screen. Each test opens the station list and presses a station's
 * Play button. It then builds RadioMediaService from the start intent the app sent. It checks the
 * service's foreground notification and the activity's exoPlayer while Previous, Next and the
 * notification's action are used. The service controller is kept in a field, so @After destroys
 * whichever service a test built. The last test composes RadioScreen on its own to check its
 * loading, error and empty states.
 */
package com.yourcompany.beautyservice

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import androidx.navigation.compose.rememberNavController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Home → Radio: the station list, the radio player, its service, notification and controls. */
@RunWith(RobolectricTestRunner::class)
class RadioTest {
    @get:Rule(order = 0)
    val process = AppProcess()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val activity get() = rule.activity
    private var service: ServiceController<RadioMediaService>? = null

    @After
    fun stopService() {
        service?.destroy()
    }

    /**
     * Waits for the view model to finish loading before pressing Radio, then until the last
     * station's title shows, so the whole list is on screen.
     */
    private fun openRadio() {
        rule.runUntil { !activity.viewModel.state.value.isLoading }
        rule.onNodeWithText("Radio").performClick()
        rule.runUntil { rule.shows("Classic FM Stand-in") }
    }

    /** Plays a station and starts the service that it asked for, as Android would. */
    private fun play(index: Int): RadioMediaService {
        // All Play buttons share one text, so index picks the station in list order: 0 is the
        // first station and 2 the last.
        rule.onAllNodesWithText("Play")[index].performClick()
        return startService()
    }

    private fun startService(): RadioMediaService {
        // The matching intent is passed to buildService, so onCreate and onStartCommand (flags 0,
        // startId 1) run on what the app sent.
        val intent = rule.awaitStart({ shadowOf(activity.application).nextStartedService }) {
            it.component?.className == RadioMediaService::class.java.name
        }
        return Robolectric.buildService(RadioMediaService::class.java, intent).create().startCommand(0, 1)
            .also { service = it }.get()
    }

    /**
     * The let only checks that the service went to the foreground. The value comes from
     * NotificationManager under that id, so it reflects the latest update and is null once
     * cancelled.
     */
    private val Service.notification: Notification? get() = shadowOf(this).lastForegroundNotification?.let {
        shadowOf(getSystemService(NotificationManager::class.java)).getNotification(shadowOf(this).lastForegroundNotificationId)
    }

    private val RadioMediaService.title get() = notification?.extras?.getString(Notification.EXTRA_TITLE)
    private val uri get() = activity.exoPlayer.currentMediaItem?.localConfiguration?.uri.toString()

    @Test
    fun radioListsTheStationsAndPlayStartsTheService() {
        openRadio()
        assertEquals(listOf("Jazz Wave", "Play", "Rock Line", "Play", "Classic FM Stand-in", "Play"), rule.texts())

        val radio = play(0)
        assertEquals("https://app.example/radio/jazz.m3u8", uri)
        rule.runUntil { radio.title == "Jazz Wave" }
        assertTrue(rule.shows("Jazz Wave"))

        // Previous from the first station goes round to the last one.
        rule.onNodeWithContentDescription("Previous").performClick()
        rule.runUntil { radio.title == "Classic FM Stand-in" }
        assertEquals("https://app.example/radio/classic.m3u8", uri)

        radio.stopRadio()
        assertEquals(null, shadowOf(radio.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull())
    }

    @Test
    fun nextWrapsAroundAndTheNotificationsActionTogglesPlayback() {
        openRadio()
        val radio = play(2)
        // Next from the last station goes round to the first, and a second Next moves on to the
        // second station.
        rule.onNodeWithContentDescription("Next").performClick()
        rule.runUntil { radio.title == "Jazz Wave" }
        assertEquals("https://app.example/radio/jazz.m3u8", uri)
        rule.onNodeWithContentDescription("Next").performClick()
        rule.runUntil { radio.title == "Rock Line" }

        activity.exoPlayer.pause()
        // While paused, the notification carries a single action titled Play, and sending its
        // PendingIntent must set playWhenReady again.
        val action = radio.notification!!.actions.single()
        assertEquals("Play", action.title)
        action.actionIntent.send()
        rule.runUntil { activity.exoPlayer.playWhenReady }
    }

    @Test
    fun stationsOpenedFromThePlayerPlayOnTheirOwnPlayer() {
        openRadio()
        rule.onAllNodesWithText("Play")[0].performClick()
        // Before any service exists, Next opens the next station's own screen, and the activity's
        // player is kept, not released.
        rule.onNodeWithContentDescription("Next").performClick() // no service yet: opens the next station
        rule.runUntil { rule.texts() == listOf("Rock Line") }
        assertEquals("https://app.example/radio/rock.m3u8", uri)
        assertFalse(activity.exoPlayer.isReleased)

        startService()
        // With the service running, the third item of the scrolling strip opens the last station,
        // and Next from it reaches the first station.
        rule.onNode(hasScrollAction()).onChildren()[2].performClick()
        rule.runUntil { rule.texts() == listOf("Classic FM Stand-in") }
        rule.onNodeWithContentDescription("Next").performClick() // through the service's session
        rule.runUntil { uri == "https://app.example/radio/jazz.m3u8" }
    }

    @Test
    fun aServiceCreatedBeforeThePlayerFollowsItUntilDestroyed() {
        openRadio()
        // Clearing the holder makes the service start with no player. The title check below then
        // shows it picks up the player that Play starts afterwards.
        RadioPlayerHolder.player = null
        val radio = Robolectric.buildService(RadioMediaService::class.java).create().also { service = it }.get()
        rule.onAllNodesWithText("Play")[0].performClick()
        rule.runUntil { radio.title == "Jazz Wave" }
        val manager = radio.getSystemService(NotificationManager::class.java)!!
        manager.cancelAll()
        activity.exoPlayer.stop()
        // After the notifications are cancelled and the player stopped, a new notification must
        // appear, so the service still follows the player.
        rule.runUntil { shadowOf(manager).allNotifications.isNotEmpty() }

        // Nulling the controller keeps @After from destroying the service twice. The empty list
        // checked below shows the destroyed service no longer posts for the player.
        service!!.destroy()
        service = null
        manager.cancelAll()
        RadioNowPlaying.posterUrl = "" // no artwork: a notification would be posted at once
        activity.exoPlayer.prepare()
        rule.runUntil { activity.exoPlayer.playbackState != Player.STATE_IDLE }
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }

    @Test
    fun radioScreenShowsLoadingErrorAndEmptyStates() {
        // RadioScreen is composed straight from a MutableState, so each assignment to state.value
        // recomposes it: loading, then an error with its heading and message, then an empty list.
        val state = mutableStateOf(PhoneMainViewModel.MainState(isLoading = true))
        rule.activityRule.scenario.onActivity {
            it.setContent { RadioScreen(state.value, rememberNavController()) }
        }
        assertEquals(listOf("Loading radio..."), rule.texts())
        state.value = PhoneMainViewModel.MainState(errorMessage = "All domains failed: Request timeout")
        assertEquals(listOf("Error", "All domains failed: Request timeout"), rule.texts())
        state.value = PhoneMainViewModel.MainState()
        assertEquals(listOf("No radio available"), rule.texts())
    }
}
