/*
 * Keeps an ordered list of candidate hosts, built by pairing every subdomain prefix with every
 * base domain, and a cursor into that list that callers advance when a host fails. When a context
 * is given, the cursor and the last host marked as working are saved in SharedPreferences; without
 * one, nothing is stored. initializeWithRemoteConfig rebuilds the list with the fetched domain
 * first and resets the cursor to 0. getBaseUrl turns the current host into the API base URL, and
 * the info methods report the position and counts.
 */
package com.dorsaren.core.network

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * Управляет списком доменов и переключением между ними
 */
class DomainManager(private val context: Context? = null) {
    
    companion object {
        private const val TAG = "DomainManager"
        private const val PREFS_NAME = "domain_prefs"
        private const val KEY_CURRENT_DOMAIN_INDEX = "current_domain_index"
        private const val KEY_LAST_WORKING_DOMAIN = "last_working_domain"
        private const val KEY_REMOTE_CONFIG_DOMAIN = "remote_config_domain"
        
        // Базовые домены для wildcard подстановки
        private val BASE_DOMAINS = listOf(
                "alpha-one.example",
                "bravo-one.example",
                "bravo-two.example",
                "alpha-two.example",
                "alpha-three.example",
                "charlie-one.example",
                "bravo-three.example"
        )
        
        // Популярные subdomain префиксы
        private val SUBDOMAIN_PREFIXES = listOf(
            "",           // Основной домен
            "api",        // API endpoint
            "cdn",        // CDN
            "stream",     // Стриминг
            "media",      // Медиа
            "app",        // Приложение
            "tv",         // ТВ
            "mobile"      // Мобильная версия
        )
    }
    
    /**
     * This is null when no context was passed; every read then falls back to its default and every
     * write is skipped.
     */
    private val prefs: SharedPreferences? = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val remoteConfigManager = RemoteConfigManager(context)
    
    // Все комбинации доменов и субдоменов
    private var allDomains: List<String> = generateAllDomainCombinations(BASE_DOMAINS)
    
    /**
     * The index is restored from the saved value without being checked against the list size.
     * getCurrentDomain wraps an out-of-range value back to 0.
     */
    private var currentDomainIndex: Int = prefs?.getInt(KEY_CURRENT_DOMAIN_INDEX, 0) ?: 0
    
    // Remote Config домен для приоритетного использования
    private var remoteConfigDomain: String? = prefs?.getString(KEY_REMOTE_CONFIG_DOMAIN, null)
    
    /**
     * This runs after the property initializers above, so allDomains is already built. The logging
     * call to getCurrentDomain can also reset an out-of-range restored index to 0.
     */
    init {
        Log.d(TAG, "DomainManager initialized with domain index: $currentDomainIndex")
        Log.d(TAG, "Cached Remote Config domain: $remoteConfigDomain")
        Log.d(TAG, "Current domain: ${getCurrentDomain()}")
    }
    
    /**
     * Генерирует все комбинации доменов и субдоменов
     */
    private fun generateAllDomainCombinations(baseDomains: List<String>): List<String> {
        val allCombinations = mutableListOf<String>()
        
        // Base domain is the outer loop, so all eight prefix variants of one base come before the
        // next base. With the seven built-in bases the list has 56 entries: index 1 is
        // api.alpha-one.example and index 8 is bravo-one.example.
        for (baseDomain in baseDomains) {
            for (prefix in SUBDOMAIN_PREFIXES) {
                // An empty prefix yields the bare base domain.
                val fullDomain = if (prefix.isEmpty()) {
                    baseDomain
                } else {
                    "$prefix.$baseDomain"
                }
                allCombinations.add(fullDomain)
            }
        }
        
        Log.d(TAG, "Generated ${allCombinations.size} domain combinations from ${baseDomains.size} base domains")
        Log.d(TAG, "Domain combinations: ${allCombinations.take(10)}${if (allCombinations.size > 10) "..." else ""}")
        
        return allCombinations
    }
    
    /**
     * Инициализирует домены из Remote Config с wildcard подстановкой
     */
    suspend fun initializeWithRemoteConfig() {
        Log.d(TAG, "=== INITIALIZING DOMAINS WITH REMOTE CONFIG ===")
        
        try {
            val fetchedDomain = remoteConfigManager.getAppDomain()
            Log.d(TAG, "Remote Config domain: $fetchedDomain")
            
            // An empty result is handled like an unavailable config: the cached remoteConfigDomain
            // and its saved value stay as they were.
            if (fetchedDomain.isNotEmpty()) {
                // Сохраняем Remote Config домен
                remoteConfigDomain = fetchedDomain
                prefs?.edit()?.putString(KEY_REMOTE_CONFIG_DOMAIN, fetchedDomain)?.apply()
                
                // Добавляем Remote Config домен в начало списка базовых доменов
                val baseDomainsWithRemote = listOf(fetchedDomain) + BASE_DOMAINS.filter { it != fetchedDomain }
                // The fetched domain is removed from the built-in list before being put first, so
                // it appears only once. For example, fetching bravo-one.example gives 7 bases and
                // 56 hosts, while a domain not in the list gives 8 bases and 64 hosts.
                allDomains = generateAllDomainCombinations(baseDomainsWithRemote)
                
                Log.d(TAG, "Generated ${allDomains.size} total domains with Remote Config domain prioritized")
                Log.d(TAG, "First 10 domains: ${allDomains.take(10)}")
            } else {
                Log.w(TAG, "No Remote Config domain, using base domains only")
                // Используем базовые домены если Remote Config недоступен
                allDomains = generateAllDomainCombinations(BASE_DOMAINS)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize with Remote Config", e)
            // В случае ошибки используем только базовые домены
            allDomains = generateAllDomainCombinations(BASE_DOMAINS)
        }
        
        // Сбрасываем индекс на начало после инициализации
        currentDomainIndex = 0
        // The index is reset to 0 in every branch, failure included. The saved index is not
        // overwritten until markCurrentDomainAsWorking runs.
        Log.d(TAG, "Domain initialization complete. Current domain: ${getCurrentDomain()}")
    }
    
    /**
     * Возвращает текущий домен
     */
    fun getCurrentDomain(): String {
        // This has a side effect: an index at or past the end is reset to 0. The literal fallback
        // is reached only if allDomains is empty, which the built-in lists rule out.
        return if (currentDomainIndex < allDomains.size) {
            allDomains[currentDomainIndex]
        } else {
            // Если вышли за границы, начинаем сначала
            currentDomainIndex = 0
            allDomains.firstOrNull() ?: "alpha-one.example"
        }
    }
    
    /**
     * Возвращает базовый URL для API
     */
    fun getBaseUrl(): String {
        return "https://${getCurrentDomain()}/api/backend/"
    }
    
    /**
     * Возвращает все домены
     */
    fun getAllDomains(): List<String> = allDomains.toList()
    
    /**
     * Отмечает текущий домен как рабочий
     */
    fun markCurrentDomainAsWorking() {
        // The saved index is what the constructor restores, while the saved name is only read back
        // through getLastWorkingDomain.
        Log.d(TAG, "Domain ${getCurrentDomain()} has checked")
        prefs?.edit()?.apply {
            putInt(KEY_CURRENT_DOMAIN_INDEX, currentDomainIndex)
            putString(KEY_LAST_WORKING_DOMAIN, getCurrentDomain())
            apply()
        }
    }
    
    /**
     * Переключается на следующий домен
     */
    fun switchToNextDomain(): Boolean {
        val previousDomain = getCurrentDomain()
        // The index wraps modulo the list size. From index 55 of 56 it goes to 0 and returns
        // false, which tells the caller the round has come back to the first host. A round that
        // started at a nonzero index also ends with false on reaching 0.
        currentDomainIndex = (currentDomainIndex + 1) % allDomains.size
        
        Log.d(TAG, "🔄 Switching from $previousDomain to ${getCurrentDomain()}")
        Log.d(TAG, "Domain index: $currentDomainIndex/${allDomains.size - 1}")
        
        // Если вернулись к началу, значит все домены проверены
        return currentDomainIndex != 0
    }
    
    /**
     * Сбрасывает к основному домену
     */
    fun resetToPrimaryDomain() {
        // Only the in-memory index changes; the saved index stays as it was.
        currentDomainIndex = 0
    }
    
    /**
     * Возвращает количество оставшихся доменов для перебора
     */
    fun getRemainingDomainsCount(): Int {
        // This is 0 at the last index; for example, index 10 of 56 leaves 45.
        return allDomains.size - currentDomainIndex - 1
    }
    
    /**
     * Проверяет, является ли текущий домен последним в списке
     */
    fun isLastDomain(): Boolean {
        return currentDomainIndex == allDomains.size - 1
    }
    
    /**
     * Возвращает статистику доменов
     */
    fun getDomainStats(): String {
        // One extra base is counted only when the cached remote domain is not a built-in one,
        // which matches the deduplication in initializeWithRemoteConfig. The count follows
        // remoteConfigDomain, not allDomains.
        val baseDomainsCount = BASE_DOMAINS.size + if (remoteConfigDomain != null && !BASE_DOMAINS.contains(remoteConfigDomain)) 1 else 0
        val subdomainsCount = SUBDOMAIN_PREFIXES.size
        
        // Adding 1 shows the position counting from 1.
        return "Domain ${currentDomainIndex + 1}/${allDomains.size}: ${getCurrentDomain()} " +
               "($baseDomainsCount base domains × $subdomainsCount subdomain variants)"
    }
    
    /**
     * Возвращает информацию о wildcard подстановке
     */
    fun getWildcardInfo(): String {
        val baseDomainsCount = BASE_DOMAINS.size + if (remoteConfigDomain != null && !BASE_DOMAINS.contains(remoteConfigDomain)) 1 else 0
        val currentDomain = getCurrentDomain()
        // The first label counts as a subdomain only when the host has more than two labels:
        // api.alpha-one.example gives api, and alpha-one.example gives none.
        val subdomainPart = if (currentDomain.contains(".") && currentDomain.split(".").size > 2) {
            currentDomain.split(".")[0]
        } else {
            "none"
        }
        
        return """
            Wildcard Subdomain System:
            - Base domains: $baseDomainsCount
            - Subdomain variants: ${SUBDOMAIN_PREFIXES.size}
            - Total combinations: ${allDomains.size}
            - Current domain: $currentDomain
            - Current subdomain: $subdomainPart
            - Remaining domains: ${getRemainingDomainsCount()}
        """.trimIndent()
    }
    
    /**
     * Возвращает информацию о Remote Config домене
     */
    fun getRemoteConfigInfo(): String {
        return "Remote Config domain: ${remoteConfigDomain ?: "none"}"
    }
    
    /**
     * Принудительно обновляет домен из Remote Config
     */
    suspend fun refreshRemoteConfigDomain(): String {
        return try {
            val freshDomain = remoteConfigManager.forceRefresh()
            if (freshDomain.isNotEmpty()) {
                // The domain is cached and saved here. initializeWithRemoteConfig then fetches
                // again through getAppDomain, rebuilds the list from that result and resets the
                // index to 0.
                remoteConfigDomain = freshDomain
                prefs?.edit()?.putString(KEY_REMOTE_CONFIG_DOMAIN, freshDomain)?.apply()
                
                // Переинициализируем домены с новым Remote Config доменом
                initializeWithRemoteConfig()
                
                Log.d(TAG, "[fcm.remote config]: $freshDomain")
                freshDomain
            } else {
                // An empty result is returned as it is, and the list and cached domain stay
                // unchanged.
                freshDomain
            }
        } catch (e: Exception) {
            Log.e(TAG, "[fcm] failed", e)
            // On failure the caller gets the cached domain, or the text failed when none is
            // cached, so the return value alone does not tell a fresh result from a fallback.
            remoteConfigDomain ?: "failed"
        }
    }
    
    /**
     * Возвращает последний рабочий домен
     */
    fun getLastWorkingDomain(): String? {
        // This returns what markCurrentDomainAsWorking saved. It is null without a context or
        // before any host has been marked.
        return prefs?.getString(KEY_LAST_WORKING_DOMAIN, null)
    }
}
