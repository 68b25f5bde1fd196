/*
 * Builds the video playback screen and its navigation entry around the activity's shared
 * ExoPlayer. videoDestinationContent reads the channel from the back stack arguments, creates the
 * player once per activity, selects the channel and starts its stream, and tears the player down
 * when the entry leaves. VideoPlayerScreen copies the playing, playback and loading state into
 * Compose state that a player listener receives, and keeps the screen on with the system bars
 * hidden. It lays out the video surface, a spinner, controls and an optional channel row. Every
 * channel switch goes through one lambda that updates the selection, the player and the analytics
 * event together.
 */
package com.yourcompany.beautyservice

import android.view.SurfaceView
import android.view.WindowManager
import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.exoplayer.ExoPlayer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorsaren.core.models.Channel

fun setVideoIsPlaying(isPlaying: MutableState<Boolean>, value: Boolean) {
    isPlaying.value = value
}

fun setVideoPlaybackState(playbackState: MutableIntState, value: Int) {
    playbackState.intValue = value
}

/**
 * isLoading is a plain Boolean state, separate from playbackState, so the spinner can be shown or
 * hidden without reading the player.
 */
fun setVideoIsLoading(isLoading: MutableState<Boolean>, value: Boolean) {
    isLoading.value = value
}

/**
 * Reads intValue, the unboxed counterpart of the setter above.
 */
fun getVideoPlaybackState(playbackState: MutableIntState): Int = playbackState.intValue

/**
 * The "destination.video/{item}" entry: plays the channel in the activity's shared player.
 */
fun videoDestinationContent(
    mainActivity: MainActivity,
    navController: NavHostController,
    stateDelegate: State<PhoneMainViewModel.MainState>
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    val item: Channel? = backStackEntry.arguments?.let { AssetParamType(mainActivity.viewModel).get(it, MainActivity.ITEM_KEY) }
    mainActivity.isRadioMode = false
    mainActivity.exoPlayer = remember(mainActivity) { ExoPlayer.Builder(mainActivity.context).build() }
    // Set on each recomposition, as the list destination clears it on each of its own while the
    // two cross-fade.
    mainActivity.isExoplayerInit = true

    DisposableEffect(Unit) {
        // Runs once, when the entry leaves composition, because the key is Unit. The steps go in
        // this order: detach the surface, stop the player, then release it.
        onDispose {
            mainActivity.detachSurface()
            mainActivity.exoPlayer.stop()
            mainActivity.releasePlayer()
        }
    }

    if (item != null) {
        // Keyed on item: a route for another channel cancels this block and runs it again. A
        // recomposition with the same channel does not restart playback.
        LaunchedEffect(item) {
            // indexOf gives -1 when the item is not in the current list, and that -1 goes to
            // selectItem unchanged.
            mainActivity.viewModel.selectItem(stateDelegate.value.items.indexOf(item))
            // Only the first stream of the channel is played. An empty hls list makes hls[0] throw
            // IndexOutOfBoundsException.
            mainActivity.initPlayer(item.hls[0])
            mainActivity.sendEvent("StartViewingChannel", item.title)
        }
        // Drawn only when the route carried an item. Without one, the entry still creates the
        // player and registers the dispose step, but shows nothing.
        VideoPlayerScreen(
            mainActivity = mainActivity,
            state = stateDelegate.value,
            player = mainActivity.exoPlayer,
            route = backStackEntry.destination.route.orEmpty()
        )
    }
}

@Composable
fun VideoPlayerScreen(
    mainActivity: MainActivity,
    state: PhoneMainViewModel.MainState,
    player: ExoPlayer,
    route: String
) {
    val context = LocalContext.current
    val isPlaying = remember { mutableStateOf(player.isPlaying) }
    val playbackState = remember { mutableIntStateOf(player.playbackState) }
    // Starts true, so the spinner is visible from the first frame until something sets it to
    // false.
    val isLoading = remember { mutableStateOf(true) }
    // remember runs each factory once while this screen stays composed, so the wide-screen and
    // fullscreen choices survive recompositions but not leaving the screen.
    val isWideScreen = remember(calculation = WideScreenStateFactory)
    val isFullscreen = remember(calculation = FullscreenStateFactory)
    // The channel row starts visible.
    val showChannels = remember { mutableStateOf(true) }

    // Keyed on player, as on the radio screen. Unlike the radio listener, this one also receives
    // the player itself and the loading state.
    DisposableEffect(player) {
        val listener = VideoPlayerListener(isPlaying, playbackState, isLoading, player)
        player.addListener(listener)
        // If findActivity or its window is null, for example when the context wraps no activity,
        // the keep-screen-on flag and the bar hiding are skipped.
        context.findActivity()?.window?.let { window ->
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            WindowCompat.getInsetsController(window, window.decorView)
                .hide(WindowInsetsCompat.Type.systemBars())
        }
        // This result runs when the player changes or the screen leaves. It receives the player,
        // the listener and the context.
        VideoPlayerDisposableResult(player, listener, context)
    }

    // The single path for every switch: the view model selection first, then the new stream, then
    // the event. state.items[index] throws for an index outside the list. The previous and next
    // buttons only pass indices reduced modulo size.
    val switchChannel: (Int) -> Unit = { index ->
        val channel = state.items[index]
        mainActivity.viewModel.selectItem(index)
        mainActivity.initPlayer(channel.hls[0])
        mainActivity.sendEvent("SwitchChannel", channel.title)
    }
    // A size of 0 hides the previous and next buttons, which keeps the % below from dividing by
    // zero.
    val size = state.items.size

    Column(Modifier.fillMaxSize().background(Color.Black)) {
        // Fullscreen fills the whole column. Otherwise the box spans the width, and the narrow
        // mode adds 32 dp on each side.
        Box(
            modifier = (if (isFullscreen.value) Modifier.fillMaxSize() else Modifier.fillMaxWidth())
                .padding(horizontal = if (isWideScreen.value) 0.dp else 32.dp),
            contentAlignment = Alignment.Center
        ) {
            // factory runs only when the view is created, so the surface is bound to the player
            // once. The video is 16:9 in the normal layout and fills everything in fullscreen.
            AndroidView(
                factory = { SurfaceView(it).also(player::setVideoSurfaceView) },
                modifier = if (isFullscreen.value) Modifier.fillMaxSize() else Modifier.fillMaxWidth().aspectRatio(16f / 9f)
            )
            if (isLoading.value) {
                CircularProgressIndicator(color = Color.White)
            }
            // This button toggles fullscreen. It sits inside the video box, so it stays reachable
            // in fullscreen, where the rows below are hidden.
            ControlButton(R.drawable.ic_burger, "Menu", Modifier.align(Alignment.TopStart)) {
                isFullscreen.value = !isFullscreen.value
            }
        }
        if (!isFullscreen.value) {
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(R.drawable.ic_playing_channel), null, Modifier.size(24.dp))
                // getOrNull and orEmpty show an empty title when selectedIndex is -1 or past the
                // end of the list.
                Text(
                    text = state.items.getOrNull(state.selectedIndex)?.title.orEmpty(),
                    color = Color.White,
                    fontSize = 18.sp,
                    modifier = Modifier.padding(start = 8.dp)
                )
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                if (size > 0) {
                    // Wraps backwards. With 13 channels, index 0 gives (0 - 1 + 13) % 13 = 12.
                    // Adding size keeps the left side non-negative, because Kotlin's % takes the
                    // sign of its left operand.
                    ControlButton(R.drawable.ic_prev, "Previous", onClick = ChannelClickAction(switchChannel, (state.selectedIndex - 1 + size) % size))
                }
                ControlButton(
                    if (isPlaying.value) R.drawable.ic_pause else R.drawable.ic_play,
                    if (isPlaying.value) "Pause" else "Play",
                    onClick = VideoPlaybackToggle(player, playbackState, isPlaying)
                )
                if (size > 0) {
                    // Wraps forwards. With 13 channels, index 12 gives 13 % 13 = 0, and a
                    // selectedIndex of -1 gives 0.
                    ControlButton(R.drawable.ic_next, "Next", onClick = ChannelClickAction(switchChannel, (state.selectedIndex + 1) % size))
                }
                ControlButton(
                    if (isWideScreen.value) R.drawable.ic_narrow_screen else R.drawable.ic_wide_screen,
                    if (isWideScreen.value) "Narrow screen" else "Wide screen"
                ) { isWideScreen.value = !isWideScreen.value }
                // Passes this entry's destination route to the activity along with the switch to
                // picture in picture.
                ControlButton(R.drawable.ic_pip, "Picture in picture") { mainActivity.enterPIPMode(route) }
                ControlButton(R.drawable.ic_channels, stringResource(R.string.channels_button)) {
                    showChannels.value = !showChannels.value
                }
            }
            if (showChannels.value) {
                Text(
                    text = stringResource(R.string.channels_list_title),
                    color = Color.White,
                    modifier = Modifier.padding(8.dp)
                )
                // The row receives the current selectedIndex and the same switchChannel lambda as
                // the previous and next buttons, so every way of switching behaves the same.
                LazyRow(content = ChannelRowContent(state, state.selectedIndex, switchChannel))
            }
        }
    }
}

/**
 * Every control on both player screens is built here. The description becomes the image's content
 * description, the text that accessibility services and semantics-based lookups see.
 */
@Composable
fun ControlButton(@DrawableRes icon: Int, description: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = modifier) {
        Image(painterResource(icon), contentDescription = description, modifier = Modifier.size(40.dp))
    }
}
