/*
 * Undoes the video screen's setup when its Compose effect is disposed. It removes the listener,
 * clears keep-screen-on and shows the system bars again. The activity is found by unwrapping the
 * context. If no activity is found, only the listener is removed.
 */
package com.yourcompany.beautyservice

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.exoplayer.ExoPlayer

class VideoPlayerDisposableResult(
    private val exoPlayer: ExoPlayer,
    private val listener: VideoPlayerListener,
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
        val activity = context.findActivity()
        val controller = if (activity != null) {
            activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            WindowCompat.getInsetsController(
                activity.window,
                activity.window.decorView
            )
        } else null
        // The controller is null when there is no activity, so in that case the bars are left as
        // they are.
        controller?.show(WindowInsetsCompat.Type.systemBars())
    }
}

/**
 * The activity this context belongs to, found through its ContextWrapper chain; null if none.
 */
fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
