package com.yourcompany.beautyservice

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Records the app's analytics events (Firebase's own pipeline reports none under Robolectric):
 * each as its name and the parameter that sendEvent puts under that name.
 */
@Implements(FirebaseAnalytics::class)
class RecordingAnalytics {
    @Implementation
    fun logEvent(name: String, params: Bundle?) {
        events += name to params?.getString(name)
    }

    companion object {
        val events = CopyOnWriteArrayList<Pair<String, String?>>()
    }
}
