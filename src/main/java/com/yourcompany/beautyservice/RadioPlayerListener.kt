/*
 * Mirrors player events into Compose state: playing changes go to isPlaying, and every event batch
 * copies the current playback state into playbackState.
 */
package com.yourcompany.beautyservice

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

// Radio Player Listener class
class RadioPlayerListener(
    private val isPlaying: MutableState<Boolean>,
    private val playbackState: MutableIntState
) : Player.Listener {
    override fun onIsPlayingChanged(isRadioPlaying: Boolean) {
        setRadioIsPlaying(isPlaying, isRadioPlaying)
    }

    /**
     * Copies the state on every event batch, whether or not it changed.
     */
    override fun onEvents(player: Player, events: Player.Events) {
        setRadioPlaybackState(playbackState, player.playbackState)
    }
}
