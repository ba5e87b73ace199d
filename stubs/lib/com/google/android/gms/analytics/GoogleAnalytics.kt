// Stand-in for the Google Analytics service (not served here): makes the in-memory trackers and
// keeps them (readable through trackers).
package com.google.android.gms.analytics

import android.content.Context

/**
 * The analytics of one application context; getInstance with another application makes a new one.
 */
class GoogleAnalytics private constructor(val context: Context) {
    private val trackerList = ArrayList<Tracker>()

    /** The trackers made by newTracker, oldest first. */
    val trackers: List<Tracker>
        get() = synchronized(trackerList) { ArrayList(trackerList) }

    fun newTracker(configResId: Int): Tracker {
        val tracker = Tracker()
        synchronized(trackerList) { trackerList.add(tracker) }
        return tracker
    }

    companion object {
        private var instance: GoogleAnalytics? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): GoogleAnalytics {
            val appContext = context.applicationContext ?: context
            return instance?.takeIf { it.context === appContext }
                    ?: GoogleAnalytics(appContext).also { instance = it }
        }
    }
}
