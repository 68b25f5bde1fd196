package com.yourcompany.beautyservice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.facebook.applinks.AppLinkData
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Facebook's answer to the deferred app link query (its server can't be reached here): a link to
 * the stand-in's Match Sport stream.
 */
@Implements(AppLinkData::class)
class DeferredAppLink {
    companion object {
        const val TARGET_URL = "https://app.example/hls/match.m3u8"

        @JvmStatic
        @Implementation
        fun fetchDeferredAppLinkData(context: Context, handler: AppLinkData.CompletionHandler) {
            val link = Intent().putExtra("al_applink_data", Bundle().apply { putString("target_url", TARGET_URL) })
            handler.onDeferredAppLinkDataFetched(AppLinkData.createFromAlApplinkData(link))
        }
    }
}
