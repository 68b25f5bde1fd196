/*
 * Keeps Compose state for a video player in step with its events. Each event batch refreshes
 * isPlaying and playbackState. Any error raises the loading flag, which stays raised until
 * playback starts again. Only an unspecified I/O error triggers an automatic restart.
 */
package com.yourcompany.beautyservice

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import timber.log.Timber

// Video Player Listener class
class VideoPlayerListener(
    private val isPlaying: MutableState<Boolean>,
    private val playbackState: MutableIntState,
    private val isLoading: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer
) : Player.Listener {

    override fun onEvents(player: Player, events: Player.Events) {
        super.onEvents(player, events)
        setVideoIsPlaying(isPlaying, player.isPlaying)
        setVideoPlaybackState(playbackState, player.playbackState)
    }

    override fun onIsPlayingChanged(isVideoPlaying: Boolean) {
        setVideoIsPlaying(isPlaying, isVideoPlaying)
        // Only a true value clears loading; pausing leaves the flag as it is.
        if (isVideoPlaying) {
            setVideoIsLoading(isLoading, false)
        }
    }

    /**
     * Any error marks the video as loading. Only ERROR_CODE_IO_UNSPECIFIED restarts playback by
     * stopping, re-preparing and auto-playing.
     */
    override fun onPlayerError(error: PlaybackException) {
        Timber.e("[devlog] ExoPlayer error: ${error.errorCodeName}")
        setVideoIsLoading(isLoading, true)
        // Restart playback for this error code
        if (error.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED) {
            // Stopping first returns the player to idle, so prepare reloads the media, and
            // playWhenReady resumes playback once it is ready.
            exoPlayer.stop()
            exoPlayer.prepare()
            exoPlayer.playWhenReady = true
        }
    }
}
