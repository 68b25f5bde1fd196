/*
 * Fetches the TV channel list from one fixed HTTPS endpoint and reports the outcome through a
 * RequestCallback. getChannelsList builds a client and enqueues the request asynchronously.
 * Transport errors and non-success statuses go to onFailure as text, and a successful body goes to
 * onSuccess as a string.
 */
package com.dorsaren.core.network

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class ApiService {
    private val moshi = Moshi.Builder()
        .addLast(KotlinJsonAdapterFactory())
        .build()

    fun getChannelsList(callback: RequestCallback) {

        // A new client is built on every call, and it allows both modern and compatible TLS
        // connection specs.
        val client = OkHttpClient
            .Builder()
            .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))
            .build()

        val request = Request.Builder()
            .url("https://alpha-one.example/api/backend/tv")
            .build()

        // enqueue returns at once, and OkHttp runs these callback methods later on one of its own
        // threads, not on the caller's thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: java.io.IOException) {
                callback.onFailure(e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response, also when a non-success status returns early.
                response.use {
                    if (!response.isSuccessful) {
                        callback.onFailure("Запрос к серверу не был успешен: ${response.code} ${response.message}")
                        return
                    }
                    // Every response header is printed to standard output before the body is read.
                    for ((name, value) in response.headers) {
                        println("$name: $value")
                    }
                    // string() reads the whole body into memory as text.
                    callback.onSuccess(response.body!!.string())
                }
            }
        })
    }
}
