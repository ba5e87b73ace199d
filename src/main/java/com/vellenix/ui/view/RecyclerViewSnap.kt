/*
 * Shows items horizontally, snaps to one item at a time, and reports page changes to listeners,
 * whether a user swipe or a scroll call causes them. A custom reversed LinearLayoutManager never
 * scrolls vertically, and it stops horizontal scrolling while the view is locked. A
 * PagerSnapHelper aligns the items. An inner scroll listener follows the drag, settle and idle
 * states of a swipe: it guesses the old and new page and corrects the guess when scrolling stops.
 * The scroll-to methods store a from and to pair in shared fields, and the listener reads that
 * pair to report a smooth scroll once it goes idle.
 */
package com.vellenix.ui.view

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet

class RecyclerViewSnap @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RecyclerView(context, attrs, defStyleAttr) {

    private lateinit var linearLayoutManager: LinearLayoutManager
    private var onBeforePageChangeListener: OnBeforePageChangeListener? = null
    private var onPageChangeListener: OnPageChangeListener? = null
    private var onSwipeListener: OnSwipeListener? = null
    /**
     * Target of a pending scroll call, or NO_POSITION. While it is set, the scroll listener skips
     * swipe guessing and reports the stored pair when the scroll goes idle.
     */
    private var scrolledToPosition = NO_POSITION
    private var scrolledFromPosition = NO_POSITION
    /**
     * Read by canScrollHorizontally below. When it is true, the layout manager reports that it
     * cannot scroll horizontally.
     */
    private var lockScroll: Boolean = false

    init {
        init()
    }

    private fun init() {
        linearLayoutManager = object : LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true) {
            override fun canScrollHorizontally(): Boolean {
                return !lockScroll
            }

            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        layoutManager = linearLayoutManager
        PagerSnapHelper().attachToRecyclerView(this)
        // Follows the drag/settle/idle sequence of a swipe to report page changes
        addOnScrollListener(object : OnScrollListener() {
            private var oldPosition: Int = NO_POSITION
            private var newPosition: Int = NO_POSITION
            // Sum of dx since the last clear. Its sign decides whether the first or the last
            // visible item stands for the page.
            private var totalDx = 0
            private var dragging = false
            private var idle = false
            private var settling = false

            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                totalDx += dx
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                when (newState) {
                    SCROLL_STATE_IDLE -> {
                        idle = true
                        if (scrolledToPosition == NO_POSITION) {
                            if (settling) {
                                // The page guessed during the settle can differ from where the
                                // snap ended. When the fully visible item is not newPosition, a
                                // correction from newPosition to it is reported.
                                val currentPosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition()
                                if (currentPosition != newPosition) {
                                    onPageChangeListener?.onPageChanged(newPosition, currentPosition)
                                }
                            }
                        } else {
                            // A pending smoothScrollToPosition has finished, so its stored pair is
                            // reported here and clear then resets it.
                            onPageChangeListener?.onPageChanged(scrolledFromPosition, scrolledToPosition)
                        }
                        clear()
                    }
                    SCROLL_STATE_DRAGGING -> {
                        onSwipeListener?.onSwipe()
                        // A drag that interrupts a settle keeps the running state. Any other drag
                        // starts from a cleared state.
                        if (!settling) {
                            clear()
                        }
                        dragging = true
                        // Right after clear, totalDx is 0, so this takes the last visible item.
                        // For example, if only page 3 is visible, oldPosition becomes 3.
                        oldPosition = if (totalDx > 0) linearLayoutManager.findFirstVisibleItemPosition() else linearLayoutManager.findLastVisibleItemPosition()
                    }
                    SCROLL_STATE_SETTLING -> {
                        settling = true
                        if (scrolledToPosition == NO_POSITION) {
                            // Only a settle that follows a drag, with no idle in between, counts
                            // as a swipe. Any other settle resets the state, which also sets
                            // settling back to false.
                            if (dragging && !idle) {
                                newPosition = if (totalDx > 0) linearLayoutManager.findFirstVisibleItemPosition() else linearLayoutManager.findLastVisibleItemPosition()
                                onPageChangeListener?.onPageChanged(oldPosition, newPosition)
                            } else {
                                clear()
                            }
                        }
                    }
                }
            }

            private fun clear() {
                oldPosition = NO_POSITION
                newPosition = NO_POSITION
                scrolledToPosition = NO_POSITION
                scrolledFromPosition = NO_POSITION
                dragging = false
                idle = false
                settling = false
                totalDx = 0
            }
        })
    }

    fun setOnPageChangeListener(onPageChangeListener: OnPageChangeListener?) {
        this.onPageChangeListener = onPageChangeListener
    }

    fun setOnBeforePageChangeListener(onBeforePageChangeListener: OnBeforePageChangeListener?) {
        this.onBeforePageChangeListener = onBeforePageChangeListener
    }

    fun setOnSwipeListener(onSwipeListener: OnSwipeListener) {
        this.onSwipeListener = onSwipeListener
    }

    fun setScrollLocked(lock: Boolean) {
        this.lockScroll = lock
    }

    /**
     * Only the before-change callback fires here. The change itself is reported by the scroll
     * listener when the scroll reaches idle.
     */
    override fun smoothScrollToPosition(position: Int) {
        if (checkScrollPosition(position)) {
            onBeforePageChangeListener?.onBeforePageChanged(scrolledFromPosition)
            super.smoothScrollToPosition(position)
        }
    }

    override fun scrollToPosition(position: Int) {
        if (checkScrollPosition(position)) {
            onBeforePageChangeListener?.onBeforePageChanged(scrolledFromPosition)
            // A jump does not go through the listener's smooth-scroll reporting, so the change is
            // reported here and the pair is reset right after.
            onPageChangeListener?.onPageChanged(scrolledFromPosition, scrolledToPosition)
            super.scrollToPosition(position)
            scrolledFromPosition = NO_POSITION
            scrolledToPosition = NO_POSITION
        }
    }

    /**
     * Records the first fully visible item as the origin and position as the target. When they
     * match, it clears the target and returns false, so scrolling to the current page notifies no
     * listener. If no item is fully visible, the origin is NO_POSITION.
     */
    private fun checkScrollPosition(position: Int): Boolean {
        scrolledFromPosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition()
        scrolledToPosition = position
        if (scrolledToPosition == scrolledFromPosition) {
            scrolledToPosition = NO_POSITION
            return false
        } else {
            return true
        }
    }

    /**
     * Receives only the origin position, before a scroll call moves the view.
     */
    interface OnBeforePageChangeListener {
        fun onBeforePageChanged(oldPosition: Int)
    }

    interface OnPageChangeListener {
        fun onPageChanged(oldPosition: Int, newPosition: Int)
    }

    interface OnSwipeListener {
        fun onSwipe()
    }
}
