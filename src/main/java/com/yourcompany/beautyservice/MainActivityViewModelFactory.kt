/*
 * Supplies the activity's default ViewModel factory each time it is invoked, so a lookup always
 * uses the activity's current factory.
 */
package com.yourcompany.beautyservice

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

private class MainActivityViewModelFactory(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {

    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
