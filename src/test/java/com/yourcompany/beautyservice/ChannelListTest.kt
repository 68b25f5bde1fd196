package com.yourcompany.beautyservice

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Home → Channels: the fetch with domain rotation, its error state, Retry, Send Logs, the deep link. */
@RunWith(RobolectricTestRunner::class)
class ChannelListTest {
    /**
     * Order 0 makes AppProcess set up the process before the compose rule launches the activity.
     */
    @get:Rule(order = 0)
    val process = AppProcess()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value, so each wait reads the latest view model state.
     */
    private val state get() = rule.activity.viewModel.state.value

    /** Lets the launch's own fetch end, then presses Channels. */
    private fun openChannels() {
        // Waiting for the launch's own fetch to end first keeps the next wait from mistaking that
        // fetch's loading flag for the one Channels starts.
        rule.runUntil { !state.isLoading }
        rule.onNodeWithText("Channels").performClick()
        rule.runUntil { state.isLoading }
    }

    /** Channels with no host name mapped: every domain fails. */
    private fun openChannelsOffline() {
        Backend.mapHosts(emptyList())
        openChannels()
        rule.runUntil { rule.shows("All backup domains failed") }
    }

    @Test
    fun channelsShowTheBackendsList() {
        openChannels()
        rule.runUntil { rule.shows("World Documentary") }
        // Each channel row shows its title followed by a Play label, in the backend's order.
        assertEquals(listOf("First News", "Play", "Fifth Channel", "Play"), rule.texts().take(4))
    }

    @Test
    fun rotationWalksToTheOnlyDomainThatAnswers() {
        Backend.mapHosts(listOf("api.bravo-one.example"))
        val notes = CopyOnWriteArrayList<String>()
        // The Unconfined collector runs on the emitting thread without waiting for the main
        // looper, so each distinct note is recorded as it arrives.
        CoroutineScope(Dispatchers.Unconfined).launch {
            rule.activity.viewModel.state.collect { it.domainSwitchInfo?.let(notes::add) }
        }
        openChannels()
        rule.runUntil { rule.shows("First News") }

        // One switch from index 0 leaves 62 remaining. 46 remaining means index 17 of 64.
        assertTrue(notes.contains("Trying: api.app.example (62 remaining)"))
        assertTrue(notes.contains("Trying: api.bravo-one.example (46 remaining)"))
        assertEquals("Connected to: api.bravo-one.example", notes.last())
        assertEquals("api.bravo-one.example", state.currentDomain)
    }

    @Test
    fun allDomainsFailingShowsTheErrorAndRetryLoadsTheList() {
        openChannelsOffline()
        rule.onNodeWithText("Send Logs").assertExists()

        // Every host is mapped again before Retry, so the next rotation can reach the backend.
        Backend.mapHosts(Backend.allHosts)
        rule.onNodeWithText("Retry").performClick()
        rule.runUntil { rule.shows("First News") }
        assertFalse(rule.shows("All backup domains failed"))
    }

    @Test
    fun sendLogsFromTheErrorStateSharesTheLogFile() {
        openChannelsOffline()
        rule.onNodeWithText("Send Logs").performClick()

        val app = rule.activity.application
        val chooser = rule.awaitStart({ shadowOf(app).nextStartedActivity }) { it.action == Intent.ACTION_CHOOSER }
        val email = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The chooser's email must carry this file through the FileProvider content URI, not a
        // file path.
        val file = File(app.cacheDir, "logs/app_logs.txt")
        assertTrue(file.readText().contains("[app] DEVICE INFORMATION:"))
        assertEquals(
            "content://com.yourcompany.beautyservice.fileprovider/logs/app_logs.txt",
            email.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString()
        )
    }

    @Test
    @Config(shadows = [DeferredAppLink::class], instrumentedPackages = ["com.facebook.applinks"])
    fun deepLinkToAChannelsStreamOpensItsVideo() {
        openChannels()
        // The video destination sets isExoplayerInit, so this waits until the deep link has
        // navigated there.
        rule.runUntil { rule.activity.isExoplayerInit }

        assertEquals(
            DeferredAppLink.TARGET_URL,
            rule.activity.exoPlayer.currentMediaItem?.localConfiguration?.uri.toString()
        )
        assertEquals(2, state.selectedIndex)
    }
}
