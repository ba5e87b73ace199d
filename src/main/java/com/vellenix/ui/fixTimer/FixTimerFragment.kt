/*
 * Shows one time entry and lets the user change its end date and time, save it or delete it,
 * acting as the passive view of a shared presenter. The entry and a profile id arrive as fragment
 * arguments. onActivityCreated wires the click listeners, then hands itself to the presenter. The
 * presenter then drives the screen through the IView setters, which look up each widget from the
 * root view on every call. attachView in onActivityCreated and detachView in onDestroyView mark
 * the span during which the presenter holds this view.
 */
package com.vellenix.ui.fixTimer

import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.vellenix.R
import com.vellenix.VelleNixApplication
import com.vellenix.core.TimeEntry
import com.vellenix.ui.base.BaseFragment
import com.vellenix.ui.view.RobotoTextView
import com.vellenix.utils.HtmlUtils

class FixTimerFragment : BaseFragment(), FixTimerPresenter.IView {

  companion object {
    private val TIME_ENTRY = "time_entry"
    private val USER_PROFILE_ID = "user_profile_id"

    /**
     * Puts the entry, as a Serializable, and the profile id into the argument bundle so they
     * survive re-creation of the fragment by the system. onActivityCreated reads them back under
     * the same keys.
     */
    fun newInstance(timeEntry: TimeEntry, userProfileId: Int): FixTimerFragment {
      val args = Bundle()
      val fragment = FixTimerFragment()
      args.putSerializable(TIME_ENTRY, timeEntry)
      args.putInt(USER_PROFILE_ID, userProfileId)
      fragment.arguments = args
      return fragment
    }
  }

  /**
   * Set in onAttach by casting the context, so attaching this fragment to any other activity type
   * throws ClassCastException there.
   */
  private lateinit var activity: FixTimerActivity
  /**
   * One presenter instance is held by the application object and is not created per fragment. Any
   * state it keeps outlives this fragment, and attachView and detachView decide which view it
   * talks to.
   */
  private val presenter = VelleNixApplication.fixTimerPresenter

  override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    // Without this call the system never invokes onCreateOptionsMenu, and the delete action would
    // not appear.
    setHasOptionsMenu(true)
    return inflater?.inflate(R.layout.fragment_fix_timer, container, false)
  }

  override fun onAttach(context: Context?) {
    super.onAttach(context)
    activity = context as FixTimerActivity
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    activity.setTitle(R.string.title_fix_timer)
    activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    view.findViewById<RobotoTextView>(R.id.durationLabel).text =
        HtmlUtils.fromHtml(getString(R.string.duration_label))
    view.findViewById<CardView>(R.id.save).setOnClickListener {
      presenter.onSave()
    }
    view.findViewById<LinearLayout>(R.id.endDateLayout).setOnClickListener {
      presenter.onEndDateChanged()
    }
    view.findViewById<LinearLayout>(R.id.endTimeLayout).setOnClickListener {
      presenter.onShowEndTime()
    }

    // Runs after the layout is inflated and the listeners are set, so the presenter can push
    // initial values through the setters at once.
    presenter.attachView(this, activity, arguments.getSerializable(
        TIME_ENTRY) as TimeEntry, arguments.getInt(
        USER_PROFILE_ID))
  }

  override fun onDestroyView() {
    // Detaches before the superclass tears down the view, so the presenter drops this view while
    // its widgets still exist.
    presenter.detachView()
    super.onDestroyView()
  }

  override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
    inflater?.inflate(R.menu.fix_timer_menu, menu)
    super.onCreateOptionsMenu(menu, inflater)
  }

  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    // Only delete is consumed here. Returning false for any other item, including the home/up
    // button, leaves it to the activity.
    return when (item?.itemId) {
      R.id.action_delete -> {
        presenter.onDelete()
        true
      }
      else -> false
    }
  }

  override fun setProjectName(projectName: String) {
    view.findViewById<RobotoTextView>(R.id.projectName).text = projectName
  }

  override fun setNoProject() {
    view.findViewById<RobotoTextView>(R.id.projectName).setText(R.string.no_project)
  }

  override fun setTaskDescription(taskDescription: String) {
    view.findViewById<RobotoTextView>(R.id.taskDescription).text = taskDescription
  }

  override fun setNoDescription() {
    view.findViewById<RobotoTextView>(R.id.taskDescription).setText(
        R.string.no_description)
  }

  override fun setStartTime(startTime: String) {
    view.findViewById<RobotoTextView>(R.id.startTime).text = startTime
  }

  override fun setStartDate(startDate: String) {
    view.findViewById<RobotoTextView>(R.id.startDate).text = startDate
  }

  override fun setStartDate(resId: Int) {
    view.findViewById<RobotoTextView>(R.id.startDate).setText(resId)
  }

  /**
   * textColor is a color resource id, not an ARGB value, so it is resolved through ContextCompat.
   */
  override fun setEndTime(endTime: String, textColor: Int) {
    view.findViewById<RobotoTextView>(R.id.endTime).text = endTime
    view.findViewById<RobotoTextView>(R.id.endTime).setTextColor(
        ContextCompat.getColor(activity, textColor))
  }

  /**
   * Overloaded with the next method, which takes a string resource instead of literal text. Both
   * also toggle whether the end-date row accepts clicks.
   */
  override fun setEndDate(enabled: Boolean, textColor: Int, endDate: String) {
    view.findViewById<LinearLayout>(R.id.endDateLayout).isEnabled = enabled
    view.findViewById<RobotoTextView>(R.id.endDate).setTextColor(
        ContextCompat.getColor(activity, textColor))
    view.findViewById<RobotoTextView>(R.id.endDate).text = endDate
  }

  override fun setEndDate(enabled: Boolean, textColor: Int, resId: Int) {
    view.findViewById<LinearLayout>(R.id.endDateLayout).isEnabled = enabled
    view.findViewById<RobotoTextView>(R.id.endDate).setTextColor(
        ContextCompat.getColor(activity, textColor))
    view.findViewById<RobotoTextView>(R.id.endDate).setText(resId)
  }

  override fun setDuration(duration: String, textColor: Int) {
    view.findViewById<RobotoTextView>(R.id.duration).text = duration
    view.findViewById<RobotoTextView>(R.id.duration).setTextColor(
        ContextCompat.getColor(context, textColor))
  }

  /**
   * The alpha lets the presenter visually dim the save card at the same time as it disables it.
   */
  override fun setSaveEnabled(enabled: Boolean, alpha: Float) {
    view.findViewById<CardView>(R.id.save).isEnabled = enabled
    view.findViewById<CardView>(R.id.save).alpha = alpha
  }

  /**
   * The picker opens at the given hour and minute, using 12- or 24-hour mode according to the
   * device setting. The chosen time goes back through presenter.onEndTimeChanged.
   */
  override fun showEndTime(hourOfDay: Int, minute: Int) {
    val timePickerDialog = TimePickerDialog(activity, R.style.DialogTheme,
        TimePickerDialog.OnTimeSetListener { _, selectedHour, selectedMinute ->
          presenter.onEndTimeChanged(selectedHour, selectedMinute)
        }, hourOfDay, minute, DateFormat.is24HourFormat(activity))
    // The dialog itself is the listener for both buttons, so it keeps its default behaviour: OK
    // fires the OnTimeSetListener and cancel just dismisses. Only the labels change.
    timePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_ok),
        timePickerDialog)
    timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel),
        timePickerDialog)
    timePickerDialog.show()
  }

  /**
   * Blocks save, end date and end time, and greys only the end-date text. The delete menu item
   * stays active.
   */
  override fun disableUI() {
    view.findViewById<CardView>(R.id.save).isEnabled = false
    view.findViewById<LinearLayout>(R.id.endDateLayout).isEnabled = false
    view.findViewById<LinearLayout>(R.id.endTimeLayout).isEnabled = false
    val color = ContextCompat.getColor(activity, R.color.gray_400)
    view.findViewById<RobotoTextView>(R.id.endDate).setTextColor(color)
  }

  override fun getRootView(): View = view.findViewById<RelativeLayout>(R.id.rootView)

}
