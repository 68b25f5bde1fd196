package com.dorsaren.core.network

import com.yourcompany.beautyservice.AppProcess
import com.yourcompany.beautyservice.Backend
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelsApiTest {
    @get:Rule
    val process = AppProcess()

    /**
     * Blocks the test thread on a future that whichever callback fires completes, tagged with
     * which one it was. get throws TimeoutException if neither callback fires within 30 seconds.
     */
    private fun fetch(): Pair<String, String> {
        val result = CompletableFuture<Pair<String, String>>()
        ChannelsApi.apiService.getChannelsList(object : RequestCallback {
            override fun onSuccess(response: String) { result.complete("success" to response) }
            override fun onFailure(error: String) { result.complete("failure" to error) }
        })
        return result.get(30, TimeUnit.SECONDS)
    }

    @Test
    fun rawListReachesOnSuccessAndAnUnreachableHostOnFailure() {
        val (outcome, body) = fetch()
        assertTrue(outcome == "success" && body.startsWith("[") && body.contains("\"First News\""))

        // The backend without its TV list answers 404.
        val list = File("stubs/backend/tv.json")
        // The file is moved aside rather than deleted, and the finally block moves it back, so
        // later tests still find the list even when the assertion fails.
        val aside = File("target/tv.json")
        list.renameTo(aside)
        try {
            val (notFound, message) = fetch()
            assertTrue(notFound == "failure" && message.contains("404"))
        } finally {
            aside.renameTo(list)
        }

        // With an empty hosts file every lookup fails, so the failure text names
        // UnknownHostException instead of an HTTP status.
        Backend.mapHosts(emptyList())
        val (failure, error) = fetch()
        assertTrue(failure == "failure" && error.contains("UnknownHostException"))
    }
}
