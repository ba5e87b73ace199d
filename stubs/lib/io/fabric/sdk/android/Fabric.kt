// Stand-in for the Fabric kit loader (not served here): starts the in-memory crash log and event
// log stand-ins (com.crashlytics.android) with the kits it is given.
package io.fabric.sdk.android

import android.content.Context
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers

/**
 * One start of the kits. Each start clears what the crash log and event log kept before.
 */
class Fabric private constructor(val kits: List<Any>) {

    companion object {
        /** The last start; null before the first. */
        @Volatile
        @JvmStatic
        var current: Fabric? = null
            private set

        @JvmStatic
        fun with(context: Context, vararg kits: Any): Fabric {
            Crashlytics.clear()
            Answers.getInstance().clear()
            return Fabric(kits.toList()).also { current = it }
        }
    }
}
