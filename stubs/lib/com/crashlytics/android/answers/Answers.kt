// Stand-in for the Answers event log (not served here): keeps the custom events it is given in
// memory (readable through events) and writes them to android.util.Log.
package com.crashlytics.android.answers

import android.util.Log

/**
 * The single event log of the process.
 */
class Answers private constructor() {
    private val eventList = ArrayList<CustomEvent>()

    /** The events logged since the last Fabric.with, oldest first. */
    val events: List<CustomEvent>
        get() = synchronized(eventList) { ArrayList(eventList) }

    fun logCustom(event: CustomEvent) {
        synchronized(eventList) { eventList.add(event) }
        Log.i(TAG, event.toString())
    }

    /**
     * Called by Fabric.with: a new start keeps nothing from the one before.
     */
    internal fun clear() {
        synchronized(eventList) { eventList.clear() }
    }

    companion object {
        private const val TAG = "Answers"

        private val instance = Answers()

        @JvmStatic
        fun getInstance(): Answers {
            return instance
        }
    }
}
