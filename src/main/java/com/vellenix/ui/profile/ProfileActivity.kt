/*
 * Hosts the profile screen by placing a ProfileFragment as root in the shared controller layout;
 * its inherited finish satisfies IProfileRouter.
 */
package com.vellenix.ui.profile

import android.os.Bundle
import android.widget.FrameLayout

import com.vellenix.R
import com.vellenix.ui.base.ControllerActivity

class ProfileActivity : ControllerActivity(), IProfileRouter {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setRootFragment(ProfileFragment())
    }

    override val contentView: Int
        get() = R.layout.activity_controller

    /**
     * Returns R.id.fragmentContainer through a view lookup that throws unless the layout has
     * already been inflated.
     */
    override val fragmentContainerId: Int
        get() = findViewById<FrameLayout>(R.id.fragmentContainer).id
}
