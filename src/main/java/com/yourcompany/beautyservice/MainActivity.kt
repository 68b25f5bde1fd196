package com.yourcompany.beautyservice

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.annotation.RequiresApi
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.util.EventLogger
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.facebook.applinks.AppLinkData
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics
import timber.log.Timber

/**
 * Hosts the navigation graph and owns the shared ExoPlayer, the analytics instance and the
 * deferred deep-link target.
 */
class MainActivity : ComponentActivity() {
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    lateinit var exoPlayer: ExoPlayer

    var isExoplayerInit = false
    private var isInPipMode = false
    var isRadioMode = false
    var targetUrl: String? = null
    val viewModel: PhoneMainViewModel by viewModels()
    var isPIPPermissionEnabled = true
    val context = this
    val REQ_POST_NOTIFICATIONS = 2001

    override fun onStop() {
        super.onStop()
        // While RadioMediaService has a live instance, playback is left to it and never paused
        // here.
        if (RadioMediaService.instance != null) return
        // isExoplayerInit guards the lateinit player; touching it unassigned throws. Playback
        // keeps running in picture-in-picture and radio mode.
        if (isExoplayerInit && !isInPipMode && !isRadioMode) {
            exoPlayer.pause()
        }
    }

    /**
     * The event name is also used as the single parameter key.
     */
    fun sendEvent(eventName: String, param: String) {
        val bundle = Bundle()
        bundle.putString(eventName, param)
        firebaseAnalytics.logEvent(eventName, bundle)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.plant()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        firebaseAnalytics = Firebase.analytics
        viewModel.getResponseFromApi()

        // The callback arrives asynchronously, so targetUrl may still be null when the first
        // screen composes.
        AppLinkData.fetchDeferredAppLinkData(this) { appLinkData: AppLinkData? ->
            targetUrl = (appLinkData?.targetUri).toString()
        }
        setContent {
            val stateDelegate = viewModel.state.collectAsState()
            val navController = rememberNavController()

            // POST_NOTIFICATIONS is a runtime permission only from API 33. LaunchedEffect(Unit)
            // asks once per composition, not on every recomposition.
            if (Build.VERSION.SDK_INT >= 33) {
                LaunchedEffect(Unit) {
                    if (checkSelfPermission(POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(arrayOf(POST_NOTIFICATIONS), REQ_POST_NOTIFICATIONS)
                    }
                }
            }

            NavHost(
                navController = navController,
                startDestination = DESTINATION_HOME
            ) {
                navGraph(
                    mainActivity = this@MainActivity,
                    navController = navController,
                    stateDelegate
                )
            }
        }
    }

    companion object {
        const val DESTINATION_HOME = "destination.home"
        const val DESTINATION_LIST = "destination.list"
        const val DESTINATION_VIDEO = "destination.video"
        const val DESTINATION_RADIO = "destination.radio"
        const val DESTINATION_RADIO_PLAYER = "destination.radio.player"
        const val ITEM_KEY = "item"
        /**
         * System settings action that opens the picture-in-picture settings screen.
         */
        const val PIP_INTENT_ACTION = "android.settings.PICTURE_IN_PICTURE_SETTINGS"
        private const val SWITCH_CHANNEL = "SwitchChannel"
        private const val START_VIEWING = "StartViewingChannel"
        private const val OPEN_CHANNEL_LIST = "OpenChannelList"
        private const val START_VIEWING_RADIO = "StartViewingRadio"
        private const val OPEN_RADIO_LIST = "OpenRadioList"
        private const val SWITCH_RADIO = "SwitchRadioStation"
    }

    /**
     * exoPlayer must already be assigned before this is called.
     */
    fun initPlayer(hls: String) {
        val hlsMediaSource = HlsMediaSource.Factory(DefaultDataSource.Factory(this))
            .createMediaSource(MediaItem.Builder()
                .setUri(hls)
                .setMimeType(MimeTypes.APPLICATION_M3U8).build())

        exoPlayer.setMediaSource(hlsMediaSource)
        exoPlayer.addAnalyticsListener(EventLogger())
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
    }

    fun enterPIPMode(videoRoute: String) {
        // Matches the route pattern, not a filled-in route: "destination.video/{item}".
        if (videoRoute == "$DESTINATION_VIDEO/{$ITEM_KEY}") {
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ) {
                updatePipParams()
                enterPictureInPictureMode(PictureInPictureParams.Builder().build())
            } else {
                @Suppress("DEPRECATION")
                enterPictureInPictureMode()
            }
        }

        // Check shortly afterwards whether the activity actually went into picture-in-picture
        Handler(Looper.getMainLooper()).postDelayed({
            // After the 30 ms delay, the actual window state is read rather than assumed.
            checkPIPPermission()
        }, 30)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun updatePipParams() = PictureInPictureParams.Builder()
        .setAspectRatio(Rational(16, 9))
        .build().also {
            setPictureInPictureParams(it)
        }

    private fun checkPIPPermission() {
        isPIPPermissionEnabled = isInPictureInPictureMode
        // If the activity did not enter picture-in-picture, the settings screen opens so the user
        // can allow it.
        if (!isInPictureInPictureMode) {
            startActivity(Intent(PIP_INTENT_ACTION))
        } else {
            this.isInPipMode = true
        }
    }
}
