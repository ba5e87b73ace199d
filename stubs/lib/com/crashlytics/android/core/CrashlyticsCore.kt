// Stand-in for the Crashlytics crash-reporting kit (not served here): the core settings of the
// in-memory crash log in com.crashlytics.android.Crashlytics.
package com.crashlytics.android.core

/**
 * Settings of the crash log; a disabled core records nothing.
 */
class CrashlyticsCore private constructor(val isDisabled: Boolean) {

    class Builder {
        private var disabled = false

        fun disabled(disabled: Boolean): Builder {
            this.disabled = disabled
            return this
        }

        fun build(): CrashlyticsCore {
            return CrashlyticsCore(disabled)
        }
    }
}
