/*
 * Acts as the passive view for MainFragmentPresenter. It inflates the main screen and wires its
 * buttons, menu items, calendar overlay and two snapping pagers (weeks and days) to presenter
 * calls, and it implements IView so the presenter can push titles, scroll positions, visibility
 * and enabled states back. The presenter is owned by the host MainActivity and fetched in
 * onAttach. onViewCreated builds listeners and adapters before presenter.attachView, and
 * onDestroyView detaches before the view goes away, because every IView method reaches views
 * through requireView(). The visibility of calendarLayout and multiSelectionMode doubles as the
 * fragment's record of whether the calendar or multi-selection is open.
 */
package com.vellenix.ui.main.fragments.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.ContentLoadingProgressBar
import android.support.v7.widget.CardView
import android.support.v7.widget.Toolbar
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener
import com.vellenix.R
import com.vellenix.ui.base.BaseFragment
import com.vellenix.ui.main.MainActivity
import com.vellenix.ui.view.RecyclerViewSnap
import com.vellenix.ui.view.RobotoTextView
import com.vellenix.utils.AnimationHelper
import com.vellenix.utils.DateUtils

import java.util.Date
import java.util.GregorianCalendar

class MainFragment : BaseFragment(), MainFragmentPresenter.IView {
    companion object {
        /**
         * The id is stored as a Serializable but read back in onViewCreated with getInt, which
         * works because an Int boxes to Integer. For example, newInstance(7) yields userProfileId
         * 7, so the toolbar shows navigation and back pops this fragment.
         */
        fun newInstance(userProfileId: Int): MainFragment {
            val args = Bundle()
            args.putSerializable(USER_PROFILE_ID, userProfileId)
            val fragment = MainFragment()
            fragment.arguments = args
            return fragment
        }
        /**
         * Bundle key shared by newInstance and onViewCreated; both must use this same constant for
         * the id to round-trip.
         */
        private val USER_PROFILE_ID: String = "user_profile_id"
    }

    /**
     * -1 means no user profile id was passed in the arguments. It shows the toolbar navigation when
     * different from -1 and decides in handleBackPress whether back pops this fragment.
     */
    var userProfileId : Int = -1

    /**
     * Set only in onAttach by a hard cast, so a host that is not MainActivity throws
     * ClassCastException there; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var activity : MainActivity
    /**
     * Taken from the activity rather than created here, so the same presenter can outlive this
     * view; that is why it is attached and detached around the view's lifetime.
     */
    private lateinit var presenter : MainFragmentPresenter

    /**
     * Null until onPrepareOptionsMenu runs; setSortType, setBreakEnabled and the multi-selection
     * toggles use ?. so calls made before the menu exists do nothing.
     */
    private var settingsMenuItem : MenuItem? = null
    private var sortMenuItem : MenuItem? = null
    private var addBreakMenuItem : MenuItem? = null

    //Adapters
    private lateinit var weeksPagerAdapter : WeeksPagerAdapter
    /**
     * Both adapters are created in createAdapters during initViews; any IView call that touches
     * them before that (setDaysSize, updateWeeks, enablePullToRefresh) throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var daysPagerAdapter : DaysPagerAdapter

    override fun onAttach(context : Context?) {
        super.onAttach(context)
        activity = context as MainActivity
        presenter = activity.mainFragmentPresenter
    }

    override fun onCreateView(inflater : LayoutInflater?, container : ViewGroup?,
                              savedInstanceState : Bundle?) : View? {
        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are never
        // called, so the menu item references stay null.
        setHasOptionsMenu(true)
        // Returns null when no inflater is given, in which case onViewCreated's requireView()
        // calls would throw.
        return inflater?.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view : View?, savedInstanceState : Bundle?) {
        arguments?.let {
            // A missing key also gives -1; with no arguments Bundle at all the field keeps its
            // current value.
            userProfileId = it.getInt(USER_PROFILE_ID, -1)
        }

        // The second argument is true only when a profile id was supplied, matching the back-stack
        // behaviour in handleBackPress.
        activity.setToolbar(requireView().findViewById<Toolbar>(R.id.toolbar), userProfileId != -1)
        // Clears the activity title because the screen shows its own title in titleTextView, set
        // through the IView setTitle overloads.
        activity.setTitle("")

        // Must run before attachView so adapters and listeners exist when the presenter starts
        // pushing state into the view.
        initViews()
        presenter.attachView(this, userProfileId)
    }

    override fun onResume() {
        super.onResume()
        // Forwarded after super so the fragment is fully resumed before the presenter reacts.
        presenter.onResume()
    }

    override fun onDestroyView() {
        // Detach comes before super so the presenter stops calling IView methods, all of which
        // would throw from requireView() once the view is destroyed.
        presenter.detachView()
        super.onDestroyView()
    }

    //Menu
    override fun onCreateOptionsMenu(menu : Menu?, inflater : MenuInflater) {
        // Inflates into the menu passed in; the items are looked up later in onPrepareOptionsMenu
        // rather than kept here.
        inflater.inflate(R.menu.fragment_main, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu : Menu) {
        super.onPrepareOptionsMenu(menu)
        // Lookups are repeated on every prepare, so the stored references follow whatever menu
        // instance is current.
        settingsMenuItem = menu.findItem(R.id.navSettings)
        sortMenuItem = menu.findItem(R.id.navSortDescending)
        addBreakMenuItem = menu.findItem(R.id.navAddBreak)

        // Called after the references are stored so that any setSortType or setBreakEnabled it
        // triggers finds them non-null.
        presenter.onPrepareOptionsMenu()
    }

    override fun onOptionsItemSelected(item : MenuItem?) : Boolean {
        // Both handled items notify the presenter first and then close the calendar if it is open,
        // returning true to consume the event; every other id, including navSettings, goes to the
        // superclass.
        return when (item?.itemId) {
            R.id.navAddBreak -> {
                presenter.onAddBreak()
                hideCalendar()
                true
            }
            R.id.navSortDescending -> {
                presenter.onSort()
                hideCalendar()
                true
            } else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    //Activity intents
    override fun onActivityResult(requestCode : Int, resultCode : Int, data : Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a cancelled result is filtered by request code. A cancelled bulk edit reopens
        // multi-selection; a cancelled edit, fix-timer, add-break or profile screen sets the
        // refresh flag to false; a cancelled start-timer still sets it true. A cancelled result
        // with any other code changes nothing, and any non-cancelled result, e.g. RESULT_OK for
        // EDIT_REQUEST_CODE, sets it true.
        if (resultCode == Activity.RESULT_CANCELED) {
            if (requestCode == MainActivity.BULK_EDIT_REQUEST_CODE) {
                presenter.showMultiSelection(true)
            } else if (requestCode == MainActivity.EDIT_REQUEST_CODE ||
                       requestCode == MainActivity.FIX_TIMER_REQUEST_CODE ||
                       requestCode == MainActivity.ADD_BREAK_REQUEST_CODE ||
                       requestCode == MainActivity.PROFILE_REQUEST_CODE) {
                presenter.setUpdateTimeEntries(false)
            } else if (requestCode == MainActivity.START_TIMER_REQUEST_CODE) {
                presenter.setUpdateTimeEntries(true)
            }
        } else {
            presenter.setUpdateTimeEntries(true)
        }
    }

    //Init views
    private fun initViews() {
        // The root must be focusable and focused for the key listener below to receive the BACK
        // key at all.
        view?.isFocusableInTouchMode = true
        view?.requestFocus()
        view?.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // BACK with the calendar open only hides the overlay and consumes the key; this
                // path skips the arrow rotation and the onCalendarHid callback that hideCalendar
                // gives. Every other key, and BACK with the calendar closed, returns false so
                // normal handling continues.
                if (requireView().findViewById<FrameLayout>(R.id.calendarLayout).visibility ==
                    View.VISIBLE) {
                    requireView().findViewById<FrameLayout>(R.id.calendarLayout).visibility =
                        View.GONE
                    return@setOnKeyListener true
                }
            }
            false
        }

        requireView().findViewById<TextView>(R.id.startTimer).setOnClickListener {
            presenter.onStartTimer()
        }
        requireView().findViewById<TextView>(R.id.stopTimer).setOnClickListener {
            presenter.onStopTimer()
        }
        // Passes false to the presenter's showMultiSelection, whereas a cancelled bulk edit in
        // onActivityResult passes true.
        requireView().findViewById<TextView>(R.id.multiSelection).setOnClickListener {
            presenter.showMultiSelection(false)
        }

        requireView().findViewById<TextView>(R.id.hideMultiSelection)
                     .setOnClickListener {
                        presenter.hideMultiSelection(true)
                     }
        requireView().findViewById<TextView>(R.id.deleteSelected)
            .setOnClickListener(DeleteSelectedClickListener(this))
        requireView().findViewById<TextView>(R.id.editSelected).setOnClickListener {
            presenter.bulkEdit()
        }
        requireView().findViewById<TextView>(R.id.addTimeEntry).setOnClickListener {
            presenter.getAddTimeEntryData()
        }

        // Tapping the overlay around the calendar closes it through hideCalendar, so the presenter
        // hears about it once the arrow animation ends.
        requireView().findViewById<FrameLayout>(R.id.calendarLayout)
            .setOnClickListener {
                hideCalendar()
            }

        requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
                     .setTitleAnimationOrientation(MaterialCalendarView.HORIZONTAL)
        // Starts with today selected; the presenter can replace this later through
        // calendarSetSelectedDate.
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
                     .setSelectedDate(Date())

        requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
                     .setSelectionColor(ContextCompat.getColor(activity,
                                                               R.color.gray_600))

        requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
                     .setOnDateChangedListener(object: OnDateSelectedListener {
            override fun onDateSelected(widget : MaterialCalendarView,
                                        calendarDay : CalendarDay,
                                        selected : Boolean) {
                // The visibility check means a date choice only navigates while the overlay is
                // open. The Date is built from the CalendarDay's year, month and day fields at
                // local midnight, and false is passed as goToDate's second argument.
                if (requireView().findViewById<FrameLayout>(R.id.calendarLayout)
                                 .visibility == View.VISIBLE) {
                    presenter.goToDate(GregorianCalendar(calendarDay.year,
                                                         calendarDay.month,
                                                         calendarDay.day).time, false)
                }
            }
        })
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
                     .setWeekDayFormatter(WeekDayNameFormatter())

        requireView().findViewById<FrameLayout>(R.id.todayView).setOnClickListener {
            presenter.onToday()
        }
        // Toggles the calendar by its current visibility; showMultiSelection disables this layout
        // so the calendar cannot be opened during multi-selection.
        requireView().findViewById<LinearLayout>(R.id.titleLayout).setOnClickListener {
            if (requireView().findViewById<FrameLayout>(R.id.calendarLayout).visibility == View.VISIBLE) {
                hideCalendar()
            } else {
                showCalendar()
            }
        }

        requireView().findViewById<CardView>(R.id.discardTimerButton)
                     .setOnClickListener {
            presenter.onDiscardTimer()
        }
        requireView().findViewById<CardView>(R.id.fixTimerButton)
            .setOnClickListener {
                presenter.onFixTimer()
        }

        // Runs last so the pagers get their adapters only after all other listeners are in place.
        createAdapters()
    }

    //Adapters
    private fun createAdapters() {
        // Called from initViews and again from recreateAdapters; each call makes new adapter
        // instances bound to the same presenter and sets the pager listeners again.
        weeksPagerAdapter = WeeksPagerAdapter(presenter)
        requireView().findViewById<RecyclerViewSnap>(R.id.weeksPager)
                     .setAdapter(weeksPagerAdapter)
        requireView().findViewById<RecyclerViewSnap>(R.id.weeksPager)
                     .setOnPageChangeListener(object : RecyclerViewSnap.OnPageChangeListener {
            override fun onPageChanged(oldPosition : Int, newPosition : Int) {
                presenter.onWeekChanged(oldPosition, newPosition)
            }
        })
        // Only the weeks pager has a before-change hook: the outgoing week's holder is cleared
        // through clearWeekHolder before onWeekChanged reports the old and new positions.
        requireView().findViewById<RecyclerViewSnap>(R.id.weeksPager)
             .setOnBeforePageChangeListener(object : RecyclerViewSnap.OnBeforePageChangeListener {
            override fun onBeforePageChanged(oldPosition : Int) {
                clearWeekHolder(oldPosition)
            }
        })
        requireView().findViewById<RecyclerViewSnap>(R.id.weeksPager)
             .setOnSwipeListener(object : RecyclerViewSnap.OnSwipeListener {
            override fun onSwipe() {
                presenter.onWeeksSwipe()
            }
        })

        // The days pager reports page changes and swipes but has no before-change hook.
        daysPagerAdapter = DaysPagerAdapter(presenter)
        requireView().findViewById<RecyclerViewSnap>(R.id.daysPager)
                     .setAdapter(daysPagerAdapter)
        requireView().findViewById<RecyclerViewSnap>(R.id.daysPager)
                     .setOnPageChangeListener(object : RecyclerViewSnap.OnPageChangeListener {
            override fun onPageChanged(oldPosition : Int, newPosition : Int) {
                presenter.onDayChanged(oldPosition, newPosition)
            }
        })
        requireView().findViewById<RecyclerViewSnap>(R.id.daysPager)
            .setOnSwipeListener(object : RecyclerViewSnap.OnSwipeListener {
            override fun onSwipe() {
                presenter.onDaysSwipe()
            }
        })
    }

    override fun recreateAdapters() {
        // Lets the presenter replace both adapters without recreating the fragment's view.
        createAdapters()
    }

    //IView
    override fun enablePullToRefresh(enabled : Boolean) {
        // The flag is read by the days adapter, so a full notifyDataSetChanged follows to rebind
        // the visible pages with the new setting.
        daysPagerAdapter.isPullToRefreshEnabled = enabled
        daysPagerAdapter.notifyDataSetChanged()
    }

    override fun setTitle(title : String) {
        // Two overloads exist so the presenter can pass either ready text or a string resource id.
        requireView().findViewById<RobotoTextView>(R.id.titleTextView).text = title
    }

    override fun setTitle(resId : Int) {
        requireView().findViewById<RobotoTextView>(R.id.titleTextView).text = getString(resId)
    }

    override fun setToday(today : Int) {
        // The int is shown as decimal text, e.g. 5 becomes "5".
        requireView().findViewById<RobotoTextView>(R.id.todayTextView).text = today.toString()
    }

    override fun showProgress() {
        requireView().findViewById<RelativeLayout>(R.id.progress).visibility = View.VISIBLE
    }

    override fun hideProgress() {
        requireView().findViewById<RelativeLayout>(R.id.progress).visibility = View.GONE
    }

    override fun setDaysSize(size : Int) {
        // Only passes the size on; the pager refreshes when the presenter calls updateDays, which
        // is the method that calls notifyDataSetChanged.
        daysPagerAdapter.setSize(size)
    }

    override fun updateDays() {
        daysPagerAdapter.notifyDataSetChanged()
    }

    override fun setWeeksSize(size : Int) {
        weeksPagerAdapter.setSize(size)
    }

    override fun updateWeeks() {
        weeksPagerAdapter.notifyDataSetChanged()
    }

    override fun setCurrentWeek(weekIndex : Int, animate : Boolean) {
        // animate picks a smooth scroll; otherwise the pager jumps to the position at once.
        if (animate) {
            requireView().findViewById<RecyclerViewSnap>(R.id.weeksPager)
                          .smoothScrollToPosition(weekIndex)
        } else {
            requireView().findViewById<RecyclerViewSnap>(R.id.weeksPager)
                          .scrollToPosition(weekIndex)
        }
    }

    override fun setCurrentDay(dayIndex : Int, animate : Boolean) {
        if (animate) {
            requireView().findViewById<RecyclerViewSnap>(R.id.daysPager)
                          .smoothScrollToPosition(dayIndex)
        } else {
            requireView().findViewById<RecyclerViewSnap>(R.id.daysPager)
                          .scrollToPosition(dayIndex)
        }
    }

    override fun setSelectedDay(weekIndex : Int, dayIndex : Int, animate : Boolean) {
        // findViewHolderForAdapterPosition gives null when that week page is not currently laid
        // out, and the nullable cast passes null through, so the call then does nothing. The
        // animate flag is not used here.
        val holder = requireView().findViewById<RecyclerViewSnap>(R.id.weeksPager)
                                  .findViewHolderForAdapterPosition(weekIndex)
                                  as WeeksPagerAdapter.ViewHolder?
        holder?.setSelectedDayByIndex(dayIndex)
    }

    override fun setWeekDayTime(weekIndex : Int, dayIndex : Int, time : String) {
        // Same lookup as setSelectedDay: the time text is only written when the week page is
        // currently bound.
        val holder = requireView().findViewById<RecyclerViewSnap>(R.id.weeksPager)
                                  .findViewHolderForAdapterPosition(weekIndex)
                                  as WeeksPagerAdapter.ViewHolder?
        holder?.setWeekDayTime(dayIndex, time)
    }

    override fun clearWeekHolder(index : Int) {
        // Also reached from the weeks pager's before-change listener with the outgoing position;
        // an unbound position is skipped.
        val holder = requireView().findViewById<RecyclerViewSnap>(R.id.weeksPager)
                                  .findViewHolderForAdapterPosition(index)
                                  as WeeksPagerAdapter.ViewHolder?
        holder?.clear()
    }

    override fun showCalendar() {
        // Acts only when the overlay is GONE, so repeated calls neither re-show it nor rotate the
        // arrow twice.
        if (requireView().findViewById<FrameLayout>(R.id.calendarLayout).visibility == View.GONE) {
            requireView().findViewById<FrameLayout>(R.id.calendarLayout)
                .visibility = View.VISIBLE
            AnimationHelper.rotate(requireView().findViewById<ImageView>(R.id.titleArrow), true)
        }
    }

    override fun hideCalendar() {
        // The overlay disappears at once, but presenter.onCalendarHid is called only when the
        // arrow's rotate-back animation ends; a call while the calendar is already closed does
        // nothing and sends no callback.
        if (requireView().findViewById<FrameLayout>(R.id.calendarLayout).visibility ==
            View.VISIBLE) {
            requireView().findViewById<FrameLayout>(R.id.calendarLayout).visibility = View.GONE
            AnimationHelper.rotate(requireView().findViewById<ImageView>(R.id.titleArrow),
                                   false,
                                   object : Animation.AnimationListener {
                        override fun onAnimationStart(anim : Animation?) {}
                        override fun onAnimationRepeat(anim : Animation?) {}
                        override fun onAnimationEnd(anim : Animation?) {
                            presenter.onCalendarHid()
                        }
                    })
        }
    }

    override fun calendarSetMonthTitles(titles : Array<String>) {
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
                     .setTitleMonths(titles)
    }

    override fun calendarSetArrows(leftResId : Int, rightResId : Int) {
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
                     .setLeftArrowMask(
            ContextCompat.getDrawable(activity, leftResId)
        )
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
                     .setRightArrowMask(
            ContextCompat.getDrawable(activity, rightResId)
        )
    }

    override fun calendarSetSelectedDate(date : Date) {
        // setCurrentDate moves the displayed month to the date before it is selected, so the
        // selection is on screen when the calendar opens.
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
                     .setCurrentDate(date)
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
                     .setSelectedDate(date)
    }

    override fun calendarSetMinimumDate(date : Date) {
        // The selection is cleared before the new minimum is committed; calendarSetMaximumDate
        // does not clear it.
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
            .clearSelection()
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
            .state().edit().setMinimumDate(date).commit()
    }

    override fun calendarSetMaximumDate(date : Date) {
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
            .state().edit().setMaximumDate(date).commit()
    }

    override fun calendarSetFirstDayOfWeek(dayOfWeek : Int) {
        // Goes through the calendar's state editor, so the change applies only on commit().
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
            .state().edit().setFirstDayOfWeek(dayOfWeek).commit()
    }

    override fun calendarSetDecorator(date : Date, drawableResId : Int) {
        // All decorators are removed first, so at most one date carries the background drawable
        // after each call. shouldDecorate compares days with DateUtils.isSameDay, and the !!
        // throws if the library passes a null CalendarDay.
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
                     .removeDecorators()
        requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
                     .addDecorator(object : DayViewDecorator {
            override fun shouldDecorate(calendarDay : CalendarDay?) : Boolean {
                return DateUtils.isSameDay(date, calendarDay?.date!!)
            }
            override fun decorate(facade : DayViewFacade?) {
                facade?.setBackgroundDrawable(
                    ContextCompat.getDrawable(activity, drawableResId)
                )
            }
        })

    }

    override fun updateTimeEntriesAdapter(index : Int) {
        // Refreshes only the day page at index, and only if that page is currently bound;
        // otherwise nothing happens.
        val holder = requireView().findViewById<RecyclerViewSnap>(R.id.daysPager)
                                  .findViewHolderForAdapterPosition(index)
                                  as DaysPagerAdapter.ViewHolder?
        holder?.notifyDataSetChanged()
    }

    override fun lockPagerScroll(lock : Boolean) {
        // Locks or unlocks both pagers together; multi-selection uses this so the pages under the
        // selection cannot change.
        requireView().findViewById<RecyclerViewSnap>(R.id.daysPager)
                      .setScrollLocked(lock)
        requireView().findViewById<RecyclerViewSnap>(R.id.weeksPager)
                      .setScrollLocked(lock)
    }

    override fun showTimerActionButtonProgressBar() {
        // The three timer methods each leave exactly one of startTimer, stopTimer and the progress
        // bar visible.
        requireView().findViewById<TextView>(R.id.startTimer).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.stopTimer).visibility = View.GONE
        requireView().findViewById<ContentLoadingProgressBar>(R.id.timerActionProgressBar)
                     .visibility = View.VISIBLE
    }

    override fun showStartTimer() {
        requireView().findViewById<TextView>(R.id.stopTimer).visibility = View.GONE
        requireView().findViewById<ContentLoadingProgressBar>(R.id.timerActionProgressBar)
                     .visibility = View.GONE
        requireView().findViewById<TextView>(R.id.startTimer).visibility = View.VISIBLE
    }

    override fun showStopTimer() {
        requireView().findViewById<TextView>(R.id.startTimer).visibility = View.GONE
        requireView().findViewById<ContentLoadingProgressBar>(R.id.timerActionProgressBar)
                     .visibility = View.GONE
        requireView().findViewById<TextView>(R.id.stopTimer).visibility = View.VISIBLE
    }

    override fun showMultiSelection() {
        // Besides swapping the bottom bars, this locks paging, hides the settings item, hides and
        // disables todayView and disables the title so the calendar cannot open;
        // hideMultiSelection undoes each of these steps.
        lockPagerScroll(true)
        settingsMenuItem?.isVisible = false
        requireView().findViewById<FrameLayout>(R.id.todayView).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.titleLayout).isEnabled = false
        requireView().findViewById<FrameLayout>(R.id.todayView).isEnabled = false
        requireView().findViewById<LinearLayout>(R.id.standardMode).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.multiSelectionMode).visibility = View.VISIBLE
    }

    override fun hideMultiSelection() {
        lockPagerScroll(false)
        settingsMenuItem?.isVisible = true
        requireView().findViewById<FrameLayout>(R.id.todayView).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.titleLayout).isEnabled = true
        requireView().findViewById<FrameLayout>(R.id.todayView).isEnabled = true
        requireView().findViewById<LinearLayout>(R.id.multiSelectionMode).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.standardMode).visibility = View.VISIBLE
    }

    override fun enableBulkActions(enabled : Boolean) {
        requireView().findViewById<TextView>(R.id.deleteSelected).isEnabled = enabled
        requireView().findViewById<TextView>(R.id.editSelected).isEnabled = enabled
    }

    override fun showFixTimerView(isMember : Boolean, editable : Boolean) {
        // Shadows depend on both flags. For example, isMember true and editable false shows
        // memberFixTimerEditableShadow and memberDivider and hides memberFixTimerShadow; a
        // non-member gets only fixTimerShadow, and weekShadow and memberShadow are hidden in every
        // case.
        requireView().findViewById<LinearLayout>(R.id.fixTimerContainer)
                     .visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.weekShadow).visibility = View.GONE
        requireView().findViewById<View>(R.id.memberShadow).visibility = View.GONE
        if (isMember) {
            requireView().findViewById<View>(R.id.fixTimerShadow).visibility = View.GONE
            requireView().findViewById<View>(R.id.memberFixTimerShadow).visibility =
                if (editable) View.VISIBLE else View.GONE
            requireView().findViewById<View>(R.id.memberFixTimerEditableShadow).visibility =
                if (editable) View.GONE else View.VISIBLE
            requireView().findViewById<View>(R.id.memberDivider).visibility = View.VISIBLE
        } else {
            requireView().findViewById<View>(R.id.fixTimerShadow).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.memberFixTimerShadow).visibility = View.GONE
            requireView().findViewById<View>(R.id.memberFixTimerEditableShadow).visibility =
                View.GONE
            requireView().findViewById<View>(R.id.memberDivider).visibility = View.GONE
        }
    }

    override fun hideFixTimerView(isMember : Boolean) {
        // All fix-timer shadows are hidden, then exactly one bar shadow is restored: memberShadow
        // for a member, weekShadow otherwise, the same pairing showMember and hideMember use.
        requireView().findViewById<LinearLayout>(R.id.fixTimerContainer)
                     .visibility = View.GONE
        requireView().findViewById<View>(R.id.fixTimerShadow).visibility = View.GONE
        requireView().findViewById<View>(R.id.memberDivider).visibility = View.GONE
        requireView().findViewById<View>(R.id.memberFixTimerShadow).visibility = View.GONE
        requireView().findViewById<View>(R.id.memberFixTimerEditableShadow).visibility = View.GONE

        if (isMember) {
            requireView().findViewById<View>(R.id.weekShadow).visibility = View.GONE
            requireView().findViewById<View>(R.id.memberShadow).visibility = View.VISIBLE
        } else {
            requireView().findViewById<View>(R.id.weekShadow).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.memberShadow).visibility = View.GONE
        }
    }

    override fun setFixTimerButtonsEnabled(enabled : Boolean) {
        // Despite the name, the buttons container is shown or hidden rather than enabled or
        // disabled.
        requireView().findViewById<LinearLayout>(R.id.fixTimerButtonsContainer)
            .visibility = if (enabled) View.VISIBLE else View.GONE
    }

    override fun showMember(memberName : String) {
        // The member shadow replaces the week shadow while the member bar is shown; hideMember
        // swaps them back.
        requireView().findViewById<LinearLayout>(R.id.memberContainer).visibility = View.VISIBLE
        requireView().findViewById<RobotoTextView>(R.id.memberNameTextView)
                     .text = memberName
        requireView().findViewById<View>(R.id.memberShadow).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.weekShadow).visibility = View.GONE
    }

    override fun hideMember() {
        requireView().findViewById<LinearLayout>(R.id.memberContainer).visibility = View.GONE
        requireView().findViewById<View>(R.id.memberShadow).visibility = View.GONE
        requireView().findViewById<View>(R.id.weekShadow).visibility = View.VISIBLE
    }

    override fun hideTimeBar() {
        requireView().findViewById<View>(R.id.bottomShadow).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.actionsBar).visibility = View.GONE
    }

    override fun showTimeBar() {
        requireView().findViewById<View>(R.id.bottomShadow).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.actionsBar).visibility = View.VISIBLE
    }

    override fun enableMultiSelection(enabled : Boolean, isEditable : Boolean) {
        // When isEditable is false the button is disabled whatever enabled says.
        if (isEditable) {
            requireView().findViewById<TextView>(R.id.multiSelection).isEnabled = enabled
        } else {
            requireView().findViewById<TextView>(R.id.multiSelection).isEnabled = false
        }
    }

    override fun enableAddTimeEntry(enabled : Boolean) {
        requireView().findViewById<TextView>(R.id.addTimeEntry).isEnabled = enabled
    }

    override fun setSortType(isDescending : Boolean) {
        // Descending order shows the sort_by_oldest title and ascending the sort_by_newest title;
        // nothing happens before the menu is prepared.
        if (isDescending)
            sortMenuItem?.setTitle(R.string.sort_by_oldest)
        else
            sortMenuItem?.setTitle(R.string.sort_by_newest)
    }

    override fun setBreakEnabled(enabled : Boolean) {
        // Shows or hides the add-break item rather than enabling it; a null item before menu
        // preparation means the call is dropped.
        addBreakMenuItem?.isVisible = enabled
    }

    override fun enableBottomBar(enabled : Boolean, isMember : Boolean, isEditable : Boolean) {
        // Editability gates the entry buttons and membership gates the timer buttons. For example,
        // enabled true, isMember true, isEditable true enables multiSelection and addTimeEntry but
        // disables startTimer and stopTimer.
        if (isEditable) {
            requireView().findViewById<TextView>(R.id.multiSelection).isEnabled = enabled
            requireView().findViewById<TextView>(R.id.addTimeEntry).isEnabled = enabled
        } else {
            requireView().findViewById<TextView>(R.id.multiSelection).isEnabled = false
            requireView().findViewById<TextView>(R.id.addTimeEntry).isEnabled = false
        }

        if (isMember) {
            requireView().findViewById<TextView>(R.id.startTimer).isEnabled = false
            requireView().findViewById<TextView>(R.id.stopTimer).isEnabled = false
        } else {
            requireView().findViewById<TextView>(R.id.startTimer).isEnabled = enabled
            requireView().findViewById<TextView>(R.id.stopTimer).isEnabled = enabled
        }
    }

    override fun updateAccount() {
        activity.updateAccount()
    }

    override fun getRootView(): View {
        // Returns the layout's rootView child found inside the fragment's view, not the view
        // returned from onCreateView.
        return requireView().findViewById<LinearLayout>(R.id.rootView)
    }

    /**
     * isAdded is checked first because requireView() throws once the fragment is detached. An open
     * multi-selection consumes the back press before anything else. Otherwise, only a fragment
     * opened with a user profile id pops itself off the back stack; with -1 the press goes to the base
     * class.
     */
    override fun handleBackPress(): Boolean {
        if (isAdded && requireView().findViewById<LinearLayout>(R.id.multiSelectionMode)
            .visibility == View.VISIBLE) {
            presenter.hideMultiSelection(true)
            return true
        } else {
            if (userProfileId != -1) {
                activity.supportFragmentManager.popBackStack()
                return true
            }
            return super.handleBackPress()
        }
    }
}
