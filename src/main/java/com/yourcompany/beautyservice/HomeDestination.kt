/*
 * Wires the home screen into navigation: the Channels button switches the view model to TV mode
 * and opens the list route, and the Radio button switches to radio mode and opens the radio route.
 * homeDestinationContent wraps this in the lambda type that NavHost destinations expect, and
 * builds a new HomeDestination each time it runs.
 */
package com.yourcompany.beautyservice

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class HomeDestination(
    private val activity: MainActivity,
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // The mode is set before navigating, so the destination screen already sees the matching
        // content mode when it first composes.
        HomeScreen(
            onChannelsClick = {
                activity.viewModel.setMode(PhoneMainViewModel.ContentMode.TV)
                navController.navigate(MainActivity.DESTINATION_LIST)
            },
            onRadioClick = {
                activity.viewModel.setMode(PhoneMainViewModel.ContentMode.RADIO)
                navController.navigate(MainActivity.DESTINATION_RADIO)
            }
        )
    }

}

fun homeDestinationContent(
    activity: MainActivity,
    navController: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    with(HomeDestination(activity, navController)) { Content(backStackEntry) }
}
