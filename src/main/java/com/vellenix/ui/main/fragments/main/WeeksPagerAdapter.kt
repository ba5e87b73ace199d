/*
 * Shows a list of week pages, each with seven day cells, and the number of weeks is set from
 * outside through setSize. When a page is bound, the holder goes to
 * MainFragmentPresenter.onBindWeekHolder, which drives it through the IWeekView methods of the
 * inner ViewHolder. Each day cell is then wired to report taps back to the presenter as a page
 * position and a day index. A cell's day index is stored in its view tag by setFirstDayIndex. The
 * selection, time and enabled lookups find a cell by that tag, so tags must be written before
 * those lookups can match. The cells run in reverse order: day7 holds the lowest index and day1
 * the highest.
 */
package com.vellenix.ui.main.fragments.main

import android.animation.Animator
import android.animation.ObjectAnimator
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.vellenix.R
import com.vellenix.ui.view.RobotoTextView

/**
 * Adapter for the views pager on main screen
 * Displays weekly calendar
 */

class WeeksPagerAdapter(val presenter: MainFragmentPresenter) : RecyclerView.Adapter<WeeksPagerAdapter.ViewHolder>() {
  /**
   * Number of week pages reported to the RecyclerView. It starts at 0, so the list stays empty
   * until setSize is called.
   */
  private var size: Int = 0

  override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
    // attachToRoot is false because the RecyclerView adds the returned view to the parent itself.
    val v: View = LayoutInflater.from(parent?.context).inflate(R.layout.fragment_week, parent, false)
    return ViewHolder(v)
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    val itemView = holder.itemView
    // The presenter binds the page before the listeners are set, and each listener reads the
    // cell's tag only when tapped, so it sees whatever tag the cell holds at that moment.
    presenter.onBindWeekHolder(holder, position)
    // Each listener captures this bind's position, and a later rebind replaces it with the new
    // position. The cast needs the tag to already be an Int set by setFirstDayIndex, because a
    // null tag makes the cast throw.
    itemView.findViewById<RobotoTextView>(R.id.day1Layout).setOnClickListener { presenter.onSelectDay(position, it.tag as Int) }
    itemView.findViewById<RobotoTextView>(R.id.day2Layout).setOnClickListener { presenter.onSelectDay(position, it.tag as Int) }
    itemView.findViewById<RobotoTextView>(R.id.day3Layout).setOnClickListener { presenter.onSelectDay(position, it.tag as Int) }
    itemView.findViewById<RobotoTextView>(R.id.day4Layout).setOnClickListener { presenter.onSelectDay(position, it.tag as Int) }
    itemView.findViewById<RobotoTextView>(R.id.day5Layout).setOnClickListener { presenter.onSelectDay(position, it.tag as Int) }
    itemView.findViewById<RobotoTextView>(R.id.day6Layout).setOnClickListener { presenter.onSelectDay(position, it.tag as Int) }
    itemView.findViewById<RobotoTextView>(R.id.day7Layout).setOnClickListener { presenter.onSelectDay(position, it.tag as Int) }
  }

  override fun getItemCount(): Int {
    return size
  }

  fun setSize(size: Int) {
    // The count is replaced wholesale, and notifyDataSetChanged makes the RecyclerView rebind
    // every visible page.
    this.size = size
    notifyDataSetChanged()
  }

  /**
   * The presenter calls this per-page view through IWeekView. Every method looks up its views with
   * findViewById on each call and keeps no cached references.
   */
  inner class ViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView), MainFragmentPresenter.IView.IWeekView {
    /**
     * Holds -1 until setFirstDayIndex runs.
     */
    private var firstDayIndex = -1
    /**
     * Long-timer flag, read only when a selection animation ends, to pick the tint for day index
     * 0. Changing it does not retint a selector that is already placed.
     */
    var mode = false

    override fun setLongTimerMode(mode: Boolean) {
      this.mode = mode
    }

    /**
     * Finds the cell whose tag equals the absolute dayIndex, checking day1 through day7, and
     * slides the selector under that cell's time text. Tags are distinct, so at most one cell
     * matches; if none matches, nothing happens. currentDay is true only for dayIndex 0.
     */
    override fun setSelectedDayByIndex(dayIndex: Int) {
      val tag1 = itemView.findViewById<RobotoTextView>(R.id.day1Layout).tag
      val tag2 = itemView.findViewById<RobotoTextView>(R.id.day2Layout).tag
      val tag3 = itemView.findViewById<RobotoTextView>(R.id.day3Layout).tag
      val tag4 = itemView.findViewById<RobotoTextView>(R.id.day4Layout).tag
      val tag5 = itemView.findViewById<RobotoTextView>(R.id.day5Layout).tag
      val tag6 = itemView.findViewById<RobotoTextView>(R.id.day6Layout).tag
      val tag7 = itemView.findViewById<RobotoTextView>(R.id.day7Layout).tag

      if (tag1 is Int && dayIndex == tag1) {
        val timeTextView = itemView.findViewById<RobotoTextView>(R.id.time1TextView)
        animateSelectorToDayView(timeTextView, dayIndex == 0)
        return
      }

      if (tag2 is Int && dayIndex == tag2) {
        val timeTextView = itemView.findViewById<RobotoTextView>(R.id.time2TextView)
        animateSelectorToDayView(timeTextView, dayIndex == 0)
        return
      }

      if (tag3 is Int && dayIndex == tag3) {
        val timeTextView = itemView.findViewById<RobotoTextView>(R.id.time3TextView)
        animateSelectorToDayView(timeTextView, dayIndex == 0)
        return
      }

      if (tag4 is Int && dayIndex == tag4) {
        val timeTextView = itemView.findViewById<RobotoTextView>(R.id.time4TextView)
        animateSelectorToDayView(timeTextView, dayIndex == 0)
        return
      }

      if (tag5 is Int && dayIndex == tag5) {
        val timeTextView = itemView.findViewById<RobotoTextView>(R.id.time5TextView)
        animateSelectorToDayView(timeTextView, dayIndex == 0)
        return
      }

      if (tag6 is Int && dayIndex == tag6) {
        val timeTextView = itemView.findViewById<RobotoTextView>(R.id.time6TextView)
        animateSelectorToDayView(timeTextView, dayIndex == 0)
        return
      }

      if (tag7 is Int && dayIndex == tag7) {
        val timeTextView = itemView.findViewById<RobotoTextView>(R.id.time7TextView)
        animateSelectorToDayView(timeTextView, dayIndex == 0)
      }
    }

    /**
     * Tags run backwards across the cells. With firstDayIndex 14, day7Layout gets 14 and
     * day1Layout gets 20. The click listeners and the tag lookups in this holder compare against
     * these values.
     */
    override fun setFirstDayIndex(firstDayIndex: Int) {
      this.firstDayIndex = firstDayIndex
      itemView.findViewById<RobotoTextView>(R.id.day7Layout).tag = firstDayIndex
      itemView.findViewById<RobotoTextView>(R.id.day6Layout).tag = firstDayIndex + 1
      itemView.findViewById<RobotoTextView>(R.id.day5Layout).tag = firstDayIndex + 2
      itemView.findViewById<RobotoTextView>(R.id.day4Layout).tag = firstDayIndex + 3
      itemView.findViewById<RobotoTextView>(R.id.day3Layout).tag = firstDayIndex + 4
      itemView.findViewById<RobotoTextView>(R.id.day2Layout).tag = firstDayIndex + 5
      itemView.findViewById<RobotoTextView>(R.id.day1Layout).tag = firstDayIndex + 6
    }

    /**
     * Unlike the tag lookups, dayIndex here is relative to the week (0 to 6) and follows the same
     * reversed order. So 0 labels day7, 6 labels day1, and any other value is ignored.
     */
    override fun setWeekDay(dayIndex: Int, day: String) {
      when (dayIndex) {
        0 -> itemView.findViewById<RobotoTextView>(R.id.day7TextView).setText(day)
        1 -> itemView.findViewById<RobotoTextView>(R.id.day6TextView).setText(day)
        2 -> itemView.findViewById<RobotoTextView>(R.id.day5TextView).setText(day)
        3 -> itemView.findViewById<RobotoTextView>(R.id.day4TextView).setText(day)
        4 -> itemView.findViewById<RobotoTextView>(R.id.day3TextView).setText(day)
        5 -> itemView.findViewById<RobotoTextView>(R.id.day2TextView).setText(day)
        6 -> itemView.findViewById<RobotoTextView>(R.id.day1TextView).setText(day)
      }
    }

    /**
     * Uses the same tag lookup as setSelectedDayByIndex, so dayIndex is absolute. With
     * firstDayIndex 14, dayIndex 16 matches day5Layout and writes time5TextView.
     */
    override fun setWeekDayTime(dayIndex: Int, time: String) {
      val tag1 = itemView.findViewById<RobotoTextView>(R.id.day1Layout).tag
      var tag2 = itemView.findViewById<RobotoTextView>(R.id.day2Layout).tag
      var tag3 = itemView.findViewById<RobotoTextView>(R.id.day3Layout).tag
      val tag4 = itemView.findViewById<RobotoTextView>(R.id.day4Layout).tag
      val tag5 = itemView.findViewById<RobotoTextView>(R.id.day5Layout).tag
      val tag6 = itemView.findViewById<RobotoTextView>(R.id.day6Layout).tag
      val tag7 = itemView.findViewById<RobotoTextView>(R.id.day7Layout).tag

      if (tag1 is Int && dayIndex == tag1) {
        itemView.findViewById<RobotoTextView>(R.id.time1TextView).setText(time)
        return
      }

      if (tag2 is Int && dayIndex == tag2) {
        itemView.findViewById<RobotoTextView>(R.id.time2TextView).setText(time)
        return
      }

      if (tag3 is Int && dayIndex == tag3) {
        itemView.findViewById<RobotoTextView>(R.id.time3TextView).setText(time)
        return
      }

      if (tag4 is Int && dayIndex == tag4) {
        itemView.findViewById<RobotoTextView>(R.id.time4TextView).setText(time)
        return
      }

      if (tag5 is Int && dayIndex == tag5) {
        itemView.findViewById<RobotoTextView>(R.id.time5TextView).setText(time)
        return
      }

      if (tag6 is Int && dayIndex == tag6) {
        itemView.findViewById<RobotoTextView>(R.id.time6TextView).setText(time)
        return
      }

      if (tag7 is Int && dayIndex == tag7) {
        itemView.findViewById<RobotoTextView>(R.id.time7TextView).setText(time)
      }
    }

    /**
     * Changes the layout, day text and time text of the matching cell together.
     * setUnselectedTextColor later reads the isEnabled flag set here, so a disabled day keeps its
     * lighter gray after the selection moves away.
     */
    override fun setDayEnabled(dayIndex: Int, enabled: Boolean) {
      val tag1 = itemView.findViewById<RobotoTextView>(R.id.day1Layout).tag
      var tag2 = itemView.findViewById<RobotoTextView>(R.id.day2Layout).tag
      var tag3 = itemView.findViewById<RobotoTextView>(R.id.day3Layout).tag
      val tag4 = itemView.findViewById<RobotoTextView>(R.id.day4Layout).tag
      val tag5 = itemView.findViewById<RobotoTextView>(R.id.day5Layout).tag
      val tag6 = itemView.findViewById<RobotoTextView>(R.id.day6Layout).tag
      val tag7 = itemView.findViewById<RobotoTextView>(R.id.day7Layout).tag

      if (tag1 is Int && dayIndex == tag1) {
        val dayLayout = itemView.findViewById<RobotoTextView>(R.id.day1Layout)
        setEnabled(dayLayout, enabled)

        val dayTextView = itemView.findViewById<RobotoTextView>(R.id.day1TextView)
        setEnabled(dayTextView, enabled)

        val timeTextView = itemView.findViewById<RobotoTextView>(R.id.time1TextView)
        setEnabled(timeTextView, enabled)
        return
      }
      if (tag2 is Int && dayIndex == tag2) {
        val dayLayout = itemView.findViewById<RobotoTextView>(R.id.day2Layout)
        setEnabled(dayLayout, enabled)

        val dayTextView = itemView.findViewById<RobotoTextView>(R.id.day2TextView)
        setEnabled(dayTextView, enabled)

        val timeTextView = itemView.findViewById<RobotoTextView>(R.id.time2TextView)
        setEnabled(timeTextView, enabled)

        return
      }
      if (tag3 is Int && dayIndex == tag3) {
        val dayLayout = itemView.findViewById<RobotoTextView>(R.id.day3Layout)
        setEnabled(dayLayout, enabled)

        val dayTextView = itemView.findViewById<RobotoTextView>(R.id.day3TextView)
        setEnabled(dayTextView, enabled)

        val timeTextView = itemView.findViewById<RobotoTextView>(R.id.time3TextView)
        setEnabled(timeTextView, enabled)

        return
      }
      if (tag4 is Int && dayIndex == tag4) {
        val dayLayout = itemView.findViewById<RobotoTextView>(R.id.day4Layout)
        setEnabled(dayLayout, enabled)

        val dayTextView = itemView.findViewById<RobotoTextView>(R.id.day4TextView)
        setEnabled(dayTextView, enabled)

        val timeTextView = itemView.findViewById<RobotoTextView>(R.id.time4TextView)
        setEnabled(timeTextView, enabled)
        return
      }

      if (tag5 is Int && dayIndex == tag5) {
        val dayLayout = itemView.findViewById<RobotoTextView>(R.id.day5Layout)
        setEnabled(dayLayout, enabled)

        val dayTextView = itemView.findViewById<RobotoTextView>(R.id.day5TextView)
        setEnabled(dayTextView, enabled)

        val timeTextView = itemView.findViewById<RobotoTextView>(R.id.time5TextView)
        setEnabled(timeTextView, enabled)
        return
      }

      if (tag6 is Int && dayIndex == tag6) {
        val dayLayout = itemView.findViewById<RobotoTextView>(R.id.day6Layout)
        setEnabled(dayLayout, enabled)

        val dayTextView = itemView.findViewById<RobotoTextView>(R.id.day6TextView)
        setEnabled(dayTextView, enabled)

        val timeTextView = itemView.findViewById<RobotoTextView>(R.id.time6TextView)
        setEnabled(timeTextView, enabled)

        return
      }

      if (tag7 is Int && dayIndex == tag7) {
        val dayLayout = itemView.findViewById<RobotoTextView>(R.id.day7Layout)
        setEnabled(dayLayout, enabled)

        val dayTextView = itemView.findViewById<RobotoTextView>(R.id.day7TextView)
        setEnabled(dayTextView, enabled)

        val timeTextView = itemView.findViewById<RobotoTextView>(R.id.time7TextView)
        setEnabled(timeTextView, enabled)
      }
    }

    /**
     * Hides the selector and resets every time text color. The selector's translation and tint are
     * left as they are, so the next selection starts its slide from the old spot.
     */
    override fun clear() {
      deselectTextColorsAllDays()
      itemView.findViewById<ImageView>(R.id.daySelector).visibility = View.INVISIBLE
    }

    private fun animateSelectorToDayView(dayView: View, currentDay: Boolean) {
      // Horizontal center of the target in its parent's coordinates. width / 2 is integer division
      // before it is added to the float x. For example, x 100 and width 60 give 130.
      val itemCenterX = dayView.x + dayView.width / 2

      // Animates translationX from the selector's current x to the value that centers it under the
      // target. With a center of 130 and a selector 40 wide, the end value is 110.
      val selectorTranslate: ObjectAnimator = ObjectAnimator.ofFloat(
          itemView.findViewById<ImageView>(R.id.daySelector),
          "translationX",
          itemView.findViewById<ImageView>(R.id.daySelector).x,
          itemCenterX - itemView.findViewById<ImageView>(R.id.daySelector).width / 2
      )
      selectorTranslate.duration = 250L

      selectorTranslate.addListener(object : Animator.AnimatorListener {
        override fun onAnimationRepeat(a: Animator?) {

        }

        // When the slide ends, setSelectedTextColor turns the target text white and makes the
        // selector visible. The selector is then tinted red in long-timer mode or blue otherwise
        // for day index 0, and black for any other day. The cast holds because callers pass time
        // text views.
        override fun onAnimationEnd(a: Animator?) {
          setSelectedTextColor(dayView as TextView)
          if (currentDay) {
            if (mode) {
              itemView.findViewById<ImageView>(R.id.daySelector).setColorFilter(ContextCompat.getColor(itemView.context, android.R.color.holo_red_light))
            } else {
              itemView.findViewById<ImageView>(R.id.daySelector).setColorFilter(ContextCompat.getColor(itemView.context, R.color.blue))
            }
          } else {
            itemView.findViewById<ImageView>(R.id.daySelector).setColorFilter(ContextCompat.getColor(itemView.context, R.color.black))
          }
        }

        // A cancelled slide leaves no text highlighted, because only onAnimationEnd applies the
        // white color.
        override fun onAnimationCancel(a: Animator?) {
          deselectTextColorsAllDays()
        }

        // Clearing at the start removes the previous highlight while the selector is still moving.
        override fun onAnimationStart(a: Animator?) {
          deselectTextColorsAllDays()
        }
      })

      selectorTranslate.start()
    }

    /**
     * Resets only the seven time text views; day labels and layouts keep their colors.
     */
    internal fun deselectTextColorsAllDays() {
      setUnselectedTextColor(itemView.findViewById(R.id.time1TextView))
      setUnselectedTextColor(itemView.findViewById(R.id.time2TextView))
      setUnselectedTextColor(itemView.findViewById(R.id.time3TextView))
      setUnselectedTextColor(itemView.findViewById(R.id.time4TextView))
      setUnselectedTextColor(itemView.findViewById(R.id.time5TextView))
      setUnselectedTextColor(itemView.findViewById(R.id.time6TextView))
      setUnselectedTextColor(itemView.findViewById(R.id.time7TextView))
    }

    /**
     * Enabled views get gray_600 and disabled ones gray_400, for both text and hint. The same pair
     * is used by setUnselectedTextColor.
     */
    private fun setEnabled(view: TextView, enabled: Boolean) {
      val enabledTextColor = ContextCompat.getColor(itemView.context, R.color.gray_600)
      val disabledTextColor = ContextCompat.getColor(itemView.context, R.color.gray_400)
      view.isEnabled = enabled
      view.setTextColor(if (enabled) enabledTextColor else disabledTextColor)
      view.setHintTextColor(if (enabled) enabledTextColor else disabledTextColor)
    }


    /**
     * Clears all highlights first, so only one time text is white at a time. It also shows the
     * selector again, which clear hides.
     */
    internal fun setSelectedTextColor(view: TextView) {
      deselectTextColorsAllDays()
      itemView.findViewById<ImageView>(R.id.daySelector).visibility = View.VISIBLE
      view.setTextColor(ContextCompat.getColor(itemView.context, R.color.white))
      view.setHintTextColor(ContextCompat.getColor(itemView.context, R.color.white))
    }

    /**
     * Chooses the gray from the view's own enabled state, matching setEnabled, so unselecting
     * never gives a disabled day the enabled color.
     */
    private fun setUnselectedTextColor(view: TextView) {
      val enabledTextColor = ContextCompat.getColor(itemView.context, R.color.gray_600)
      val disabledTextColor = ContextCompat.getColor(itemView.context, R.color.gray_400)

      if (view.isEnabled) {
        view.setTextColor(enabledTextColor)
        view.setHintTextColor(enabledTextColor)
      } else {
        view.setTextColor(disabledTextColor)
        view.setHintTextColor(disabledTextColor)
      }
    }
  }
}
