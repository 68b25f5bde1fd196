/*
 * Launches MainActivity under Robolectric and checks that the Channels and Radio buttons show at
 * start. AppProcess has the lower rule order, so JUnit applies it outside the Compose rule that
 * launches the activity.
 */
package com.yourcompany.beautyservice

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule(order = 0)
    val process = AppProcess()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchShowsChannelsAndRadioButtons() {
        rule.onNodeWithText("Channels").assertIsDisplayed()
        rule.onNodeWithText("Radio").assertIsDisplayed()
    }
}
