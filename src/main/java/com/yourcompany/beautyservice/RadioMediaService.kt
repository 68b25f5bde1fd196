/*
 * Runs radio playback as a foreground media service. On creation it posts a low-importance
 * notification, wraps the shared player from RadioPlayerHolder in a MediaSession and listens to
 * that player. Title and poster come from RadioNowPlaying: updateMetadata copies them into the
 * current media item, and updateNotification redraws the notification, loading the poster off the
 * main thread. Other code reaches the running service through the companion's instance, which
 * onCreate sets and onDestroy clears, and calls playRadio, stopRadio or attachPlayer on it;
 * attachPlayer builds the session when onCreate found no player.
 */
package com.yourcompany.beautyservice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.support.v4.media.session.MediaSessionCompat

import androidx.core.app.NotificationCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import coil.ImageLoader
import coil.request.ImageRequest
import coil.size.Size

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@UnstableApi
class RadioMediaService : MediaSessionService() {

    private var mediaSession: MediaSession? = null
    /**
     * Used by both startForeground and notify, so each update replaces the foreground notification
     * instead of adding another.
     */
    private val notificationId = 1001
    private val notificationChannelId = "radio_playback"
    /**
     * Main.immediate keeps notification building and notify on the main thread; SupervisorJob
     * stops one failed child from cancelling the others.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /** The pending artwork load, cancelled by a newer update so that no stale notification lands last. */
    private var artworkJob: Job? = null

    /** Keeps the notification's play/pause icon and ongoing flag in step with the session's player. */
    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            updateNotification()
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            updateNotification()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Set first so companion callers can reach the service; until a session exists,
        // updateMetadata returns at once.
        instance = this
        // Runs before any session exists, so the first notification has no session token and shows
        // the Play action.
        startInForeground()
        val player = RadioPlayerHolder.player
        // With no player in the holder, no session is built here; a later attachPlayer builds one,
        // without this command-limiting callback.
        if (player != null) {
            mediaSession =
                MediaSession.Builder(this, player)
                    .setCallback(object : MediaSession.Callback {
                        override fun onConnect(
                            session: MediaSession,
                            controller: MediaSession.ControllerInfo
                        ): MediaSession.ConnectionResult {
                            val baseResult = super.onConnect(session, controller)
                            // Controllers may only play/pause and prepare
                            val playerCommands = Player.Commands.Builder()
                                .add(Player.COMMAND_PLAY_PAUSE)
                                .add(Player.COMMAND_PREPARE)
                                .build()
                            // Keeps the default session commands but replaces the player commands,
                            // so connected controllers cannot seek, skip or stop.
                            return MediaSession.ConnectionResult.accept(
                                baseResult.availableSessionCommands,
                                playerCommands
                            )
                        }
                    })
                    .build()

            player.addListener(playerListener)

            updateMetadata()
        }

        // Either step can yield null, and then no session activity is set.
        val launchIntent = packageManager?.getLaunchIntentForPackage(packageName)
        val sessionActivity = launchIntent?.let {
            PendingIntent.getActivity(
                this,
                0,
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
        if (sessionActivity != null) {
            mediaSession?.setSessionActivity(sessionActivity)
        }
    }

    /**
     * Stays null until a session exists, which refuses connecting controllers.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        // The player lives on in RadioPlayerHolder, so it must not keep calling this service.
        mediaSession?.player?.removeListener(playerListener)
        mediaSession?.release()
        mediaSession = null
        instance = null
        // Cancels any pending artwork load so it cannot post a notification after the service is
        // gone.
        serviceScope.cancel()
        super.onDestroy()
    }

    fun updateMetadata() {
        // Before a session exists this is a no-op; the values stay in RadioNowPlaying for the next
        // call.
        val session = mediaSession ?: return
        // A blank title falls back to "Radio", the same fallback the notification uses.
        val title = RadioNowPlaying.title.ifBlank { "Radio" }
        val artUri = RadioNowPlaying.posterUrl.takeIf { it.isNotBlank() }
        val metadata = MediaMetadata.Builder()
            .setTitle(title)
            .apply { artUri?.let { setArtworkUri(Uri.parse(it)) } }
            .build()

        // Nothing happens without a current item, and the return below leaves updateMetadata
        // entirely, skipping the notification too, when the item has no local configuration.
        session.player.currentMediaItem?.let { item ->
            val uri = item.localConfiguration?.uri ?: return
            // Only the URI, media id and new metadata are set, so any other property of the old
            // item is not carried over.
            val replacement = MediaItem.Builder()
                .setUri(uri)
                .setMediaId(item.mediaId)
                .setMediaMetadata(metadata)
                .build()
            val index = session.player.currentMediaItemIndex
            if (index >= 0) {
                // Swaps just the entry at the current index and leaves the rest of the playlist in
                // place.
                session.player.replaceMediaItem(index, replacement)
            }
            updateNotification()
        }
    }

    /**
     * Attaches a player to this service's session, or moves the session to the newer player that a
     * station opened from the player screen has built; no-op if the session already has it.
     */
    fun attachPlayer(player: Player) {
        // A session built here has no callback, so controllers get the default commands, unlike
        // the session from onCreate.
        if (mediaSession == null) {
            mediaSession = MediaSession.Builder(this, player).build()
            player.addListener(playerListener)
            updateMetadata()
        } else if (mediaSession?.player !== player) {
            mediaSession?.player?.removeListener(playerListener)
            // The listener moves before the player does, so the old player stops redrawing the
            // notification while the session and its token stay the same.
            mediaSession?.player = player
            player.addListener(playerListener)
            updateMetadata()
        }
    }

    /**
     * Replaces the current media with the given stream and metadata and starts playback.
     */
    fun playRadio(url: String, title: String, posterUrl: String) {
        // A blank URL changes nothing, not even the now-playing fields.
        if (url.isBlank()) return
        // Update now-playing info
        RadioNowPlaying.title = title
        // The fields are stored even when the return below fires because no session exists.
        RadioNowPlaying.posterUrl = posterUrl

        // Reset underlying player
        val session = mediaSession ?: return
        val player = session.player
        // Failures while tearing down are swallowed, so the new stream is still loaded.
        try {
            player.playWhenReady = false
            player.stop()
            player.clearMediaItems()
        } catch (_: Throwable) {
            // ignore
        }

        // Build fresh media item
        val mediaItem = MediaItem.fromUri(url)
        // The new item carries only the URI; updateMetadata then replaces it with one holding the
        // title and artwork.
        player.setMediaItem(mediaItem)
        player.prepare()
        player.playWhenReady = true
        updateMetadata()
        // updateMetadata has usually notified already; this second call cancels that artwork load
        // and starts another.
        updateNotification()
    }

    /**
     * Convenience helper to stop playback and remove notification.
     */
    fun stopRadio() {
        mediaSession?.player?.let { p ->
            try {
                p.playWhenReady = false
                p.stop()
                p.clearMediaItems()
            } catch (_: Throwable) {
            }
        }
        // On API 24+ the flag form removes the notification; older versions use the boolean form,
        // which does the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            @Suppress("DEPRECATION")
            stopForeground(true)
        }
        // Triggers onDestroy, which releases the session, while the player itself stays in
        // RadioPlayerHolder.
        stopSelf()
    }

    private fun startInForeground() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Android 8+ needs the channel before posting; IMPORTANCE_LOW keeps the notification
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                notificationChannelId,
                "Radio playback",
                NotificationManager.IMPORTANCE_LOW
            )
            manager.createNotificationChannel(channel)
        }
        val notification = buildMediaStyleNotification()
        startForeground(notificationId, notification)
    }

    fun updateNotification() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // A fresh builder on each call, because applyMediaStyle adds an action and reusing a
        // builder would stack duplicates.
        val builder = NotificationCompat.Builder(this, notificationChannelId)
        applyMediaStyle(builder)

        val artUrl = RadioNowPlaying.posterUrl
        // Cancelling first means an earlier, slower load can never post over a newer notification.
        artworkJob?.cancel()
        if (artUrl.isNotBlank()) {
            // With a poster set, nothing is posted until the load finishes, and a cancelled load
            // posts nothing.
            artworkJob = serviceScope.launch {
                val loader = ImageLoader(this@RadioMediaService)
                val request = ImageRequest.Builder(this@RadioMediaService)
                    .data(artUrl)
                    .size(Size.ORIGINAL)
                    .allowHardware(false)
                    .build()
                // Fetching and decoding run on IO and resume on main; a failed load gives a null
                // drawable and the notification goes out without a large icon.
                val drawable = withContext(Dispatchers.IO) { loader.execute(request).drawable }
                if (drawable != null) {
                    val bitmap = drawableToBitmap(drawable)
                    builder.setLargeIcon(bitmap)
                }
                manager.notify(notificationId, builder.build())
            }
        } else {
            manager.notify(notificationId, builder.build())
        }
    }

    private fun buildMediaStyleNotification(): Notification {
        val builder = NotificationCompat.Builder(this, notificationChannelId)
        applyMediaStyle(builder)
        return builder.build()
    }

    private fun applyMediaStyle(builder: NotificationCompat.Builder) {
        // False when there is no session, so the action then shows Play.
        val isPlaying = mediaSession?.player?.isPlaying == true

        val style = androidx.media.app.NotificationCompat.MediaStyle()
            .setMediaSession(mediaSession?.let { MediaSessionCompat.Token.fromToken(it.platformToken) })
            .setShowActionsInCompactView(0)
            .setShowCancelButton(false)

        val playIntent = Intent(this, RadioActionReceiver::class.java)
            .setAction(RadioActionReceiver.ACTION_PLAY_PAUSE)
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds
        // instead of creating new ones.
        val playPendingIntent = PendingIntent.getBroadcast(
            this,
            2,
            playIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        builder
            .setContentTitle(RadioNowPlaying.title.ifBlank { "Radio" })
            .setContentText("HaiTV")
            .setSmallIcon(R.drawable.ic_play)
            .setOngoing(isPlaying)
            .setOnlyAlertOnce(true)
            .setStyle(style)
            .addAction(
                if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play,
                if (isPlaying) "Pause" else "Play",
                playPendingIntent
            )
    }

    private fun drawableToBitmap(drawable: android.graphics.drawable.Drawable): android.graphics.Bitmap {
        // A drawable that already wraps a bitmap is returned as is, without copying.
        if (drawable is BitmapDrawable && drawable.bitmap != null) {
            return drawable.bitmap
        }
        // Drawables with no intrinsic size report -1, so a 512x512 canvas is used instead.
        val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 512
        val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 512
        val bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    companion object {
        /**
         * Volatile so a write on one thread is seen on others.
         */
        @Volatile
        var instance: RadioMediaService? = null

        /**
         * Stores the values even when no service is running; onCreate's updateMetadata later picks
         * them up.
         */
        fun updateNowPlaying(title: String, posterUrl: String) {
            RadioNowPlaying.title = title
            RadioNowPlaying.posterUrl = posterUrl
            instance?.updateMetadata()
        }
    }
}
