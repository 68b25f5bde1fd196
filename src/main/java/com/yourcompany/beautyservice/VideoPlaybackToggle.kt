/*
 * Toggles video playback. A playing player is paused; otherwise playback resumes, or restarts from
 * the beginning when the stored state is ended. The result is then mirrored into isPlaying.
 */
package com.yourcompany.beautyservice

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class VideoPlaybackToggle(
    private val exoPlayer: ExoPlayer,
    private val playbackState: MutableIntState,
    private val isPlaying: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (exoPlayer.isPlaying) {
            exoPlayer.pause()
        } else {
            when {
                // Reads the stored state rather than the player's, so it depends on a listener
                // keeping playbackState current.
                getVideoPlaybackState(playbackState) == Player.STATE_ENDED -> {
                    exoPlayer.seekTo(0)
                    exoPlayer.playWhenReady = true
                }
                else -> exoPlayer.play()
            }
        }
        setVideoIsPlaying(isPlaying, exoPlayer.isPlaying)
    }
}
