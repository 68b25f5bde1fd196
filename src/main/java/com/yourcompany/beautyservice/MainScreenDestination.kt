/*
 * Builds the channel-list destination. On every composition it marks the activity's player as not
 * initialized. One effect switches the view model to TV mode and reloads the data from the API,
 * and a disposal hook clears the deferred-link URL. MainScreen then renders the shared state
 * together with that URL.
 */
package com.yourcompany.beautyservice

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class MainScreenDestination(
    private val activity: MainActivity,
    private val navController: NavHostController,
    private val stateDelegate: State<PhoneMainViewModel.MainState>
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // Runs on every recomposition, so onStop does not pause the player while this list is
        // showing.
        activity.isExoplayerInit = false
        LaunchedEffect(Unit) {
            activity.viewModel.setMode(PhoneMainViewModel.ContentMode.TV)
            activity.viewModel.getResponseFromApi()
        }
        DisposableEffect(Unit) {
            onDispose {
                // Clearing the URL here stops MainScreen from navigating to the deep-linked
                // channel again when the list is re-entered.
                activity.targetUrl = null
            }
        }
        MainScreen(
            modifier = Modifier.fillMaxSize(),
            state = stateDelegate.value,
            navController = navController,
            targetUrl = activity.targetUrl,
            viewModel = activity.viewModel
        )
    }

}

fun listDestinationContent(
    activity: MainActivity,
    navController: NavHostController,
    stateDelegate: State<PhoneMainViewModel.MainState>
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    with(MainScreenDestination(activity, navController, stateDelegate)) { Content(backStackEntry) }
}
