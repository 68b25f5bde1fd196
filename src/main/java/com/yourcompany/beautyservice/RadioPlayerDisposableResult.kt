/*
 * Detaches the radio listener from the player when the owning Compose effect leaves composition,
 * so player events stop updating its state.
 */
package com.yourcompany.beautyservice

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class RadioPlayerDisposableResult(
    private val exoPlayer: ExoPlayer,
    private val listener: RadioPlayerListener
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
    }
}
