/*
 * Hosts the app's single activity. It starts the API load and a deferred app-link lookup, then
 * sets up a Compose NavHost that starts on the home route and hands itself, the nav controller and
 * the view model's collected state to navGraph. It owns one ExoPlayer that is fed an HLS URL
 * through initPlayer and stopped through releasePlayer. The flags isExoplayerInit, isInPipMode and
 * isRadioMode decide whether onStop pauses that player. enterPIPMode moves the video route into
 * picture-in-picture and, 30 ms later, opens system settings if that did not happen. The same file
 * holds the home, radio-list and channel-list screens, and each one draws a loading, error, list
 * or empty view from MainState and navigates by item index.
 */
package com.yourcompany.beautyservice

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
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
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.util.EventLogger
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import coil.compose.AsyncImage
import com.dorsaren.core.models.Channel
import com.facebook.applinks.AppLinkData
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics
import timber.log.Timber

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate, and sendEvent uses it, so calling sendEvent before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Not assigned anywhere here. initPlayer, detachSurface and releasePlayer all use it directly,
     * so it must be assigned before any of them runs or they throw
     * UninitializedPropertyAccessException.
     */
    lateinit var exoPlayer: ExoPlayer

    /**
     * The list destination sets this to false on each composition, and releasePlayer clears it
     * too. onStop only touches exoPlayer while it is true, which also keeps onStop from reading
     * the lateinit field before it is assigned.
     */
    var isExoplayerInit = false
    /**
     * Mirrors picture-in-picture state from onPictureInPictureModeChanged and checkPIPPermission,
     * so that onStop leaves playback running in the small window.
     */
    private var isInPipMode = false
    /**
     * While this is true, onStop does not pause the player.
     */
    var isRadioMode = false
    /**
     * Filled in asynchronously by the deferred app-link callback, and cleared by the list
     * destination when that destination leaves composition. MainScreen compares it with each
     * channel's first stream URL.
     */
    var targetUrl: String? = null
    val viewModel: PhoneMainViewModel by viewModels()
    /**
     * Becomes false when a picture-in-picture attempt has not left the activity in
     * picture-in-picture by the time of the 30 ms check, and true when it has.
     */
    var isPIPPermissionEnabled = true
    val context = this
    /**
     * Request code that is passed along with the notification permission request.
     */
    val REQ_POST_NOTIFICATIONS = 2001

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Back to full screen, onStop pauses the video again.
        isInPipMode = isInPictureInPictureMode
    }

    override fun onStop() {
        super.onStop()
        // While RadioMediaService.instance is non-null, onStop leaves the player alone, whatever
        // the other flags say.
        if (RadioMediaService.instance != null) return
        // Example: a full-screen video (initialized, not in picture-in-picture, not radio mode) is
        // paused when the activity goes to the background. The same video shown in
        // picture-in-picture keeps playing.
        if (isExoplayerInit && !isInPipMode && !isRadioMode) {
            exoPlayer.pause()
        }
    }

    fun sendEvent(eventName: String, param: String) {
        val bundle = Bundle()
        // The event name doubles as the bundle's only key, so sendEvent("X", "y") logs event X
        // with the parameter X = "y".
        bundle.putString(eventName, param)
        firebaseAnalytics.logEvent(eventName, bundle)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.plant()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        firebaseAnalytics = Firebase.analytics
        // Loading starts before any UI exists, and the list destination requests the data again
        // each time it is entered.
        viewModel.getResponseFromApi()

        // The callback can arrive after the UI is already showing. Its URL only takes effect if it
        // is set before MainScreen's one-time deep-link effect runs.
        AppLinkData.fetchDeferredAppLinkData(this) { appLinkData: AppLinkData? ->
            targetUrl = appLinkData?.targetUri?.toString()
        }
        setContent {
            // A single State object, collected here, is passed into the nav graph, so every
            // destination reads the same view-model state.
            val stateDelegate = viewModel.state.collectAsState()
            val navController = rememberNavController()

            // The notification runtime permission only exists from API 33 onward, so nothing is
            // requested on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Keyed on Unit, so the permission check runs once each time this content enters
                // composition, not on every recomposition.
                LaunchedEffect(Unit) {
                    if (checkSelfPermission(POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(arrayOf(POST_NOTIFICATIONS), REQ_POST_NOTIFICATIONS)
                    }
                }
            }

            // The graph starts on the home route. navGraph receives the activity, the controller
            // and the shared state to build the destinations.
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
        /**
         * Route strings. The video and radio-player routes carry the item's list index as a path
         * segment, for example "destination.video/3".
         */
        const val DESTINATION_HOME = "destination.home"
        const val DESTINATION_LIST = "destination.list"
        const val DESTINATION_VIDEO = "destination.video"
        const val DESTINATION_RADIO = "destination.radio"
        const val DESTINATION_RADIO_PLAYER = "destination.radio.player"
        /**
         * Name of the path argument in those routes. It produces the pattern
         * "destination.video/{item}", which enterPIPMode compares against.
         */
        const val ITEM_KEY = "item"
        /**
         * System settings action for the picture-in-picture settings screen; checkPIPPermission
         * launches it.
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
     * Replaces the player's current media with the HLS playlist at the given URL. The explicit
     * M3U8 MIME type and HlsMediaSource make the player treat it as HLS.
     */
    fun initPlayer(hls: String) {
        val hlsMediaSource = HlsMediaSource.Factory(DefaultDataSource.Factory(this))
            .createMediaSource(MediaItem.Builder()
                .setUri(hls)
                .setMimeType(MimeTypes.APPLICATION_M3U8).build())

        exoPlayer.setMediaSource(hlsMediaSource)
        // Each call adds another EventLogger, which writes the player's playback events to the
        // log.
        exoPlayer.addAnalyticsListener(EventLogger())
        // prepare starts loading the stream, and playWhenReady below makes playback begin as soon
        // as enough is buffered, without a separate play call.
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
    }

    /**
     * Takes the player's picture off the screen's surface.
     */
    fun detachSurface() {
        // Only the video output is removed. The player keeps its media and keeps running, so a new
        // surface can be attached later.
        exoPlayer.clearVideoSurface()
    }

    fun releasePlayer() {
        // A released ExoPlayer instance cannot be used again, so a new player must be assigned
        // before initPlayer runs again. Clearing the flag keeps onStop away from the released
        // player.
        exoPlayer.release()
        isExoplayerInit = false
    }

    fun enterPIPMode(videoRoute: String) {
        // Only the video route pattern triggers picture-in-picture. Any other route, such as the
        // channel list, returns without doing anything.
        if (videoRoute == "$DESTINATION_VIDEO/{$ITEM_KEY}") {
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ) {
                // Sets a 16:9 aspect ratio on the activity first, then enters picture-in-picture
                // with a separately built params object that has no values set.
                updatePipParams()
                enterPictureInPictureMode(PictureInPictureParams.Builder().build())
            } else {
                // Taken below API 26, and also on devices that lack the picture-in-picture
                // feature; it uses the deprecated call with no arguments.
                @Suppress("DEPRECATION")
                enterPictureInPictureMode()
            }

            // Check shortly afterwards whether the activity actually went into picture-in-picture
            Handler(Looper.getMainLooper()).postDelayed({
                // Runs on the main thread 30 ms after the request, so the picture-in-picture state
                // it reads reflects the system's response.
                checkPIPPermission()
            }, 30)
        }
    }

    /**
     * Builds 16:9 params, applies them to the activity with setPictureInPictureParams and returns
     * them. Callers must be on API 26 or later.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun updatePipParams() = PictureInPictureParams.Builder()
        .setAspectRatio(Rational(16, 9))
        .build().also {
            setPictureInPictureParams(it)
        }

    private fun checkPIPPermission() {
        // If the activity is not in picture-in-picture, the user is sent to the picture-in-picture
        // settings. Otherwise isInPipMode is set, so that onStop will not pause playback.
        isPIPPermissionEnabled = isInPictureInPictureMode
        if (!isInPictureInPictureMode) {
            startActivity(Intent(PIP_INTENT_ACTION))
        } else {
            this.isInPipMode = true
        }
    }
}

/**
 * Stateless home screen: a centered launcher icon above two side-by-side buttons. The caller
 * supplies both click handlers, so mode changes and navigation live outside this screen.
 */
@Composable
fun HomeScreen(
    onChannelsClick: () -> Unit,
    onRadioClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // App Icon
        AsyncImage(
            model = R.mipmap.ic_launcher,
            contentDescription = null,
            modifier = Modifier.size(120.dp)
        )
        
        Spacer(modifier = Modifier.height(32.dp))
        
        // Two buttons side by side
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = onChannelsClick
            ) {
                Text("Channels")
            }
            
            Button(
                onClick = onRadioClick,
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = Color.Gray
                )
            ) {
                Text("Radio")
            }
        }
    }
}

/**
 * Draws the radio list from MainState. The checks run in order, so loading hides any error and an
 * error hides any items. The empty message shows only when loading is finished, there is no error
 * and no items exist.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalFoundationApi::class)
@Composable
fun RadioScreen(
    state: PhoneMainViewModel.MainState,
    navController: NavHostController
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (state.isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(48.dp),
                color = Color.White
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = "Loading radio...",
                color = Color.White,
                fontSize = 18.sp
            )
        } else if (state.errorMessage != null) {
            Text(
                text = "Error",
                color = Color.Red,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = state.errorMessage,
                color = Color.White,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 32.dp)
            )
        } else if (state.items.isNotEmpty()) {
            // Each row fills the full width, so the FlowRow ends up placing one row per line even
            // though it sets no item limit.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalArrangement = Arrangement.Top,
                maxItemsInEachRow = Int.MAX_VALUE
            ) {
                // interactionSource and the animated scale are remembered by loop position. They
                // stay tied to the index, not to the item, if the list changes order.
                state.items.forEachIndexed { index, item ->
                    val interactionSource = remember { MutableInteractionSource() }
                    val isPressed by interactionSource.collectIsPressedAsState()

                    // A pressed row animates down to 96% of its size and back to full size when
                    // released.
                    val scale by animateFloatAsState(
                        targetValue = if (isPressed) 0.96f else 1f,
                        label = "scaleAnimation"
                    )

                    // The row click has no indication, so the scale animation is the only press
                    // feedback. Both the row and its Play button navigate with the item's index in
                    // state.items, so the radio-player route must resolve that index against the
                    // same list.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(8.dp)
                            .graphicsLayer {
                                scaleX = scale
                                scaleY = scale
                            }
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color.DarkGray)
                            .border(2.dp, Color.Gray, RoundedCornerShape(16.dp))
                            .combinedClickable(
                                interactionSource = interactionSource,
                                indication = null,
                                onClick = { navController.navigate("destination.radio.player/$index") }
                            )
                            .padding(16.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Channel logo
                        AsyncImage(
                            model = item.icon,
                            contentDescription = null,
                            modifier = Modifier
                                .size(60.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color.Black),
                            contentScale = ContentScale.Crop
                        )

                        Spacer(Modifier.padding(horizontal = 16.dp))

                        // Channel title
                        Text(
                            text = item.title,
                            color = Color.White,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .weight(1f)
                                .align(Alignment.CenterVertically)
                        )

                        // Play button
                        Button(onClick = { navController.navigate("destination.radio.player/$index") }) {
                            Text("Play")
                        }
                    }
                }
            }
        } else {
            Text(
                text = "No radio available",
                color = Color.White,
                fontSize = 18.sp
            )
        }
    }
}

/**
 * Channel-list screen. It follows the same loading/error/list/empty order as RadioScreen, but adds
 * a domain-switch notice while loading, Retry and Send Logs buttons on error, a title size that
 * depends on width, and a one-time jump to a channel that matches a deep-link URL.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalFoundationApi::class)
@Composable
fun MainScreen(
    modifier: Modifier,
    state: PhoneMainViewModel.MainState,
    navController: NavHostController,
    targetUrl: String?,
    viewModel: PhoneMainViewModel
) {
    val configuration = LocalConfiguration.current

    // Calculate screen width in dp to determine layout
    val screenWidthDp = configuration.screenWidthDp
    // Screens wider than 840 dp count as tablets. For example, a 900 dp width gives 24 sp titles,
    // while a 411 dp phone gives 18 sp.
    val isTablet = screenWidthDp > 840

    val buttonWidth = if (isTablet) {
        154.dp
    } else {
        90.dp
    }
    val titleFontSize=if(isTablet)24.sp else 18.sp


    // The deep-link effect only enters composition once items exist. Keyed on Unit, it runs once
    // each time the list first becomes non-empty while this screen stays composed.
    if(state.items.size > 0) {
        LaunchedEffect(Unit) {
            if(targetUrl!=null) {
                // Only each channel's first HLS URL is compared, and the first match wins. For
                // example, a targetUrl equal to items[3].hls[0] navigates to
                // "destination.video/3".
                val channel= state.items.find { it.hls[0] == targetUrl.toString() }
                if(channel!=null) {
                    val channelIndex = state.items.indexOf(channel)
                    navController.navigate("destination.video/$channelIndex")
                }
            }
        }
    }
       Column(
           modifier = modifier
               .background(Color.Black)
               .fillMaxSize()
               .windowInsetsPadding(WindowInsets.safeDrawing)
               .verticalScroll(rememberScrollState()),
           verticalArrangement = Arrangement.Center,
           horizontalAlignment = Alignment.CenterHorizontally
       ) {
           if (state.isLoading) {
               CircularProgressIndicator(
                   modifier = Modifier.size(48.dp),
                   color = Color.White
               )
               Spacer(Modifier.height(16.dp))
               Text(
                   text = "Loading channels...",
                   color = Color.White,
                   fontSize = 18.sp
               )
               // This extra notice appears only in the loading state, below the progress text.
               if(state.domainSwitchInfo != null) {
                   Spacer(Modifier.height(8.dp))
                   Text(
                       text = state.domainSwitchInfo,
                       color = Color.Yellow,
                       fontSize = 14.sp,
                       textAlign = TextAlign.Center
                   )
               }
           } else if (state.errorMessage != null) {
               Text(
                   text = "Error",
                   color = Color.Red,
                   fontSize = 24.sp,
                   fontWeight = FontWeight.Bold
               )
               Spacer(Modifier.height(8.dp))
               Text(
                   text = state.errorMessage,
                   color = Color.White,
                   fontSize = 16.sp,
                   textAlign = TextAlign.Center,
                   modifier=Modifier.padding(horizontal = 32.dp)
               )
               Spacer(Modifier.height(16.dp))
               Row(
                   horizontalArrangement = Arrangement.spacedBy(16.dp),
                   verticalAlignment = Alignment.Top
               ) {
                   // Retry asks the view model to call the API again. The screen changes once the
                   // new state reaches the collected State.
                   Button(
                       onClick = {
                           android.util.Log.d("MainScreen", "Retry button clicked")
                           viewModel.retryApiCall()
                       }
                   ) {
                       Text("Retry")
                   }
                   
                   // Logs the click and then asks the view model to send its debug logs.
                   Button(
                       onClick = { 
                           android.util.Log.d("MainScreen", "Send Logs button clicked")
                           viewModel.sendDebugLogs()
                       },
                       colors = ButtonDefaults.buttonColors(
                           backgroundColor = Color.Gray
                       )
                   ) {
                       Text("Send Logs")
                   }
               }
           } else if (state.items.isNotEmpty()) {

               // Each card fills the full width, so the cards stack one per line.
               FlowRow(
                   modifier = Modifier.fillMaxWidth(),
                   horizontalArrangement = Arrangement.SpaceEvenly,
                   verticalArrangement = Arrangement.Top,
                   maxItemsInEachRow = Int.MAX_VALUE,
               ) {
                       state.items.forEachIndexed { index,item ->
                           val interactionSource = remember { MutableInteractionSource() }
                           val isPressed by interactionSource.collectIsPressedAsState()

                           val scale by animateFloatAsState(
                               targetValue = if (isPressed) 0.96f else 1f, // Button becomes smaller when pressed
                               label = "scaleAnimation"
                           )
                           // Both the card and its Play button navigate to the video route with
                           // the item's position in state.items, so the player must read the index
                           // against the same list.
                           Row(
                               modifier = Modifier
                                   .fillMaxWidth()
                                   .padding(8.dp)
                                   .graphicsLayer {
                                       scaleX = scale
                                       scaleY = scale
                                   }
                                   .clip(RoundedCornerShape(16.dp))
                                   .background(Color.DarkGray)
                                   .border(2.dp, Color.Gray, RoundedCornerShape(16.dp))
                                   .combinedClickable(
                                       interactionSource = interactionSource,
                                       indication = null,
                                       onClick = {
                                                   navController.navigate("destination.video/$index")
                                         }
                                   )
                                   .padding(16.dp),
                               horizontalArrangement = Arrangement.Start,
                               verticalAlignment = Alignment.CenterVertically
                           ) {
                               // Channel logo
                               AsyncImage(
                                   model = item.icon,
                                   contentDescription = null,
                                   modifier = Modifier
                                       .size(60.dp)
                                       .clip(RoundedCornerShape(8.dp))
                                       .background(Color.Black),
                                   contentScale = ContentScale.Crop
                               )

                               Spacer(Modifier.padding(horizontal = 16.dp))

                               // Channel title
                               Text(
                                   text = item.title,
                                   color = Color.White,
                                   fontSize = titleFontSize,
                                   fontWeight = FontWeight.Bold,
                                  modifier=Modifier.weight(1f).align(Alignment.CenterVertically)
                               )

                               // Play button
                               Button(onClick = {
                                   navController.navigate("destination.video/$index")
                               }) {
                                   Text("Play")
                               }
                           }
                       }


               }
           } else {
               Text(
                   text = "No channels available",
                   color = Color.White,
                   fontSize = 18.sp
               )
           }
       }
}
