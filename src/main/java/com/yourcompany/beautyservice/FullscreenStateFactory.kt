/*
 * Gives a new fullscreen flag, which always starts as false.
 */
package com.yourcompany.beautyservice

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object FullscreenStateFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
