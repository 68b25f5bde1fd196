/*
 * Binds a fixed index to a callback, so invoking it reports that index.
 */
package com.yourcompany.beautyservice

class ChannelClickAction(
    private val onChannelClicked: (Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onChannelClicked(index)
    }
}
