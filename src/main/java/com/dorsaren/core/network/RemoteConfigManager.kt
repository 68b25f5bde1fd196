package com.dorsaren.core.network

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.tasks.await

/**
 * Remote Config Manager for dynamic app configuration.
 * - Cache domain locally in SharedPreferences
 * - Treat the cached domain as stale after 1 hour
 * - Graceful handling of Remote Config failures
 */
class RemoteConfigManager(private val context: Context? = null) {
    
    companion object {
        private const val TAG = "RemoteConfigManager"
        
        // Remote Config keys
        const val APP_DOMAIN_KEY = "APP_DOMAIN"
        
        // Timeout for Remote Config operations
        private const val FETCH_TIMEOUT_MS = 10000L // 10 seconds
        
        // Cache settings
        private const val CACHE_EXPIRY_MS = 3600000L // 1 hour
        private const val PREFS_NAME = "remote_config_cache"
        private const val KEY_CACHED_APP_DOMAIN = "cached_app_domain"
        private const val KEY_LAST_FETCH_TIME = "last_fetch_time"
        
        // Default value if never successfully fetched
        private const val DEFAULT_APP_DOMAIN = "app.example"
    }
    
    private val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
    /**
     * A null context disables the local cache, and every cached read then returns null.
     */
    private val prefs: SharedPreferences? = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    
    init {
        setupRemoteConfig()
    }
    
    private fun setupRemoteConfig() {
        // Only synchronous exceptions land here, because the Tasks returned by the async calls are
        // not observed.
        try {
            // Configure Remote Config settings
            val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600) // 1 hour
                .build()
            
            remoteConfig.setConfigSettingsAsync(configSettings)
            
            // Set default values
            val defaults = mapOf(
                APP_DOMAIN_KEY to DEFAULT_APP_DOMAIN
            )
            remoteConfig.setDefaultsAsync(defaults)
            
            Log.d(TAG, "Remote Config initialized with defaults: $defaults")
        } catch (e: Exception) {
            Log.e(TAG, "Error setting up Remote Config", e)
        }
    }
    
    /**
     * Gets the APP_DOMAIN from Remote Config with caching.
     * 1. First tries to fetch fresh data
     * 2. Falls back to cached value if fresh fetch fails and the cache is not expired
     * 3. Falls back to current Remote Config value if no usable cache
     * 4. Falls back to hardcoded default only as last resort
     */
    suspend fun getAppDomain(): String {
        // Try to get fresh value first
        try {
            val freshDomain = fetchFreshAppDomain()
            if (freshDomain != null) {
                Log.d(TAG, "Got fresh domain from Remote Config: $freshDomain")
                cacheDomain(freshDomain)
                return freshDomain
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to fetch fresh Remote Config, trying cache", e)
        }
        
        // Try cached value
        val cachedDomain = getCachedDomain()
        // A cached domain is skipped once its timestamp is older than one hour, even though it is
        // still stored.
        if (cachedDomain != null && !isCacheExpired()) {
            Log.d(TAG, "Using cached domain: $cachedDomain")
            return cachedDomain
        }
        
        // Try current Remote Config value
        val currentDomain = remoteConfig.getString(APP_DOMAIN_KEY)
        if (currentDomain.isNotEmpty()) {
            Log.d(TAG, "Using current Remote Config value: $currentDomain")
            return currentDomain
        }
        
        // Last resort: hardcoded default
        Log.w(TAG, "All Remote Config methods failed, using hardcoded default: $DEFAULT_APP_DOMAIN")
        return DEFAULT_APP_DOMAIN
    }
    
    /**
     * Fetches fresh APP_DOMAIN from Remote Config
     */
    private suspend fun fetchFreshAppDomain(): String? {
        return try {
            // Use timeout to avoid hanging
            withTimeout(FETCH_TIMEOUT_MS) {
                // Firebase applies the one-hour minimum fetch interval, so within that hour this
                // may activate already-fetched values without contacting the server. A timeout
                // throws, and the catch below turns it into null.
                remoteConfig.fetchAndActivate().await()
            }
            
            val domain = remoteConfig.getString(APP_DOMAIN_KEY)
            // A fetched value equal to the built-in default counts as no fresh value, so it is
            // never cached here and the cached domain is tried next.
            if (domain.isNotEmpty() && domain != DEFAULT_APP_DOMAIN) {
                domain
            } else {
                null
            }
        } catch (e: Exception) {
            // Any failure means no fresh value
            null
        }
    }
    
    /**
     * Gets cached domain from SharedPreferences
     */
    private fun getCachedDomain(): String? {
        return prefs?.getString(KEY_CACHED_APP_DOMAIN, null)
    }
    
    /**
     * Caches domain to SharedPreferences
     */
    private fun cacheDomain(domain: String) {
        prefs?.edit()?.apply {
            putString(KEY_CACHED_APP_DOMAIN, domain)
            putLong(KEY_LAST_FETCH_TIME, System.currentTimeMillis())
            // The domain and its timestamp go in one edit, so they are written together.
            apply()
        }
    }
    
    /**
     * Checks if cached domain has expired (older than 1 hour)
     */
    private fun isCacheExpired(): Boolean {
        // Without prefs, or before the first write, the fetch time is 0, so the cache always reads
        // as expired.
        val lastFetchTime = prefs?.getLong(KEY_LAST_FETCH_TIME, 0) ?: 0
        // A domain cached 30 minutes ago has an age of 1,800,000 ms, which is within the 3,600,000
        // ms limit. At 3,600,001 ms it counts as expired.
        val isExpired = (System.currentTimeMillis() - lastFetchTime) > CACHE_EXPIRY_MS
        Log.d(TAG, "Cache expired: $isExpired (age: ${System.currentTimeMillis() - lastFetchTime}ms)")
        return isExpired
    }
    
    /**
     * Forces a fresh fetch regardless of cache state
     */
    suspend fun forceRefresh(): String {
        return try {
            withTimeout(FETCH_TIMEOUT_MS) {
                remoteConfig.fetchAndActivate().await()
            }
            
            val domain = remoteConfig.getString(APP_DOMAIN_KEY)
            // Unlike getAppDomain, any non-empty value is cached here, including the default.
            if (domain.isNotEmpty()) {
                cacheDomain(domain)
                domain
            } else {
                getCachedDomain() ?: DEFAULT_APP_DOMAIN
            }
        } catch (e: Exception) {
            getCachedDomain() ?: DEFAULT_APP_DOMAIN
        }
    }
    
    /**
     * Gets debug information about Remote Config state
     */
    fun getDebugInfo(): Map<String, String> {
        return mapOf(
            "app_domain_current" to remoteConfig.getString(APP_DOMAIN_KEY),
            "app_domain_cached" to (getCachedDomain() ?: "none"),
            "cache_expired" to isCacheExpired().toString(),
            "last_fetch_time" to (prefs?.getLong(KEY_LAST_FETCH_TIME, 0)?.toString() ?: "none")
        )
    }
}
