/*
 * Hosts the fix-timer screen. It reads the TimeEntry and user profile id from the launching intent
 * and, on a fresh start, shows a FixTimerFragment built from them as the root.
 */
package com.vellenix.ui.fixTimer

import android.os.Bundle
import android.widget.FrameLayout

import com.vellenix.R
import com.vellenix.core.TimeEntry
import com.vellenix.ui.base.ControllerActivity

class FixTimerActivity : ControllerActivity(), IFixTimerRouter {
    companion object {
        /**
         * Intent extra keys that the caller sets before starting this activity.
         */
        val TIME_ENTRY = "time_entry"
        val USER_PROFILE_ID = "user_profile_id"
    }

    override val contentView: Int
        get() = R.layout.activity_controller

    override val fragmentContainerId: Int
        get() = findViewById<FrameLayout>(R.id.fragmentContainer).id

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is read before the recreation check, so the extra must be present on every
        // creation; a missing TIME_ENTRY makes the cast throw.
        val timeEntry = intent.getSerializableExtra(TIME_ENTRY) as TimeEntry
        // After a recreation the system has already restored the fragment.
        if (savedInstanceState != null) return
        setRootFragment(
                FixTimerFragment.newInstance(
                        timeEntry,
                        intent.extras.getInt(USER_PROFILE_ID)
                )
        )
    }

}
