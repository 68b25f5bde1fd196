/*
 * Tests DomainManager and RemoteConfigManager, with each suspending call driven through runOffMain
 * so that Firebase's main-looper tasks can finish. Before any remote config fetch there are 56
 * domains (7 base domains × 8 subdomain variants). Once the remote config domain and its 8
 * variants are put in front, there are 64. Rotation walks forward to the last domain, refuses one
 * step further and lands back on the first. A separate test writes the preferences that
 * RemoteConfigManager reads and checks the one-hour cache limit on both sides.
 */
package com.dorsaren.core.network

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.yourcompany.beautyservice.AppProcess
import com.yourcompany.beautyservice.runOffMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** DomainManager's order and rotation, RemoteConfigManager's cache, offline. */
@RunWith(RobolectricTestRunner::class)
class DomainRulesTest {
    @get:Rule
    val process = AppProcess()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun remoteConfigDomainLeadsAndRotationWrapsAround() {
        val manager = DomainManager(app)
        runOffMain { manager.initializeWithRemoteConfig() }

        val domains = manager.getAllDomains()
        // 8 base domains × 8 variants = 64. The remote config domain and its variants fill indices
        // 0 to 7, which moves the former first domain to index 8.
        assertEquals(64, domains.size)
        assertEquals(listOf("app.example", "api.app.example"), domains.take(2))
        assertEquals("alpha-one.example", domains[8])
        assertEquals("app.example", manager.getCurrentDomain())
        assertEquals(63, manager.getRemainingDomainsCount())

        // 63 successful steps from index 0 reach index 63, the last of the 64 domains.
        repeat(63) { assertTrue(manager.switchToNextDomain()) }
        assertEquals("mobile.bravo-three.example", manager.getCurrentDomain())
        assertTrue(manager.isLastDomain())
        assertEquals(0, manager.getRemainingDomainsCount())

        // Past the last domain, the switch returns false but still wraps the current domain back
        // to index 0.
        assertFalse(manager.switchToNextDomain())
        assertEquals("app.example", manager.getCurrentDomain())
        assertEquals("https://app.example/api/backend/", manager.getBaseUrl())
    }

    @Test
    fun cachedDomainServesForAnHourThenTheDefault() {
        val cache = app.getSharedPreferences("remote_config_cache", Context.MODE_PRIVATE)
        val manager = RemoteConfigManager(app)

        // A fetch time 30 minutes old is within the hour, so the cached domain is returned.
        cache.edit().putString("cached_app_domain", "cached.example")
            .putLong("last_fetch_time", System.currentTimeMillis() - 30 * 60_000).commit()
        assertEquals("cached.example", runOffMain { manager.getAppDomain() })

        // At 61 minutes old the cache has expired, so the stale cached value is no longer
        // returned.
        cache.edit().putLong("last_fetch_time", System.currentTimeMillis() - 61 * 60_000).commit()
        assertEquals("app.example", runOffMain { manager.getAppDomain() })
    }

    @Test
    fun reportsOffline() {
        val manager = DomainManager(app)
        // With no remote config domain yet, the counts come from the 7 built-in base domains.
        assertEquals("Domain 1/56: alpha-one.example (7 base domains × 8 subdomain variants)", manager.getDomainStats())
        assertEquals("Remote Config domain: none", manager.getRemoteConfigInfo())

        assertEquals("app.example", runOffMain { manager.refreshRemoteConfigDomain() })
        assertEquals("Remote Config domain: app.example", manager.getRemoteConfigInfo())
        assertEquals("Domain 1/64: app.example (8 base domains × 8 subdomain variants)", manager.getDomainStats())

        manager.switchToNextDomain()
        val wildcard = manager.getWildcardInfo()
        // After one switch the current domain is index 1, the first subdomain variant of the
        // remote config domain, which leaves 62 remaining.
        assertTrue(wildcard, wildcard.contains("- Current domain: api.app.example\n- Current subdomain: api\n- Remaining domains: 62"))
        assertFalse(manager.isLastDomain())
        manager.resetToPrimaryDomain()
        assertEquals("app.example", manager.getCurrentDomain())

        val remoteConfig = RemoteConfigManager(app)
        assertEquals("app.example", runOffMain { remoteConfig.forceRefresh() })
        // forceRefresh leaves no cached value and a fetch time of 0, which reports as expired.
        assertEquals(
            mapOf("app_domain_current" to "app.example", "app_domain_cached" to "none", "cache_expired" to "true", "last_fetch_time" to "0"),
            remoteConfig.getDebugInfo()
        )
    }
}
