package com.yourcompany.beautyservice

import android.os.Build
import android.os.Bundle
import androidx.navigation.NavType
import com.dorsaren.core.models.Channel

/**
 * A custom NavType for passing a `Channel` object via navigation arguments.
 *
 * It uses the ViewModel to look up the full Channel object from its index and
 * serializes it into a Bundle.
 *
 * @param viewModel The PhoneMainViewModel instance, providing the state for lookups.
 */
class AssetParamType(private val viewModel: PhoneMainViewModel) : NavType<Channel>(isNullableAllowed = false) {

    /**
     * Retrieves the `Channel` object from the navigation arguments bundle using the given key.
     *
     * @param bundle The navigation arguments bundle.
     * @param key The key under which the object is stored.
     * @return The `Channel` object, or `null` if not found.
     */
    override fun get(bundle: Bundle, key: String): Channel? {
        // The typed getParcelable overload exists only from API 33; older versions offer only the
        // untyped, deprecated call.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bundle.getParcelable(key, Channel::class.java)
        } else {
            @Suppress("DEPRECATION")
            bundle.getParcelable(key)
        }
    }

    /**
    * Resolves a channel index (as a String) into a full `Channel` object.
    *
    * Example: `parseValue("3")` -> `viewModel.state.value.items[3]`
    *
    * @param value The channel index from the navigation route.
    * @return The corresponding `Channel` object.
    */
    override fun parseValue(value: String): Channel {
        // Non-numeric input throws NumberFormatException here.
        val index = value.toInt()
        // The index is resolved against the list at parse time. An index outside items throws
        // rather than returning null.
        return viewModel.state.value.items[index]
    }

    /**
     * Stores the Channel object itself, not its index, so get reads it back as a Parcelable.
     */
    override fun put(bundle: Bundle, key: String, value: Channel) {
        bundle.putParcelable(key, value)
    }
}
