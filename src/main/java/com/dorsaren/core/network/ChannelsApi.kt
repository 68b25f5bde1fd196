/*
 * Holds one lazily created ApiService that all callers share.
 */
package com.dorsaren.core.network

object ChannelsApi {
    val apiService: ApiService by lazy { ApiService() }
}
