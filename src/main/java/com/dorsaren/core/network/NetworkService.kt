package com.dorsaren.core.network

import android.content.Context
import android.util.Log
import com.dorsaren.core.models.ChannelsItem
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

/**
 * The Retrofit service of the backend lists under the domain manager's current domain.
 *
 * Every NetworkService of one application shares its DomainManager, so an instance built after a
 * domain switch sends its requests to the switched domain.
 */
class NetworkService(context: Context?) {

    interface RetrofitService {
        @get:GET("tv")
        val movieList: Call<List<ChannelsItem>>

        @get:GET("radio")
        val radioList: Call<List<ChannelsItem>>
    }

    val domainManager: DomainManager = sharedDomainManager(context?.applicationContext)

    /** A service for the domain manager's current domain, read at each access. */
    val retrofitService: RetrofitService
        get() {
            Log.d(TAG, "Retrofit service for ${domainManager.getBaseUrl()}")
            return Retrofit.Builder()
                .baseUrl(domainManager.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(RetrofitService::class.java)
        }

    companion object {
        private const val TAG = "NetworkService"
        private var shared: Pair<Context?, DomainManager>? = null

        @Synchronized
        private fun sharedDomainManager(context: Context?): DomainManager =
            shared?.takeIf { it.first === context }?.second
                ?: DomainManager(context).also { shared = context to it }
    }
}
