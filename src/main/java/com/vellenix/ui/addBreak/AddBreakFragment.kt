/*
 * Acts as the passive view of the add-break screen: clicks and time-picker results go to a
 * presenter held by VelleNixApplication, and the presenter answers through the IView setters with
 * formatted times, a duration color and the save button state. Arguments travel in the fragment
 * Bundle built by newInstance. onAttach must run first because every later callback uses the host
 * activity it stores. The view is attached in onActivityCreated and detached in onDestroyView, so
 * the presenter only reaches it while its views exist.
 */
package com.vellenix.ui.addBreak

import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.vellenix.R
import com.vellenix.VelleNixApplication
import com.vellenix.core.TimeEntry
import com.vellenix.ui.base.BaseFragment
import com.vellenix.ui.login.LoginActivity
import kotlinx.android.synthetic.main.fragment_add_break.*

class AddBreakFragment : BaseFragment(), AddBreakPresenter.IView {

    companion object {

        private const val TIME_ENTRY = "time_entry"
        private const val USER_PROFILE_ID = "user_profile_id"

        /**
         * Values go into arguments rather than fields so they survive fragment re-creation; these
         * keys are private and only match the activity's by value.
         */
        fun newInstance(timeEntry: TimeEntry, userProfileId: Int): AddBreakFragment {
            val fragment = AddBreakFragment()

            val args = Bundle()
            args.putSerializable(TIME_ENTRY, timeEntry)
            args.putInt(USER_PROFILE_ID, userProfileId)
            fragment.arguments = args

            return fragment
        }
    }

    // This presenter instance comes from the application object and can outlive this fragment,
    // which is why attachView and detachView are paired.
    private val presenter = VelleNixApplication.addBreakPresenter

    private lateinit var addBreakActivity: AddBreakActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_break, container, false)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The cast throws ClassCastException if this fragment is hosted by any activity other than
        // AddBreakActivity.
        addBreakActivity = context as AddBreakActivity
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        addBreakActivity.setTitle(R.string.add_break)
        addBreakActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        startTimeLayout.setOnClickListener { presenter.onShowStart() }
        endTimeLayout.setOnClickListener { presenter.onShowEnd() }
        durationLayout.setOnClickListener { presenter.onShowDuration() }
        save.setOnClickListener { presenter.onAddBreak() }
        // Attaching comes after the listeners are wired, and the presenter may call the setters
        // right away, which works because the views already exist.
        presenter.attachView(this, addBreakActivity, arguments!!.getSerializable(TIME_ENTRY) as TimeEntry, arguments!!.getInt(USER_PROFILE_ID))
    }

    override fun onDestroyView() {
        // Detaching before super stops presenter calls into synthetic views that are about to be
        // torn down.
        presenter.detachView()
        super.onDestroyView()
    }

    override fun setStartTime(startTime: String) {
        this.startTime.text = startTime
    }

    override fun setEndTime(endTime: String) {
        this.endTime.text = endTime
    }

    override fun setDuration(duration: String, color: Int) {
        this.duration.text = duration
        // The color is a resource id and is resolved against the activity.
        this.duration.setTextColor(ContextCompat.getColor(addBreakActivity, color))
    }

    override fun setSaveEnabled(enabled: Boolean, alpha: Float) {
        save.isEnabled = enabled
        save.alpha = alpha
    }

    override fun showStart(hourOfDay: Int, minute: Int) {
        // Passing the dialog itself as the button listener keeps TimePickerDialog's own handling,
        // so OK reports the picked time to onStartChanged and Cancel only closes it.
        TimePickerDialog(addBreakActivity, R.style.DialogTheme, TimePickerDialog.OnTimeSetListener { _, newHour, newMinute -> presenter.onStartChanged(newHour, newMinute) }, hourOfDay, minute, DateFormat.is24HourFormat(addBreakActivity)).apply {
            setButton(TimePickerDialog.BUTTON_POSITIVE, getString(R.string.btn_ok), this)
            setButton(TimePickerDialog.BUTTON_NEGATIVE, getString(R.string.btn_cancel), this)
            show()
        }
    }

    override fun showEnd(hourOfDay: Int, minute: Int) {
        // Same dialog wiring as showStart, reporting to onEndChanged and following the device's
        // 12/24-hour setting.
        TimePickerDialog(addBreakActivity, R.style.DialogTheme, TimePickerDialog.OnTimeSetListener { _, newHour, newMinute -> presenter.onEndChanged(newHour, newMinute) }, hourOfDay, minute, DateFormat.is24HourFormat(addBreakActivity)).apply {
            setButton(TimePickerDialog.BUTTON_POSITIVE, getString(R.string.btn_ok), this)
            setButton(TimePickerDialog.BUTTON_NEGATIVE, getString(R.string.btn_cancel), this)
            show()
        }
    }

    // The picked hour and minute go to onDurationChanged.
    override fun showDuration(hourOfDay: Int, minute: Int) {
        // Duration is always picked in 24-hour form
        TimePickerDialog(addBreakActivity, R.style.DialogTheme, TimePickerDialog.OnTimeSetListener { _, newHour, newMinute -> presenter.onDurationChanged(newHour, newMinute) }, hourOfDay, minute, true).apply {
            setButton(TimePickerDialog.BUTTON_POSITIVE, getString(R.string.btn_ok), this)
            setButton(TimePickerDialog.BUTTON_NEGATIVE, getString(R.string.btn_cancel), this)
            show()
        }
    }

    override fun showLogin() {
        // Starts LoginActivity without finishing this screen.
        startActivity(Intent(addBreakActivity, LoginActivity::class.java))
    }

    override fun getRootView(): View {
        // rootView is the layout's view with that id, usable only between onCreateView and
        // onDestroyView.
        return rootView
    }
}
