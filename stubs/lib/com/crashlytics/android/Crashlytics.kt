// Stand-in for the Crashlytics crash-reporting kit (not served here): keeps the keys and log
// lines it is given in memory (readable through keys and logs) and writes them to android.util.Log.
package com.crashlytics.android

import android.util.Log
import com.crashlytics.android.core.CrashlyticsCore
import io.fabric.sdk.android.Fabric

/**
 * The crash-log kit started with Fabric.with. Nothing is recorded while the started kit's core is
 * disabled.
 */
class Crashlytics private constructor(val core: CrashlyticsCore) {

    class Builder {
        private var core: CrashlyticsCore? = null

        fun core(core: CrashlyticsCore): Builder {
            this.core = core
            return this
        }

        fun build(): Crashlytics {
            return Crashlytics(core ?: CrashlyticsCore.Builder().build())
        }
    }

    companion object {
        private const val TAG = "Crashlytics"

        private val keyMap = LinkedHashMap<String, String>()
        private val logList = ArrayList<String>()

        /** The keys set since the last Fabric.with, with their values. */
        @JvmStatic
        val keys: Map<String, String>
            get() = synchronized(keyMap) { LinkedHashMap(keyMap) }

        /** The lines logged since the last Fabric.with, oldest first. */
        @JvmStatic
        val logs: List<String>
            get() = synchronized(logList) { ArrayList(logList) }

        @JvmStatic
        fun setString(key: String, value: String) {
            if (isDisabled()) return
            synchronized(keyMap) { keyMap[key] = value }
            Log.i(TAG, "$key=$value")
        }

        @JvmStatic
        fun log(msg: String) {
            if (isDisabled()) return
            synchronized(logList) { logList.add(msg) }
            Log.i(TAG, msg)
        }

        /**
         * Called by Fabric.with: a new start keeps nothing from the one before.
         */
        internal fun clear() {
            synchronized(keyMap) { keyMap.clear() }
            synchronized(logList) { logList.clear() }
        }

        private fun isDisabled(): Boolean = Fabric.current?.kits.orEmpty().any { it is Crashlytics && it.core.isDisabled }
    }
}
