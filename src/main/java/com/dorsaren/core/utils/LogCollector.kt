/*
 * Builds a plain-text diagnostic report (device and app details, some fixed configuration lines
 * and filtered logcat output), writes it to the app cache and opens an email chooser with the
 * report attached. collectAndSendLogs drives the flow: it gathers the text on the IO dispatcher,
 * saves it with saveLogsToFile, then hands the file to sendLogsViaEmail. If saving or sending
 * fails, sendBasicErrorEmail sends a message with only device details and the stack trace, and no
 * attachment. The context must be able to resolve package info, give a cache directory and start
 * activities.
 */
package com.dorsaren.core.utils

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import java.io.BufferedReader
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every method reads from the one context passed in: package name and info, cacheDir, and
 * startActivity.
 */
class LogCollector(private val context: Context) {

    companion object {
        private const val TAG = "LogCollector"
        private const val LOG_FILE_NAME = "app_logs.txt"
        private const val DEVELOPER_EMAIL = "support@example.com"
    }

    /**
     * Only collectAllLogs is moved to Dispatchers.IO. Saving the file and launching the chooser
     * run on the caller's dispatcher. sendLogsViaEmail catches its own errors, so this catch
     * mostly receives the rethrown IOException from saveLogsToFile.
     */
    suspend fun collectAndSendLogs() {
        Log.d(TAG, "=== COLLECTING LOGS FOR EMAIL ===")

        try {
            // Step 1: Collect all app logs and device info
            val logContent = withContext(Dispatchers.IO) {
                collectAllLogs()
            }

            // Step 2: Save logs to file
            val logFile = saveLogsToFile(logContent)

            // Step 3: Send via email
            sendLogsViaEmail(logFile)

        } catch (e: Exception) {
            Log.e(TAG, "Failed to collect and send logs", e)

            // Fallback: send basic error info
            sendBasicErrorEmail(e)
        }
    }

    private suspend fun collectAllLogs(): String {
        val logs = StringBuilder()
        // The stamp uses the device's default locale and time zone, for example "2024-03-05
        // 14:07:09".
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

        logs.appendLine("=" .repeat(60))
        logs.appendLine("APP LOGS - $timestamp")
        logs.appendLine("=".repeat(60))
        logs.appendLine()

        // Device Information
        logs.appendLine("[app] DEVICE INFORMATION:")
        logs.appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
        logs.appendLine("Android Version: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        logs.appendLine("App Package: ${context.packageName}")
        logs.appendLine("App Version: ${getAppVersion()}")
        logs.appendLine()

        // Network Configuration
        logs.appendLine("[app]NETWORK CONFIGURATION:")
        logs.appendLine("Available domains: ${getDomainList()}")
        logs.appendLine("Network security config: Enabled")
        logs.appendLine()

        // Firebase Remote Config
        logs.appendLine("[app]FIREBASE REMOTE CONFIG:")
        logs.appendLine("Status: ${getFirebaseConfigStatus()}")
        logs.appendLine()

        // Recent Logcat Logs
        logs.appendLine("\uD83D\uDCCB RECENT LOGCAT LOGS:")
        logs.appendLine("-".repeat(40))
        logs.appendLine(getRecentLogcat())

        return logs.toString()
    }

    /**
     * On API 28 and later, longVersionCode is used because it holds both halves of the version
     * code. Older devices fall back to the deprecated int versionCode. Any lookup failure gives
     * "Unknown". A null versionName prints as "null".
     */
    private fun getAppVersion(): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                "${packageInfo.versionName} (${packageInfo.longVersionCode})"
            } else {
                @Suppress("DEPRECATION")
                "${packageInfo.versionName} (${packageInfo.versionCode})"
            }
        } catch (e: Exception) {
            "Unknown"
        }
    }

    private fun getDomainList(): String {
        return try {
            "domain1.example, domain2.example, domain3.example, domain4.example, " +
            "domain5.example, domain6.example, domain7.example"
        } catch (e: Exception) {
            "Error retrieving domains: ${e.message}"
        }
    }

    private fun getFirebaseConfigStatus(): String {
        return try {
            "Configured for APP_DOMAIN key"
        } catch (e: Exception) {
            "Error: ${e.message}"
        }
    }

    /**
     * Runs logcat with -d, so it dumps the current buffer and exits instead of streaming. -v time
     * adds timestamps to each line. Each "tag:V" spec admits every priority for that tag, and the
     * trailing "*:S" silences every tag not listed.
     */
    private fun getRecentLogcat(): String {
        return try {
            // Dump logcat for the app's tags only
            val process = Runtime.getRuntime().exec(arrayOf(
                "logcat", "-d", "-v", "time",
                // App tags
                "${context.packageName}:V",
                "MainViewModel:V",
                "PhoneMainViewModel:V",
                "DomainManager:V",
                "RemoteConfigManager:V",
                "DomainRotationApiCaller:V",
                "NetworkService:V",
                // Silence all other tags
                "*:S"
            ))

            val reader = BufferedReader(InputStreamReader(process.inputStream))
            val recentLines = ArrayDeque<String>()
            val maxLines = 500 // Keep the newest 500 lines

            var line: String?
            while (reader.readLine().also { line = it } != null) {
                line?.let {
                    recentLines.addLast(it)
                    if (recentLines.size > maxLines) recentLines.removeFirst()
                }
            }
            val logs = StringBuilder()
            recentLines.forEach { logs.appendLine(it) }

            reader.close()
            process.destroy()

            // An empty dump, for example when no listed tag has logged since the buffer was
            // cleared, gets a placeholder line instead of a blank section.
            if (logs.isEmpty()) {
                "No recent logs found for this app"
            } else {
                logs.toString()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get logcat", e)
            "Failed to retrieve logcat: ${e.message}"
        }
    }

    /**
     * The file always goes to cacheDir/logs/app_logs.txt. FileWriter without append truncates it,
     * so each call replaces the previous report.
     */
    private fun saveLogsToFile(logContent: String): File {
        val logsDir = File(context.cacheDir, "logs")
        if (!logsDir.exists()) {
            logsDir.mkdirs()
        }

        val logFile = File(logsDir, LOG_FILE_NAME)

        try {
            FileWriter(logFile).use { writer ->
                writer.write(logContent)
            }
            Log.d(TAG, "Logs saved to: ${logFile.absolutePath}")
            return logFile
        } catch (e: IOException) {
            Log.e(TAG, "Failed to save logs to file", e)
            // The exception is rethrown after logging so that collectAndSendLogs switches to the
            // basic error email.
            throw e
        }
    }

    private fun sendLogsViaEmail(logFile: File) {
        try {
            // The authority must match a FileProvider declared as "<packageName>.fileprovider"
            // whose paths cover the cache logs directory. Otherwise getUriForFile throws, and the
            // catch below falls back to the error email.
            val fileUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                logFile
            )

            val emailIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_EMAIL, arrayOf(DEVELOPER_EMAIL))
                putExtra(Intent.EXTRA_SUBJECT, "App Logs - ${context.packageName}")
                putExtra(Intent.EXTRA_TEXT, createEmailBody())
                putExtra(Intent.EXTRA_STREAM, fileUri)
                // The receiving mail app has no access to this app's cache, so it needs this read
                // grant on the content URI to open the attachment.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // Create chooser
            val chooserIntent = Intent.createChooser(emailIntent, "Send logs via email")
            // startActivity from a non-Activity context, such as an application context, requires
            // FLAG_ACTIVITY_NEW_TASK, so it is set on the chooser as well as the inner intent.
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooserIntent)

            Log.d(TAG, "Email intent launched successfully")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to send email with logs", e)
            sendBasicErrorEmail(e)
        }
    }

    /**
     * trimIndent removes the shared leading indentation of the raw string, leaving four
     * left-aligned lines.
     */
    private fun createEmailBody(): String {
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

        return """
            [app] Device: ${Build.MANUFACTURER} ${Build.MODEL}
            [app] Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})
            [app] App: ${context.packageName}
            [app] Timestamp: $timestamp
        """.trimIndent()
    }

    /**
     * Sends a report with no attachment. Every failure here, for example no app able to handle
     * ACTION_SEND, is only logged, so this method never throws back to either caller.
     */
    private fun sendBasicErrorEmail(error: Exception) {
        try {
            val emailIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_EMAIL, arrayOf(DEVELOPER_EMAIL))
                putExtra(Intent.EXTRA_SUBJECT, "App Error Report - ${context.packageName}")
                putExtra(Intent.EXTRA_TEXT, createErrorEmailBody(error))
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            val chooserIntent = Intent.createChooser(emailIntent, "Send error report")
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooserIntent)

        } catch (e: Exception) {
            Log.e(TAG, "Failed to send error email", e)
        }
    }

    /**
     * The body adds the exception message, which prints as "null" when absent, followed by the
     * full stack trace including any causes.
     */
    private fun createErrorEmailBody(error: Exception): String {
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

        return """
            [app] Device: ${Build.MANUFACTURER} ${Build.MODEL}
            [app] Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})
            [app] App: ${context.packageName}
            [app] Timestamp: $timestamp
            
            Error Details:
            ${error.message}
            ${error.stackTraceToString()}
        """.trimIndent()
    }
}
