// Stand-in for the Google Analytics service (not served here): a tracker that keeps its fields
// and the hits sent in memory (readable through fields and hits) and writes hits to android.util.Log.
package com.google.android.gms.analytics

import android.util.Log

/**
 * Fields set here go into every later hit; a hit's own params win over them.
 */
class Tracker internal constructor() {
    private val fieldMap = LinkedHashMap<String, String>()
    private val hitList = ArrayList<Map<String, String>>()

    /** The fields set now ("screen" name, "page", "&uid" user id, ...). */
    val fields: Map<String, String>
        get() = synchronized(this) { LinkedHashMap(fieldMap) }

    /** The hits sent, oldest first: the fields at send time merged with the hit's params. */
    val hits: List<Map<String, String>>
        get() = synchronized(this) { ArrayList(hitList) }

    /**
     * A null [value] removes the field.
     */
    @Synchronized
    fun set(key: String, value: String?) {
        if (value == null) {
            fieldMap.remove(key)
        } else {
            fieldMap[key] = value
        }
    }

    fun setScreenName(screenName: String) = set("screen", screenName)

    fun setPage(page: String) = set("page", page)

    @Synchronized
    fun send(params: Map<String, String>) {
        val hit = LinkedHashMap(fieldMap)
        hit.putAll(params)
        hitList.add(hit)
        Log.i(TAG, hit.toString())
    }

    companion object {
        private const val TAG = "GoogleAnalytics"
    }
}
