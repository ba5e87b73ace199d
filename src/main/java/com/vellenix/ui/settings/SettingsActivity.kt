/*
 * Hosts the settings screen by placing a SettingsFragment as root in the shared controller layout;
 * that fragment casts its host to this class.
 */
package com.vellenix.ui.settings

import android.os.Bundle
import android.widget.FrameLayout

import com.vellenix.R
import com.vellenix.ui.base.ControllerActivity

class SettingsActivity : ControllerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setRootFragment(SettingsFragment())
    }

    override val contentView: Int
        get() = R.layout.activity_controller

    override val fragmentContainerId: Int
        get() = findViewById<FrameLayout>(R.id.fragmentContainer).id
}
