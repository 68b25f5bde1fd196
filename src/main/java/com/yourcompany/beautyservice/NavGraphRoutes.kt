/*
 * Registers the app's navigation destinations on a graph builder. The home, list, radio and video
 * routes take content built by helper functions, while the radio player route builds its content
 * inline. That route reads a Channel argument and keeps one ExoPlayer per composed entry in
 * mainActivity.exoPlayer. Whenever the station's first HLS URL changes, it restarts playback,
 * publishes the player and title to RadioPlayerHolder and RadioNowPlaying, installs prev, next and
 * play-pause handlers in RadioControls, and starts RadioMediaService. The prev and next handlers
 * share the station variable they capture, so repeated presses step through the list from the last
 * station chosen.
 */
package com.yourcompany.beautyservice

import android.content.Intent
import android.os.Build
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.dorsaren.core.models.Channel
import timber.log.Timber

private class NavGraphRoutes(
    private val mainActivity: MainActivity,
    private val navController: NavHostController,
    private val stateDelegate: State<PhoneMainViewModel.MainState>
) : (NavGraphBuilder) -> Unit {

    override fun invoke(navHost: NavGraphBuilder) {
        navHost.composable("destination.home", content = homeDestinationContent(mainActivity, navController))
        navHost.composable("destination.list", content = listDestinationContent(mainActivity, navController, stateDelegate))

        // === Radio list ===
        navHost.composable("destination.radio", content = radioDestinationContent(navController, mainActivity, stateDelegate))

        // === Video detail ===
            navHost.composable(
                route = "destination.video/{item}",
                arguments = listOf(
                    navArgument(name = "item") { type = AssetParamType(mainActivity.viewModel); nullable = false }
                ),
                content = videoDestinationContent(mainActivity, navController, stateDelegate)
            )


        // === Radio player full-screen ===
        navHost.composable(
            route = "destination.radio.player/{item}",
            arguments = listOf(
                navArgument(name = "item") { type = AssetParamType(mainActivity.viewModel); nullable = false }
            )
        ) { backStackEntry ->
            val args = backStackEntry.arguments

            // From API 33 the typed getParcelable overload is used, and older versions use the
            // untyped one. Either way the result is null when the entry has no arguments or no
            // "item" key.
            val item: Channel? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                args?.getParcelable(
                    "item",
                    Channel::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                args?.getParcelable("item")
            }

            // === Apply preferred language ===
            val trackSelector = DefaultTrackSelector(mainActivity.context).apply {
                // The audio language preference set here reaches playback only through the player
                // built below, which takes this selector.
                setParameters(
                    buildUponParameters()
                        .setPreferredAudioLanguage("und")
                )
            }

            // === Configure LoadControl buffering ===
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    10_000,   // minBufferMs – минимум секунд постоянно в буфере
                    60_000,   // maxBufferMs – верхняя граница (чтобы не раздувался RAM)
                    1_500,    // bufferForPlaybackMs – сколько грузить перед стартом
                    3_000     // bufferForPlaybackAfterRebufferMs – после ребуфера
                )
                .build()

            // The player is remembered with mainActivity as its key, so it is built once while
            // this entry stays composed with the same activity. Later recompositions reuse it, and
            // the selector and load control built on those passes go unused. The field is
            // reassigned on every composition, so it points back at this entry's player.
            mainActivity.exoPlayer = remember(mainActivity) {
                ExoPlayer.Builder(mainActivity.context)
                    .setTrackSelector(trackSelector)   // <— применяем выбор языка
                    .setLoadControl(loadControl)
                    .build()
            }

            // Runs once, when this entry leaves composition. Each step has its own try, so a throw
            // in one still lets the later steps run. The order is detach surface, then stop, then
            // release. A station opened from this entry has already put its own player in
            // mainActivity.exoPlayer: then only this entry's player is released.
            val entryPlayer = mainActivity.exoPlayer
            DisposableEffect(Unit) {
                onDispose {
                    // This compares references, so it only asks whether the field still holds this
                    // exact instance.
                    if (mainActivity.exoPlayer !== entryPlayer) {
                        entryPlayer.release()
                        return@onDispose
                    }
                    try {
                        mainActivity.detachSurface()
                    } catch (_: Throwable) {
                    }
                    try {
                        mainActivity.exoPlayer.stop()
                    } catch (_: Throwable) {
                    }
                    try {
                        mainActivity.releasePlayer()
                    } catch (_: Throwable) {
                    }
                }
            }

            if (item != null) {
                // Keying on the first HLS URL reruns this block only when that URL changes.
                // getOrNull(0) gives null instead of throwing on an empty list.
                LaunchedEffect(item.hls.getOrNull(0)) {
                    val url = item.hls.firstOrNull()
                    // On a missing or blank URL nothing below runs: no handlers are installed, no
                    // service is started and the holders keep their earlier values.
                    if (url.isNullOrBlank()) {
                        Timber.e("[radio] Empty HLS for item: ${item.title}")
                        return@LaunchedEffect
                    }

                    // Stop previous, set attributes, then start this station
                    runCatching {
                        // Wrapped so that a failure clearing the old media still lets the new
                        // station start.
                        mainActivity.exoPlayer.stop()
                        mainActivity.exoPlayer.clearMediaItems()
                    }

                    val attrs = AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .build()
                    // Passing true lets the player request audio focus itself and react when focus
                    // is lost.
                    mainActivity.exoPlayer.setAudioAttributes(attrs, /* handleAudioFocus = */ true)

                    mainActivity.initPlayer(url)
                    mainActivity.isExoplayerInit = true

                    mainActivity.sendEvent("StartViewingRadio", item.title)

                    // Register for global mini-bar controls
                    RadioPlayerHolder.player = mainActivity.exoPlayer
                    RadioNowPlaying.title = item.title
                    RadioNowPlaying.posterUrl = item.icon

                    // The station playing now. Each switch below moves it, so the next one counts
                    // from there.
                    var current = item

                    // Global hooks so RadioMiniBar can reuse the same handlers
                    RadioControls.setOnPrev {
                        // The list is read when the button is pressed, not when the handler is
                        // installed, so it reflects the latest state.
                        val list = stateDelegate.value.items
                        val size = list.size
                        if (size > 0) {
                            // indexOf matches by equality. If the current station is no longer in
                            // the list, stepping starts from index 0.
                            val idx = list.indexOf(current).let { if (it < 0) 0 else it }
                            // Adding size keeps the left operand non-negative, because Kotlin's %
                            // keeps the dividend's sign. For example, with 5 stations and idx 0
                            // this gives (0 - 1 + 5) % 5 = 4, the last station.
                            val prev = (idx - 1 + size) % size
                            val prevItem = list[prev]
                            current = prevItem

                            // начать стрим предыдущей станции сразу (в сервисе или, если его нет, backstack-навигация)
                            val svc = RadioMediaService.instance
                            // With a running service the station plays in place. Without one, the
                            // player route is opened with the list index as its item argument.
                            if (svc != null) {
                                svc.playRadio(prevItem.hls.firstOrNull().orEmpty(), prevItem.title, prevItem.icon)
                            } else {
                                navController.navigate("destination.radio.player/$prev")
                            }

                            mainActivity.sendEvent("SwitchRadioStation", prevItem.title)
                        }
                    }

                    RadioControls.setOnNext {
                        val list = stateDelegate.value.items
                        val size = list.size
                        if (size > 0) {
                            val idx = list.indexOf(current).let { if (it < 0) 0 else it }
                            // This wraps past the end. For example, with 5 stations and idx 4 this
                            // gives (4 + 1) % 5 = 0, the first station.
                            val nxt = (idx + 1) % size
                            val nextItem = list[nxt]
                            current = nextItem

                            val svc = RadioMediaService.instance
                            if (svc != null) {
                                svc.playRadio(nextItem.hls.firstOrNull().orEmpty(), nextItem.title, nextItem.icon)
                            } else {
                                navController.navigate("destination.radio.player/$nxt")
                            }

                            mainActivity.sendEvent("SwitchRadioStation", nextItem.title)
                        }
                    }

                    RadioControls.setOnPlayPause {
                        // The field is read on each press, so the toggle acts on whichever player
                        // is stored there at that moment.
                        if (mainActivity.exoPlayer.isPlaying) mainActivity.exoPlayer.pause()
                        else mainActivity.exoPlayer.play()
                    }
                    // Start foreground service with system notifications
                    val svcIntent = Intent(mainActivity, RadioMediaService::class.java)
                    // From API 26 a service started this way must call startForeground shortly
                    // after it starts. Older versions use plain startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mainActivity.startForegroundService(svcIntent)
                    } else {
                        @Suppress("DEPRECATION")
                        mainActivity.startService(svcIntent)
                    }
                    // The service starts asynchronously, so its instance may still be null at this
                    // point. In that case the ?. call below attaches nothing, and only the static
                    // updateNowPlaying takes effect.
                    RadioMediaService.updateNowPlaying(RadioNowPlaying.title, RadioNowPlaying.posterUrl)
                    // Attach live player to the MediaSession so system notification shows proper prev/next/play
                    RadioPlayerHolder.player?.let { RadioMediaService.instance?.attachPlayer(it) }
                }
                // The screen is composed only for a non-null item, so a missing argument leaves
                // this destination empty. It receives the player currently stored in the field.
                RadioPlayerScreen(
                    item = item,
                    state = stateDelegate.value,
                    player = mainActivity.exoPlayer,
                    navController = navController
                )
            }
        }
    }
}

/**
 * Adds the app's destinations to the NavHost's graph.
 */
fun NavGraphBuilder.navGraph(
    mainActivity: MainActivity,
    navController: NavHostController,
    stateDelegate: State<PhoneMainViewModel.MainState>
) = NavGraphRoutes(mainActivity, navController, stateDelegate).invoke(this)
