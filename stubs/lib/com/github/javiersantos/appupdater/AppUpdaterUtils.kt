// Stand-in for the AppUpdater library (not served here): checks the latest version published by
// the replacement server at the URL in the "appupdater.url" system property.
package com.github.javiersantos.appupdater

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.github.javiersantos.appupdater.enums.AppUpdaterError
import com.github.javiersantos.appupdater.objects.Update
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * One update check. start() fetches {"latestVersion": "x.y.z"} on a background thread and reports
 * to the listener on the main thread, unless stop() was called first.
 */
class AppUpdaterUtils(private val context: Context) {
    private var listener: UpdateListener? = null

    @Volatile
    private var stopped = false

    interface UpdateListener {
        fun onSuccess(update: Update, isUpdateAvailable: Boolean)

        fun onFailed(error: AppUpdaterError)
    }

    fun withListener(listener: UpdateListener): AppUpdaterUtils {
        this.listener = listener
        return this
    }

    fun start() {
        val handler = Handler(Looper.getMainLooper())
        val url = System.getProperty(URL_PROPERTY)
        val installedVersion: String? = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        Thread {
            val result: Any = when {
                url == null -> AppUpdaterError.UPDATE_SOURCE_NOT_SET
                installedVersion == null -> AppUpdaterError.INSTALLED_VERSION_UNKNOWN
                else -> check(url)
            }
            handler.post {
                val listener = listener
                if (!stopped && listener != null) {
                    if (result is AppUpdaterError) {
                        listener.onFailed(result)
                    } else {
                        val update = result as Update
                        listener.onSuccess(update, isNewer(update.latestVersion, installedVersion!!))
                    }
                }
            }
        }.start()
    }

    /**
     * A pending result is dropped instead of being delivered.
     */
    fun stop() {
        stopped = true
    }

    /**
     * The Update read from [url], or the AppUpdaterError that stopped it.
     */
    private fun check(url: String): Any {
        val body: String
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    return AppUpdaterError.UPDATE_SOURCE_UNREACHABLE
                }
                body = connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
        } catch (e: java.io.IOException) {
            return AppUpdaterError.UPDATE_SOURCE_UNREACHABLE
        }
        return try {
            Update(JSONObject(body).getString("latestVersion"))
        } catch (e: JSONException) {
            AppUpdaterError.INVALID_RESPONSE
        }
    }

    /**
     * Compares the dot-separated parts as numbers (the leading digits of each part; a missing part
     * counts as 0).
     */
    private fun isNewer(latest: String, installed: String): Boolean {
        val a = parts(latest)
        val b = parts(installed)
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0L }
            val y = b.getOrElse(i) { 0L }
            if (x != y) {
                return x > y
            }
        }
        return false
    }

    private fun parts(version: String): List<Long> =
            version.trim().split(".").map { part -> part.takeWhile { it.isDigit() }.toLongOrNull() ?: 0L }

    companion object {
        /** The system property holding the version URL of the replacement server. */
        const val URL_PROPERTY = "appupdater.url"
    }
}
