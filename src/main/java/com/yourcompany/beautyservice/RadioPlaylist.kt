/*
 * Process-wide station list and current position, visible across threads.
 */
package com.yourcompany.beautyservice

import com.dorsaren.core.models.Channel

object RadioPlaylist {
    @Volatile
    var items: List<Channel> = emptyList()

    @Volatile
    var currentIndex: Int = 0
}
