package com.vellenix.utils

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.RotateAnimation

/**
 * Small view animations for arrows and expandable lists.
 */
object AnimationHelper {
    private const val DURATION: Long = 200

    /**
     * Turns the view to 180 degrees when rotated, else back to 0. The angles are absolute, so a
     * repeated call ends in the same place.
     */
    fun rotate(view: View, rotated: Boolean) {
        rotate(view, rotated, null)
    }

    /**
     * As rotate(view, rotated); the listener hears when the turn ends.
     */
    fun rotate(view: View, rotated: Boolean, listener: Animation.AnimationListener?) {
        val animation = if (rotated) {
            RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        } else {
            RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        }
        animation.duration = DURATION
        animation.fillAfter = true
        animation.setAnimationListener(listener)
        view.startAnimation(animation)
    }

    /**
     * Shows the view, fading it in.
     */
    fun expand(view: View) {
        view.visibility = View.VISIBLE
        val animation = AlphaAnimation(0f, 1f)
        animation.duration = DURATION
        view.startAnimation(animation)
    }

    /**
     * Hides the view and frees its space; does nothing more on a view already hidden.
     */
    fun collapse(view: View) {
        view.visibility = View.GONE
    }
}
