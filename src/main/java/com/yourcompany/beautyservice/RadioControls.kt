package com.yourcompany.beautyservice

// A globally accessible way to forward media button actions from the notification
// back to the app logic.
object RadioControls {
    /**
     * Volatile makes a callback set on one thread visible to the receiver without locking.
     */
    @Volatile private var onPrevRef: (() -> Unit)? = null
    @Volatile private var onPlayPauseRef: (() -> Unit)? = null
    @Volatile private var onNextRef: (() -> Unit)? = null
    /**
     * Passing null clears the callback, so later taps do nothing.
     */
    fun setOnPrev(cb: (() -> Unit)?) { onPrevRef = cb }
    fun setOnPlayPause(cb: (() -> Unit)?) { onPlayPauseRef = cb }
    fun setOnNext(cb: (() -> Unit)?) { onNextRef = cb }
    fun getOnPrev(): (() -> Unit)? = onPrevRef
    fun getOnPlayPause(): (() -> Unit)? = onPlayPauseRef
    fun getOnNext(): (() -> Unit)? = onNextRef
}
