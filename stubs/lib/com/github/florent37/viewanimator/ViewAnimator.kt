// Stand-in for the ViewAnimator library (not served here): animates a view's layout width and
// height with a ValueAnimator, written from the calls in AnimationUtils.
package com.github.florent37.viewanimator

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Interpolator

/**
 * Builder for one animation of [view]'s layout height and width. Each call returns the builder;
 * start() runs the animation.
 */
class ViewAnimator private constructor(private val view: View) {
    private var waitForHeight = false
    private var nextInDp = false
    private var heights: FloatArray? = null
    private var widths: FloatArray? = null
    private var interpolator: Interpolator? = null
    private var duration = 300L

    /**
     * Delays the start until the view has been measured, when its height is still 0.
     */
    fun waitForHeight(): ViewAnimator {
        waitForHeight = true
        return this
    }

    /**
     * The values of the next height() or width() call are in dp.
     */
    fun dp(): ViewAnimator {
        nextInDp = true
        return this
    }

    fun height(vararg values: Float): ViewAnimator {
        heights = toPx(values)
        return this
    }

    fun width(vararg values: Float): ViewAnimator {
        widths = toPx(values)
        return this
    }

    fun interpolator(interpolator: Interpolator): ViewAnimator {
        this.interpolator = interpolator
        return this
    }

    fun duration(duration: Long): ViewAnimator {
        this.duration = duration
        return this
    }

    fun start(): ViewAnimator {
        if (waitForHeight && view.height == 0) {
            view.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    view.viewTreeObserver.removeOnPreDrawListener(this)
                    run()
                    return true
                }
            })
        } else {
            run()
        }
        return this
    }

    private fun toPx(values: FloatArray): FloatArray {
        val scale = if (nextInDp) view.resources.displayMetrics.density else 1f
        nextInDp = false
        return FloatArray(values.size) { values[it] * scale }
    }

    private fun run() {
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = duration
        interpolator?.let { animator.interpolator = it }
        animator.addUpdateListener {
            val params = view.layoutParams ?: return@addUpdateListener
            val fraction = it.animatedValue as Float
            heights?.let { values -> params.height = valueAt(values, fraction) }
            widths?.let { values -> params.width = valueAt(values, fraction) }
            view.layoutParams = params
        }
        animator.start()
    }

    /**
     * The value at [fraction] along the path through [values], each step taking an equal share.
     */
    private fun valueAt(values: FloatArray, fraction: Float): Int {
        if (values.size == 1) {
            return values[0].toInt()
        }
        val position = fraction * (values.size - 1)
        val index = position.toInt().coerceIn(0, values.size - 2)
        val local = position - index
        return (values[index] + (values[index + 1] - values[index]) * local).toInt()
    }

    companion object {

        @JvmStatic
        fun animate(view: View): ViewAnimator {
            return ViewAnimator(view)
        }
    }
}
