/*
 * Shows and edits one time entry as a passive screen: it reports taps, picked times and switch
 * changes to an IEditTimeEntryPresenter and displays whatever that presenter sends back through
 * the IEditTimeEntryView setters. The presenter is not built here but read from the hosting
 * TimeEntryActivity in onCreate. Listeners are wired in onViewCreated, and the presenter is
 * attached in every onResume using the arguments stored by newInstance. It is detached in onPause,
 * so it holds the fragment only while the screen is in the foreground. Each time picker starts
 * from a Calendar set to the given epoch millis and writes back only the hour and minute.
 */
package com.vellenix.ui.time.entry.fragments.edit

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.SwitchCompat
import android.support.v7.widget.Toolbar
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.support.v4.content.ContextCompat
import com.vellenix.R
import com.vellenix.ui.base.BaseFragment
import com.vellenix.ui.time.entry.TimeEntryActivity
import com.vellenix.ui.view.TagsView
import java.util.Calendar

class EditTimeEntryFragment
  : BaseFragment(), IEditTimeEntryView
{
  // Set by casting the host activity in onCreate, so hosting this fragment in any other activity
  // throws ClassCastException there.
  private lateinit var timeEntryActivity: TimeEntryActivity
  // The end and duration dialogs are kept in fields so the update methods can move an open picker;
  // the start picker is local and has no update path.
  private var endTimePicker: TimePickerDialog? = null
  private var durationTimePicker: TimePickerDialog? = null
  // Obtained from the host activity's currentTimeEntryPresenter rather than constructed here; it
  // must be assigned before onResume calls attachView.
  private lateinit var presenter: IEditTimeEntryPresenter

  companion object
  {
    // Bundle keys written by newInstance and read back in onResume.
    private val USER_PROFILE_ID = "user_profile_id"
    private val EDITABLE = "editable"

    // Fragment arguments are restored by the framework when the fragment is recreated, so these
    // values survive configuration changes, unlike plain constructor parameters.
    fun newInstance(userProfileId: Int, editable: Boolean): EditTimeEntryFragment
    {
      val args = Bundle()
      args.putInt(USER_PROFILE_ID, userProfileId)
      args.putBoolean(EDITABLE, editable)

      val fragment = EditTimeEntryFragment()
      fragment.arguments = args

      return fragment
    }
  }

  override fun onCreate(savedInstanceState: Bundle?)
  {
    super.onCreate(savedInstanceState)
    timeEntryActivity = activity as TimeEntryActivity
    setHasOptionsMenu(true)

    presenter = timeEntryActivity.currentTimeEntryPresenter
  }

  override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View?
  {
    // The non-null assertion makes a null inflater throw immediately instead of returning no view.
    return inflater!!.inflate(R.layout.fragment_edit_time_entry, container, false)
  }

  override fun onViewCreated(view: View?, savedInstanceState: Bundle?)
  {
    // Uses the fragment's view property, which already holds the root returned by onCreateView,
    // rather than the nullable parameter.
    timeEntryActivity.setSupportActionBar(this.view.findViewById(R.id.toolbar))
    timeEntryActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    timeEntryActivity.supportActionBar?.setDisplayShowHomeEnabled(true)

    // Delete goes through a yes/no confirmation in deleteDialog; the other taps forward straight
    // to the presenter.
    this.view.findViewById<AppCompatTextView>(R.id.actionDelete).setOnClickListener { deleteDialog() }
    this.view.findViewById<LinearLayout>(R.id.startTimeContainer).setOnClickListener { presenter.showStartTimePicker() }
    this.view.findViewById<LinearLayout>(R.id.endTimeContainer).setOnClickListener { presenter.showEndTimePicker() }
    this.view.findViewById<LinearLayout>(R.id.durationTimeContainer).setOnClickListener { presenter.showDurationTimePicker() }
    this.view.findViewById<RelativeLayout>(R.id.projectContainer).setOnClickListener { presenter.showProject() }
    this.view.findViewById<RelativeLayout>(R.id.descriptionContainer).setOnClickListener { presenter.showDescription() }
    this.view.findViewById<RelativeLayout>(R.id.tagsContainer).setOnClickListener { presenter.showTags() }
    // CompoundButton fires this listener on programmatic changes too, so setIsBillable's
    // setChecked call also reaches presenter.setTimeEntryIsBillable.
    this.view.findViewById<SwitchCompat>(R.id.billableSwitch).setOnCheckedChangeListener { _, isChecked -> presenter.setTimeEntryIsBillable(isChecked) }
    this.view.findViewById<AppCompatButton>(R.id.saveButton).setOnClickListener { presenter.save() }
  }


  override fun onResume()
  {
    super.onResume()

    // Runs on every resume; missing arguments fall back to -1 and true. Pairs with detachView in
    // onPause.
    presenter.attachView(this, arguments.getInt(USER_PROFILE_ID, -1), arguments.getBoolean(EDITABLE, true))
  }

  override fun setSaveEnabled(enable: Boolean)
  {
    view.findViewById<AppCompatButton>(R.id.saveButton).isEnabled = enable
  }

  override fun setTitle(resId: Int, count: Int)
  {
    // For a resource reading "Edit" and count 3 the toolbar shows "Edit (3)".
    view.findViewById<Toolbar>(R.id.toolbar).title = getString(resId) + " (" + count + ")"
  }

  override fun setTitle(resId: Int)
  {
    view.findViewById<Toolbar>(R.id.toolbar).title = getString(resId)
  }

  override fun showWarning(count: Int)
  {
    AlertDialog.Builder(activity)
        .setTitle(R.string.confirm_title)
        .setMessage(resources.getQuantityString(R.plurals.confirm_message, count, count))
        .setNegativeButton(R.string.btn_cancel, null)
        .setPositiveButton(R.string.btn_continue, { _, _ -> presenter.onContinue() })
        .create()
        .show()
  }

  override fun showTimes(show: Boolean)
  {
    // GONE also removes the container's space from the layout, not just its visibility.
    view.findViewById<LinearLayout>(R.id.timesContainer).visibility = if (show) View.VISIBLE else View.GONE
  }

  override fun setStartTime(time: String)
  {
    view.findViewById<AppCompatTextView>(R.id.startTime).text = time
  }

  override fun setEndTime(time: String)
  {
    view.findViewById<AppCompatTextView>(R.id.endTime).text = time
  }

  override fun setDuration(time: String, isError: Boolean)
  {
    view.findViewById<AppCompatTextView>(R.id.durationTime).text = time

    // Both branches set a color, because a text color persists and would otherwise stay red after
    // an error clears.
    if (isError)
    {
      view.findViewById<AppCompatTextView>(R.id.durationTime).setTextColor(ContextCompat.getColor(context, R.color.red))
    } else
    {
      view.findViewById<AppCompatTextView>(R.id.durationTime).setTextColor(ContextCompat.getColor(context, R.color.gray_900))
    }
  }

  override fun setProject(project: String?)
  {
    // Null shows the hint row and hides the data row; a value does the reverse and fills in the
    // name.
    if (project == null)
    {
      view.findViewById<LinearLayout>(R.id.projectData).visibility = View.GONE
      view.findViewById<AppCompatTextView>(R.id.projectHint).visibility = View.VISIBLE
    } else
    {
      view.findViewById<AppCompatTextView>(R.id.projectHint).visibility = View.GONE
      view.findViewById<LinearLayout>(R.id.projectData).visibility = View.VISIBLE
      view.findViewById<AppCompatTextView>(R.id.projectName).text = project
    }
  }

  override fun setDescription(description: String?)
  {
    if (description == null)
    {
      view.findViewById<LinearLayout>(R.id.descriptionData).visibility = View.GONE
      view.findViewById<AppCompatTextView>(R.id.descriptionHint).visibility = View.VISIBLE
    } else
    {
      view.findViewById<AppCompatTextView>(R.id.descriptionHint).visibility = View.GONE
      view.findViewById<LinearLayout>(R.id.descriptionData).visibility = View.VISIBLE
      view.findViewById<AppCompatTextView>(R.id.descriptionName).text = description
    }
  }

  override fun setProject(project: Int)
  {
    // Resolves the string resource and delegates, so this overload always takes the non-null
    // branch.
    this.setProject(getString(project))
  }

  override fun setDescription(description: Int)
  {
    this.setDescription(getString(description))
  }

  override fun setTags(tags: List<String>)
  {
    // An empty list shows the hint, like null does for project and description.
    if (!tags.isEmpty())
    {
      view.findViewById<AppCompatTextView>(R.id.tagsHint).visibility = View.GONE
      view.findViewById<LinearLayout>(R.id.tagsData).visibility = View.VISIBLE
      view.findViewById<TagsView>(R.id.tagNames).setTags(tags)
    } else
    {
      view.findViewById<LinearLayout>(R.id.tagsData).visibility = View.GONE
      view.findViewById<AppCompatTextView>(R.id.tagsHint).visibility = View.VISIBLE
    }
  }

  override fun setIsBillable(isBillable: Boolean, isEnabled: Boolean)
  {
    view.findViewById<SwitchCompat>(R.id.billableSwitch).setChecked(isBillable)
    // Checked state is set before enabled state, so the value updates even when the switch ends up
    // disabled.
    view.findViewById<SwitchCompat>(R.id.billableSwitch).setEnabled(isEnabled)
  }

  override fun showStartTimePicker(time: Long)
  {
    // Seeded from the given time so the date, seconds and milliseconds are kept; for 09:15:30 and
    // a pick of 10:05 the result is 10:05:30 on the same day.
    val calendar = Calendar.getInstance()
    calendar.setTimeInMillis(time)

    val mTimePicker = TimePickerDialog(
        context,
        R.style.DialogTheme,
        TimePickerDialog.OnTimeSetListener { _, hour, minute ->
          calendar.set(Calendar.HOUR_OF_DAY, hour)
          calendar.set(Calendar.MINUTE, minute)

          presenter.setTimeEntryStartTime(calendar.timeInMillis)
        },
        calendar.get(Calendar.HOUR_OF_DAY),
        calendar.get(Calendar.MINUTE),
        DateFormat.is24HourFormat(activity)
    )

    // The dialog is its own click handler, so its built-in handling of each button decides whether
    // the OnTimeSetListener runs.
    mTimePicker.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_ok), mTimePicker)
    mTimePicker.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel), mTimePicker)
    mTimePicker.show()
  }

  override fun showEndTimePicker(time: Long)
  {
    val calendar = Calendar.getInstance()
    calendar.setTimeInMillis(time)

    endTimePicker = TimePickerDialog(
        context,
        R.style.DialogTheme,
        TimePickerDialog.OnTimeSetListener { _, hour, minute ->

          calendar.set(Calendar.HOUR_OF_DAY, hour)
          calendar.set(Calendar.MINUTE, minute)

          // Time updates are stopped before the picked end time is written, the same call onPause
          // makes.
          presenter.removeTimeUpdates()
          presenter.setTimeEntryEndTime(calendar.timeInMillis)
        },
        calendar.get(Calendar.HOUR_OF_DAY),
        calendar.get(Calendar.MINUTE),
        DateFormat.is24HourFormat(activity)
    )

    endTimePicker?.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_ok), endTimePicker)
    endTimePicker?.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel), endTimePicker)
    endTimePicker?.show()
  }

  override fun updateEndTimePicker(time: Long)
  {
    val calendar = Calendar.getInstance()
    calendar.setTimeInMillis(time)
    // Does nothing if the end picker was never opened, because the field is still null.
    endTimePicker?.updateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))
  }

  override fun showDurationTimePicker(hour: Int, minute: Int)
  {
    // Always uses 24-hour mode, so a duration is entered as hours 0 to 23 and minutes 0 to 59.
    durationTimePicker = TimePickerDialog(
        context,
        R.style.DialogTheme,
        TimePickerDialog.OnTimeSetListener { _, hourOfDay, minuteOfHour -> presenter.setTimeEntryDuration(hourOfDay, minuteOfHour) },
        hour,
        minute,
        true
    )

    durationTimePicker?.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_ok), durationTimePicker)
    durationTimePicker?.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel), durationTimePicker)
    durationTimePicker?.show()
  }

  override fun updateDurationTimePicker(hour: Int, minute: Int)
  {
    durationTimePicker?.updateTime(hour, minute)
  }

  override fun showDelete(visible: Boolean)
  {
    view.findViewById<AppCompatTextView>(R.id.actionDelete).visibility = if (visible) View.VISIBLE else View.GONE
  }

  override fun onPause()
  {
    // Updates are removed and the view detached before super.onPause.
    presenter.removeTimeUpdates()
    presenter.detachView()
    super.onPause()
  }

  // Turns off every tappable control, including save and the billable switch, and greys the
  // visible texts so the screen looks read-only.
  override fun disableUI()
  {
    view.findViewById<AppCompatTextView>(R.id.actionDelete).isEnabled = false
    view.findViewById<LinearLayout>(R.id.startTimeContainer).isEnabled = false
    view.findViewById<LinearLayout>(R.id.endTimeContainer).isEnabled = false
    view.findViewById<LinearLayout>(R.id.durationTimeContainer).isEnabled = false
    view.findViewById<RelativeLayout>(R.id.projectContainer).isEnabled = false
    view.findViewById<RelativeLayout>(R.id.descriptionContainer).isEnabled = false
    view.findViewById<RelativeLayout>(R.id.tagsContainer).isEnabled = false
    view.findViewById<SwitchCompat>(R.id.billableSwitch).isEnabled = false
    view.findViewById<AppCompatButton>(R.id.saveButton).isEnabled = false

    val color = ContextCompat.getColor(activity, R.color.gray_400)
    view.findViewById<AppCompatTextView>(R.id.actionDelete).setTextColor(color)
    view.findViewById<AppCompatTextView>(R.id.startTime).setTextColor(color)
    view.findViewById<AppCompatTextView>(R.id.endTime).setTextColor(color)
    view.findViewById<AppCompatTextView>(R.id.durationTime).setTextColor(color)
    view.findViewById<AppCompatTextView>(R.id.projectName).setTextColor(color)
    view.findViewById<AppCompatTextView>(R.id.descriptionName).setTextColor(color)
    view.findViewById<AppCompatTextView>(R.id.billableTitle).setTextColor(color)
  }

  override fun getRootView(): View
  {
    // Returns the rootView layout inside the inflated tree, not the fragment's own root view.
    return view.findViewById<LinearLayout>(R.id.rootView)
  }

  private fun deleteDialog()
  {
    // Only the yes button calls presenter.delete; no dismisses with no effect.
    AlertDialog.Builder(context)
        .setTitle(R.string.delete_dialog_title)
        .setPositiveButton(R.string.btn_yes) { _, _ -> presenter.delete() }
        .setNegativeButton(R.string.btn_no, null)
        .create()
        .show()
  }
}
