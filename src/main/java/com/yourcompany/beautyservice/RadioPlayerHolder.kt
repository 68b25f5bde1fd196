/*
 * Holds the shared ExoPlayer that the media service wraps in its session.
 */
package com.yourcompany.beautyservice

import androidx.media3.exoplayer.ExoPlayer

object RadioPlayerHolder {
    @Volatile
    var player: ExoPlayer? = null
}
