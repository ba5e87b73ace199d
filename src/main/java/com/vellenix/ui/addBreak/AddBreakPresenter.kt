/*
 * Edits the start, end and duration of a break in a single time entry, then saves it. attachView
 * must run first: it sets the router and, through onUpdate, the lateinit start and end times.
 * Every edit goes through onUpdate, which stores the new pair, shows both times in 24-hour or
 * AM/PM form and enables saving only for a positive duration. The durationEditingStart flag
 * decides which end a duration edit moves. onAddBreak sends the pair to userService.addBreak and
 * finishes the router in the callback.
 */
package com.vellenix.ui.addBreak

import com.vellenix.R
import com.vellenix.core.TimeEntry
import com.vellenix.core.services.UserService
import com.vellenix.ui.base.BasePresenter
import com.vellenix.utils.DateUtils
import io.reactivex.disposables.Disposable
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

class AddBreakPresenter(private val userService: UserService,
                        private var is24HourFormat: Boolean) : BasePresenter(userService) {
    private lateinit var startTime: Date
    private lateinit var endTime: Date
    private lateinit var router: IAddBreakRouter
    private var view: IView? = null
    private var userProfileId: Int = 0

    /**
     * When true, a duration edit moves the start back from the end. It turns false once the end is
     * set before the start or a duration crosses a day, and no shown code sets it back.
     */
    private var durationEditingStart = true

    fun attachView(view: IView, router: IAddBreakRouter, timeEntry: TimeEntry, userProfileId: Int) {
        super.attachView(view)
        this.view = view
        this.userProfileId = userProfileId
        this.router = router

        // Long entries get a break of one hour ending at the entry's end time
        val duration = timeEntry.endTime.time - timeEntry.startTime.time
        // Worked example: an entry from 09:00 to 11:30 gets a break from 10:30 to 11:30. The
        // passed entry's own startTime is overwritten.
        if (duration >= TimeUnit.HOURS.toMillis(1)) {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = timeEntry.endTime.time - TimeUnit.HOURS.toMillis(1)
            timeEntry.startTime = calendar.time
        }

        onUpdate(timeEntry.startTime, timeEntry.endTime)
    }

    override fun detachView() {
        super.detachView()
        this.view = null
    }

    interface IView : BasePresenter.IBaseView {
        fun showStart(hourOfDay: Int, minute: Int)
        fun showEnd(hourOfDay: Int, minute: Int)
        fun showDuration(hourOfDay: Int, minute: Int)
        fun setStartTime(startTime: String)
        fun setEndTime(endTime: String)
        fun setDuration(duration: String, color: Int)
        fun setSaveEnabled(enabled: Boolean, alpha: Float)
    }

    fun onShowStart() {
        val calendar = Calendar.getInstance()
        calendar.time = startTime
        view?.showStart(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))
    }

    fun onShowEnd() {
        val calendar = Calendar.getInstance()
        calendar.time = endTime
        view?.showEnd(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))
    }

    fun onShowDuration() {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = endTime.time - startTime.time
        // The Calendar only holds the millisecond difference, and a non-positive span opens the
        // picker at 0:00.
        if (calendar.timeInMillis > 0) {
            view?.showDuration(DateUtils.getHours(calendar.timeInMillis), DateUtils.getMinutes(calendar.timeInMillis))
        } else {
            view?.showDuration(0, 0)
        }
    }

    fun onStartChanged(hourOfDay: Int, minute: Int) {
        val calendar = Calendar.getInstance()
        calendar.time = startTime
        // Only hour and minute change, so the date and seconds carry over from the current start.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
        calendar.set(Calendar.MINUTE, minute)

        onUpdate(calendar.time, endTime)
    }

    fun onEndChanged(hourOfDay: Int, minute: Int) {
        val calendar = Calendar.getInstance()
        calendar.time = endTime
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
        calendar.set(Calendar.MINUTE, minute)

        // For example, with the start at 14:00 and the end set to 13:00, later duration edits grow
        // forward from the start.
        if (calendar.timeInMillis < startTime.time) {
            durationEditingStart = false
        }

        onUpdate(startTime, calendar.time)
    }

    fun onDurationChanged(hourOfDay: Int, minute: Int) {
        val duration = Calendar.getInstance()
        duration.timeInMillis = DateUtils.getMillis(hourOfDay, minute)

        if (durationEditingStart) {
            // This changes the stored Date in place. For example, an end of 12:00 and a duration
            // of 0:45 give a start of 11:15.
            startTime.time = endTime.time - duration.time.time
        } else {
            endTime.time = startTime.time + duration.time.time
        }

        // A break must not cross into another day
        if (!DateUtils.isSameDay(startTime, endTime)) {
            durationEditingStart = false
            // Moving the start onto the end leaves a zero span, which onUpdate shows as
            // unsaveable.
            startTime = Date(endTime.time)
        }

        onUpdate(startTime, endTime)
    }

    private fun onUpdate(start: Date, end: Date) {
        startTime = start
        endTime = end

        view?.setEndTime(if (is24HourFormat) DateUtils.toTime().format(endTime) else DateUtils.toAmPmTime().format(endTime))

        val duration = endTime.time - startTime.time
        if (duration > 0) {
            view?.setStartTime(if (is24HourFormat) DateUtils.toTime().format(startTime) else DateUtils.toAmPmTime().format(startTime))

            view?.setDuration(DateUtils.getDuration(duration), R.color.gray_900)
            view?.setSaveEnabled(true, 1.0f)
        } else {
            // With a zero or negative span, the start field shows the end time, so both fields
            // match.
            view?.setStartTime(if (is24HourFormat) DateUtils.toTime().format(endTime) else DateUtils.toAmPmTime().format(endTime))

            view?.setDuration(DateUtils.getDuration(0), R.color.duration)
            view?.setSaveEnabled(false, 0.3f)
        }
    }

    /**
     * The caller keeps the Disposable to cancel the pending save.
     */
    fun onAddBreak(): Disposable {
        return async(userService.addBreak(startTime, endTime, userProfileId)) {
            router.finish()
        }
    }
}
