// Stand-in for the Answers event log (not served here): a named event with its attributes, as
// recorded by Answers.logCustom.
package com.crashlytics.android.answers

/**
 * An event named [eventName]; attributes keep the order they were put in, null values included.
 */
class CustomEvent(val eventName: String) {
    private val attributeMap = LinkedHashMap<String, String?>()

    val attributes: Map<String, String?>
        get() = LinkedHashMap(attributeMap)

    fun putCustomAttribute(key: String, value: String?): CustomEvent {
        attributeMap[key] = value
        return this
    }

    override fun toString(): String = "$eventName $attributeMap"
}
