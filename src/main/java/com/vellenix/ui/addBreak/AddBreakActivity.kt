/*
 * Hosts the add-break screen, reading a serialized TimeEntry and a user profile id from the
 * launching intent and installing an AddBreakFragment built from them as the root of the
 * activity_controller container.
 */
package com.vellenix.ui.addBreak

import android.os.Bundle

import com.vellenix.R
import com.vellenix.core.TimeEntry
import com.vellenix.ui.base.ControllerActivity
import kotlinx.android.synthetic.main.activity_controller.*

class AddBreakActivity : ControllerActivity(), IAddBreakRouter {

    companion object {
        const val TIME_ENTRY = "time_entry"
        const val USER_PROFILE_ID = "user_profile_id"
    }

    override val contentView: Int get() {
        return R.layout.activity_controller
    }

    override val fragmentContainerId: Int get() {
        return fragmentContainer.id
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val timeEntry = intent.getSerializableExtra(TIME_ENTRY) as TimeEntry
        // Both extras are required: a missing TIME_ENTRY fails the cast and missing extras fail
        // the !! check, while an absent profile id alone reads as 0.
        setRootFragment(AddBreakFragment.newInstance(timeEntry, intent.extras!!.getInt(USER_PROFILE_ID)))
    }
}
