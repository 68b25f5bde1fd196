package com.yourcompany.beautyservice

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CompletableFuture

/**
 * The app's process as Android starts it, for the Robolectric runs: the backend stand-in with every
 * host name mapped, a network, the manifest's install-time permissions, then its content providers
 * (Firebase's and Facebook's start among them), which Robolectric leaves out, before the activity
 * launches.
 */
class AppProcess : ExternalResource() {
    override fun before() {
        Backend.start()
        // A new process: no singleton of an earlier test's Application lives on.
        FirebaseApp.clearInstancesForTest()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        val app = ApplicationProvider.getApplicationContext<Application>()
        // A device without Google Play services: binding its advertising id service fails.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START")
        shadowOf(app).grantPermissions(
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK
        )
        // Online: the active network reaches the internet.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        )
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
            .sortedByDescending { it.initOrder }
            .forEach {
                Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
            }
    }
}

/**
 * The backend stand-in, stubs/StubBackend.java, in a process of its own for this JVM's runs.
 */
object Backend {
    /** Every host name of stubs/hosts. */
    val allHosts: List<String> = File("stubs/hosts").readLines()
        .map { it.substringBefore('#').trim() }
        .filter { it.isNotEmpty() }
        .flatMap { it.split(Regex("\\s+")).drop(1) }

    private var server: Process? = null

    /** Starts the stand-in once and maps every host name to it. */
    @Synchronized
    fun start() {
        mapHosts(allHosts)
        if (server != null || listening()) return
        server = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "stubs/StubBackend.java",
            System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword")
        ).redirectErrorStream(true).redirectOutput(File("target/stub-backend.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { server?.destroy() })
        repeat(300) {
            if (listening()) return
            Thread.sleep(100)
        }
        throw IllegalStateException("the backend stand-in did not start")
    }

    private fun listening() = runCatching { Socket("127.0.0.1", 443).close() }.isSuccess

    /** Writes the run's hosts file: only these names reach the stand-in, the others fail at once. */
    fun mapHosts(hosts: List<String>) {
        File(System.getProperty("jdk.net.hosts.file")).writeText(hosts.joinToString("") { "127.0.0.1 $it\n" })
    }
}

/**
 * Lets the app run, 100 ms of its clocks at a time (and a little real time for the network), until
 * [done] holds; fails after [seconds] of the app's time.
 */
fun ComposeTestRule.runUntil(seconds: Int = 60, done: () -> Boolean) {
    repeat(seconds * 10) {
        waitForIdle()
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
    throw AssertionError("not reached in $seconds s; the screen shows ${texts()}")
}

/** The texts on the screen, in layout order. */
fun ComposeTestRule.texts(): List<String> {
    fun walk(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::walk)
    return walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
}

fun ComposeTestRule.shows(text: String) = texts().any { it.contains(text) }

/** Runs [block] off the main thread, whose looper runs meanwhile (Firebase's tasks end there). */
fun <T> runOffMain(block: suspend () -> T): T {
    val result = CompletableFuture.supplyAsync { runBlocking { block() } }
    while (!result.isDone) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
    return result.get()
}

/** Waits until the app has asked the host to start an intent that [matches], taken from [next]. */
fun ComposeTestRule.awaitStart(next: () -> Intent?, matches: (Intent) -> Boolean): Intent {
    var found: Intent? = null
    runUntil {
        found = generateSequence(next).firstOrNull(matches)
        found != null
    }
    return found!!
}
