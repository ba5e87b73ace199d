// Stand-in for the Google Analytics service (not served here): builds the params of a hit for
// Tracker.send ("type" is the hit type).
package com.google.android.gms.analytics

object HitBuilders {

    class ScreenViewBuilder {
        fun build(): Map<String, String> = mapOf("type" to "screenview")
    }

    /**
     * A null value leaves its param out.
     */
    class EventBuilder {
        private val params = linkedMapOf("type" to "event")

        fun setCategory(category: String?): EventBuilder = put("category", category)

        fun setAction(action: String?): EventBuilder = put("action", action)

        fun setLabel(label: String?): EventBuilder = put("label", label)

        fun build(): Map<String, String> = LinkedHashMap(params)

        private fun put(key: String, value: String?): EventBuilder {
            if (value != null) {
                params[key] = value
            }
            return this
        }
    }
}
