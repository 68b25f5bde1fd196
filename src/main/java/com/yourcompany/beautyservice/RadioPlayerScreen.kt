/*
 * Builds the radio playback screen and the navigation entry that leads to it.
 * radioDestinationContent marks the activity as in radio mode on every composition, switches the
 * view model to radio content and starts the radio fetch once per entry, then draws RadioScreen
 * from the current state. RadioPlayerScreen copies the player's playing flag and playback state
 * into Compose state, which a listener receives while the player stays the same. It shows the
 * channel's icon and title, sends its three buttons to RadioControls callbacks and lists the
 * channels underneath.
 */
package com.yourcompany.beautyservice

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.dorsaren.core.models.Channel

/**
 * Writing through value makes every composable that reads this state recompose.
 */
fun setRadioIsPlaying(isPlaying: MutableState<Boolean>, value: Boolean) {
    isPlaying.value = value
}

/**
 * intValue is the unboxed accessor of MutableIntState, so a write stores the Int without boxing
 * it.
 */
fun setRadioPlaybackState(playbackState: MutableIntState, value: Int) {
    playbackState.intValue = value
}

/**
 * The "destination.radio" entry: fetches the radio list, as the channel list does for TV.
 */
fun radioDestinationContent(
    navController: NavHostController,
    mainActivity: MainActivity,
    stateDelegate: State<PhoneMainViewModel.MainState>
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    mainActivity.isRadioMode = true
    LaunchedEffect(Unit) {
        // With Unit as the key, this block runs once while the entry stays composed, so
        // recompositions caused by state changes do not repeat the mode switch or the fetch.
        mainActivity.viewModel.setMode(PhoneMainViewModel.ContentMode.RADIO)
        mainActivity.viewModel.getRadioFromApi()
    }
    RadioScreen(state = stateDelegate.value, navController = navController)
}

@Composable
fun RadioPlayerScreen(
    item: Channel,
    state: PhoneMainViewModel.MainState,
    player: ExoPlayer,
    navController: NavHostController
) {
    // Both states start from the player's current values, so the first frame is already right when
    // the player is playing. remember keeps them across recompositions.
    val isPlaying = remember { mutableStateOf(player.isPlaying) }
    val playbackState = remember { mutableIntStateOf(player.playbackState) }

    // Keyed on player: a new player instance disposes the old effect and adds a fresh listener.
    // The returned result runs on that change or when the screen leaves composition, and it is
    // given both the player and the listener.
    DisposableEffect(player) {
        val listener = RadioPlayerListener(isPlaying, playbackState)
        player.addListener(listener)
        RadioPlayerDisposableResult(player, listener)
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AsyncImage(
            model = item.icon,
            contentDescription = null,
            modifier = Modifier.size(160.dp).clip(RoundedCornerShape(16.dp)).background(Color.DarkGray),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.height(16.dp))
        Text(text = item.title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            // The buttons hold no playback logic of their own. Each one looks up its callback in
            // RadioControls when clicked, and ?.invoke() makes the click do nothing when no
            // callback is set.
            ControlButton(R.drawable.ic_prev, "Previous") { RadioControls.getOnPrev()?.invoke() }
            // Icon and label switch only when isPlaying changes. The click itself does not write
            // isPlaying.
            ControlButton(
                if (isPlaying.value) R.drawable.ic_pause else R.drawable.ic_play,
                if (isPlaying.value) "Pause" else "Play"
            ) { RadioControls.getOnPlayPause()?.invoke() }
            ControlButton(R.drawable.ic_next, "Next") { RadioControls.getOnNext()?.invoke() }
        }
        Spacer(Modifier.height(24.dp))
        // indexOf relies on Channel equality and yields -1 when item is not in state.items, for
        // example after the list has been reloaded with different entries.
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            content = RadioChannelsContent(state, state.items.indexOf(item), navController)
        )
    }
}
