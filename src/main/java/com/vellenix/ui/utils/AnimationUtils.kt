package com.vellenix.ui.utils

import android.view.View
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator

import com.github.florent37.viewanimator.ViewAnimator

/**
 * Animates a view's width and height in dp between a start size and an end size, reversing
 * direction on each call.
 */
class AnimationUtils(val view: View,
                     val startHeight: Float,
                     val startWidth: Float,
                     val endHeight: Float,
                     val endWidth: Float,
                     val duration: Long,
                     val collapseInterpolator: Interpolator = LinearInterpolator(),
                     val expandInterpolator: Interpolator = LinearInterpolator()) {

    /**
     * The returned lambda reads this field, so every lambda from animator shares one toggle
     * state.
     */
    private var isCollapsed: Boolean = false

    // Toggles the view between its start (expanded) and end (collapsed) size on each call
    val animator: (Boolean) -> Unit get() {
        // The Boolean argument is ignored; only isCollapsed picks the direction.
        return {
            if (isCollapsed) {
                ViewAnimator.animate(view).waitForHeight().dp().height(endHeight, startHeight).dp().width(endWidth, startWidth).interpolator(expandInterpolator).duration(duration).start()
                // The flag flips when the animation starts, so a call made mid-animation begins
                // from the stored size, not the current one.
                isCollapsed = false
            } else {
                ViewAnimator.animate(view).waitForHeight().dp().height(startHeight, endHeight).dp().width(startWidth, endWidth).interpolator(collapseInterpolator).duration(duration).start()
                isCollapsed = true
            }
        }
    }
}
