/*
 * Process-wide now-playing title and poster URL, visible across threads.
 */
package com.yourcompany.beautyservice

object RadioNowPlaying {
    @Volatile
    var title: String = ""

    @Volatile
    var posterUrl: String = ""
}
