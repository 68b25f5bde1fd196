package com.yourcompany.beautyservice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * A [BroadcastReceiver] that handles actions from the media playback notification.
 *
 * When a user interacts with the play/pause, next, or previous buttons on the
 * notification, the system sends a PendingIntent which is captured by this receiver.
 * This class then uses the static callbacks in [RadioControls] to trigger the corresponding
 * action.
 */
class RadioActionReceiver : BroadcastReceiver() {
    /**
     * Companion object holding the action strings for the PendingIntents.
     */
    companion object {
        /**
         * These strings must match the actions on the notification's PendingIntents, or onReceive
         * ignores the broadcast.
         */
        const val ACTION_PREV = "com.yourcompany.beautyservice.ACTION_PREV"
        const val ACTION_PLAY_PAUSE = "com.yourcompany.beautyservice.ACTION_PLAY_PAUSE"
        const val ACTION_NEXT = "com.yourcompany.beautyservice.ACTION_NEXT"
    }

    /**
     * Called when the BroadcastReceiver is receiving an Intent broadcast.
     * It checks the intent's action and invokes the corresponding callback in [RadioControls].
     *
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // An unrecognised action invokes no callback, but the notification is still refreshed
        // below.
        when (intent.action) {
            // With no callback registered, the action is dropped without error.
            ACTION_PREV -> RadioControls.getOnPrev()?.invoke()
            ACTION_PLAY_PAUSE -> RadioControls.getOnPlayPause()?.invoke()
            ACTION_NEXT -> RadioControls.getOnNext()?.invoke()
        }
        // Force an update of the notification to reflect the new state (e.g., play/pause icon).
        RadioMediaService.instance?.updateNotification()
    }
}
