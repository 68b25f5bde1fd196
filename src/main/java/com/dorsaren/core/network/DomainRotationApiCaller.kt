/*
 * Fetches a list of ChannelsItem (movie or radio) through Retrofit and, when a request fails,
 * moves to the next domain held by the NetworkService's domain manager and retries until an
 * attempt budget runs out. Each public entry point builds a fresh NetworkService, tries to refresh
 * the domain list from remote config (logging and carrying on if that throws), sizes the budget
 * and starts the first call. makeApiCall enqueues asynchronously, and its Retrofit callback either
 * reports success or hands off to handleFailureAndRetry, which switches domain, notifies the
 * caller, rebuilds the service and calls makeApiCall again. currentAttempt and maxAttempts are
 * instance state shared along that chain, so one instance should drive one rotation at a time.
 */
package com.dorsaren.core.network

import android.content.Context
import android.util.Log
import com.dorsaren.core.models.ChannelsItem
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The context, which may be null, is passed to every NetworkService this class builds.
 */
class DomainRotationApiCaller(private val context: Context? = null) {

    companion object {
        private const val TAG = "DomainRotationApiCaller"
        private const val MAX_RETRY_ATTEMPTS = 3
    }

    /**
     * Results arrive through this interface and not as a return value, because the suspend entry
     * points return as soon as the first request is enqueued.
     */
    interface ApiCallback {
        fun onSuccess(response: Response<List<ChannelsItem>>, workingDomain: String)
        fun onFailure(error: String, exhaustedAllDomains: Boolean)
        fun onDomainSwitch(fromDomain: String, toDomain: String, remainingDomains: Int)
    }

    private var networkService: NetworkService? = null
    /**
     * Counts the requests made in the current run, across all domains.
     */
    private var currentAttempt = 0
    private var maxAttempts = 0

    suspend fun getChannelsWithDomainRotation(callback: ApiCallback) {
        networkService = NetworkService(context)
        val domainManager = networkService!!.domainManager

        try {
            Log.d(TAG, "[fcm] init")
            domainManager.initializeWithRemoteConfig()
            Log.d(TAG, "[fcm] init done")
            Log.d(TAG, "Remote Config info: ${domainManager.getRemoteConfigInfo()}")
        } catch (e: Exception) {
            Log.w(TAG, "Remote Config initialization failed, using backup domains", e)
        }

        // The budget is three tries per known domain. For example, 2 domains give 6 attempts. It
        // counts requests, not distinct domains.
        maxAttempts = domainManager.getAllDomains().size * MAX_RETRY_ATTEMPTS
        // Reset here so that a reused instance starts each run with a full budget.
        currentAttempt = 0

        Log.d(TAG, "Available domains: ${domainManager.getAllDomains()}")
        Log.d(TAG, "Max attempts: $maxAttempts")
        Log.d(TAG, "Last working domain: ${domainManager.getLastWorkingDomain()}")

        // Returns right after the first request is enqueued, so results come only through the
        // callback.
        makeApiCall(callback,false)
    }

    /**
     * Same setup as the channel fetch, except that it requests the radio list.
     */
    suspend fun getRadioWithDomainRotation(callback: ApiCallback) {
        networkService = NetworkService(context)
        val domainManager = networkService!!.domainManager

        try {
            Log.d(TAG, "[fcm] init")
            domainManager.initializeWithRemoteConfig()
            Log.d(TAG, "[fcm] init done")
            Log.d(TAG, "Remote Config info: ${domainManager.getRemoteConfigInfo()}")
        } catch (e: Exception) {
            Log.w(TAG, "Remote Config initialization failed, using backup domains", e)
        }

        maxAttempts = domainManager.getAllDomains().size * MAX_RETRY_ATTEMPTS
        currentAttempt = 0

        Log.d(TAG, "Available domains: ${domainManager.getAllDomains()}")
        Log.d(TAG, "Max attempts: $maxAttempts")
        Log.d(TAG, "Last working domain: ${domainManager.getLastWorkingDomain()}")

        makeApiCall(callback,true)
    }

    private fun makeApiCall(callback: ApiCallback, isRadio: Boolean) {
        val domainManager = networkService!!.domainManager
        // Incremented before the request so the budget check in handleFailureAndRetry includes
        // this attempt. With maxAttempts 6, the sixth failure ends the run.
        currentAttempt++
        Log.d(TAG, "=== ATTEMPT $currentAttempt/$maxAttempts ===")
        Log.d(TAG, "Current domain: ${domainManager.getCurrentDomain()}")
        Log.d(TAG, "Remaining domains: ${domainManager.getRemainingDomainsCount()}")

        // Read from networkService on every call, so a retry uses the instance rebuilt in
        // handleFailureAndRetry.
        val apiService = networkService!!.retrofitService
        val call:Call<List<ChannelsItem>> = if (isRadio){
            apiService.radioList
        } else{
            apiService.movieList
        }

        // Start time, used only for the response-time logs in both callbacks.
        val startTime = System.currentTimeMillis()
        call.enqueue(object : Callback<List<ChannelsItem>> {
            override fun onResponse(call: Call<List<ChannelsItem>>, response: Response<List<ChannelsItem>>) {
                val responseTime = System.currentTimeMillis() - startTime
                Log.d(TAG, "Response received after ${responseTime}ms from ${domainManager.getCurrentDomain()}")
                // A successful status with a null body is treated as a failure and goes to the
                // retry path.
                if (response.isSuccessful && response.body() != null) {
                    Log.d(TAG, "Channels received: ${response.body()?.size}")
                    // The domain is recorded as working before the caller is notified.
                    domainManager.markCurrentDomainAsWorking()
                    callback.onSuccess(response, domainManager.getCurrentDomain())
                } else {
                    Log.e(TAG, "HTTP Error ${response.code()} from ${domainManager.getCurrentDomain()}")
                    handleFailureAndRetry(
                        callback,
                        "HTTP ${response.code()}: ${response.message()}",
                        true,isRadio
                    )
                }
            }

            override fun onFailure(call: Call<List<ChannelsItem>>, t: Throwable) {
                val responseTime = System.currentTimeMillis() - startTime
                Log.e(TAG, "NETWORK FAILURE after ${responseTime}ms from ${domainManager.getCurrentDomain()}")
                Log.e(TAG, "Error type: ${t.javaClass.simpleName}")
                Log.e(TAG, "Error message: ${t.message}")

                // Every branch yields true, so any transport failure leads to a domain switch. The
                // branches differ only in their log text.
                val shouldRetryWithNextDomain = when (t) {
                    is UnknownHostException -> {
                        Log.e(TAG, "Domain blocked or DNS issue - switching domain")
                        true
                    }
                    is ConnectException -> {
                        Log.e(TAG, "Connection refused - switching domain")
                        true
                    }
                    is SocketTimeoutException -> {
                        Log.e(TAG, "Timeout - trying next domain")
                        true
                    }
                    is SSLException -> {
                        Log.e(TAG, "SSL error - trying next domain")
                        true
                    }
                    else -> {
                        Log.e(TAG, "Unknown error - trying next domain")
                        true
                    }
                }

                // Maps the exception type to the short message that is passed on to onFailure.
                val errorMessage = when (t) {
                    is UnknownHostException -> "Domain blocked or unreachable"
                    is ConnectException -> "Connection refused"
                    is SocketTimeoutException -> "Request timeout"
                    is SSLException -> "SSL/TLS error"
                    else -> "Network error: ${t.message}"
                }

                handleFailureAndRetry(
                    callback,
                    errorMessage,
                    shouldRetryWithNextDomain,isRadio
                )
            }
        })
    }

    private fun handleFailureAndRetry(
        callback: ApiCallback,
        errorMessage: String,
        shouldRetryWithNextDomain: Boolean,
        isRadio: Boolean
    ) {
        val domainManager = networkService!!.domainManager
        // The budget is checked first. Once attempts reach maxAttempts, the run stops with
        // exhausted set to true, even if the manager still has untried domains.
        if (currentAttempt >= maxAttempts) {
            callback.onFailure("All domains failed: $errorMessage", true)
            return
        }

        if (shouldRetryWithNextDomain) {
            val currentDomain = domainManager.getCurrentDomain()
            val switched = domainManager.switchToNextDomain()
            val newDomain = domainManager.getCurrentDomain()

            // The run stops here only when the manager reports no switch and the current domain is
            // unchanged. A false return with a changed domain still leads to a retry.
            if (!switched && newDomain == currentDomain) {
                callback.onFailure("All domains exhausted: $errorMessage", true)
                return
            }

            Log.d(TAG, "\uD83D\uDD04 SWITCHING DOMAIN: $currentDomain \u2192 $newDomain")
            // The remaining count is read after the switch, so it reflects the new position.
            callback.onDomainSwitch(
                currentDomain,
                newDomain,
                domainManager.getRemainingDomainsCount()
            )
            // A new NetworkService is built before the retry. makeApiCall then takes both the
            // domain manager and the Retrofit service from this new instance.
            networkService = NetworkService(context)
            makeApiCall(callback,isRadio)
        } else {
            // Retries on the same domain. This still counts against the budget, because
            // makeApiCall increments currentAttempt.
            makeApiCall(callback,isRadio)
        }
    }
}
