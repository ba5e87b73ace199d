/*
 * Drives a screen for correcting a time entry's end. attachView fills the view from a TimeEntry,
 * picks a default end and subscribes to Calendar ticks from RxBus. onEndDateChanged and
 * onEndTimeChanged both lead to onUpdate, which recomputes the duration and repaints the end, the
 * duration and the save button. The shared flags isFirstStart, endDateEnabled and isFixed decide
 * what it shows. attachView must run first, because it sets the lateinit fields.
 */
package com.vellenix.ui.fixTimer

import com.vellenix.R
import com.vellenix.core.Role
import com.vellenix.core.TimeEntry
import com.vellenix.core.services.IUserService
import com.vellenix.ui.base.BasePresenter
import com.vellenix.utils.DateUtils
import com.vellenix.utils.RxBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class FixTimerPresenter(
    private val userService: IUserService,
    private val rxBus: RxBus,
    private var is24HourFormat: Boolean) : BasePresenter(userService)
{
    private var view: IView? = null
    private var router: IFixTimerRouter? = null
    /**
     * True only until the first onUpdate call, which uses it to pick a default end and to show the
     * duration once.
     */
    private var isFirstStart = true
    private var endDateEnabled = false
    /**
     * Set once the user picks an end time. After that the end time is shown formatted, ticks stop
     * changing the duration and onUpdate shows the duration itself.
     */
    private var isFixed = false
    private var timeListener: Disposable? = null

    private lateinit var startTime: Date
    private lateinit var end: Date
    private lateinit var timeEntry: TimeEntry
    private var userProfileId = 0

    fun attachView(
        view: IView,
        router: IFixTimerRouter,
        timeEntry: TimeEntry,
        userProfileId: Int)
    {
        super.attachView(view)
        this.view = view
        this.router = router
        this.userProfileId = userProfileId

        // endDate keeps the entry's stored end. The first onUpdate measures the duration from it
        // before replacing end with a default.
        val startDate = timeEntry.startTime
        val endDate = timeEntry.endTime
        this.startTime = timeEntry.startTime
        this.timeEntry = timeEntry

        if (timeEntry.projectName != null)
        {
            view.setProjectName(timeEntry.projectName!!)
        }
        else
        {
            view.setNoProject()
        }

        if (timeEntry.description.isEmpty())
        {
            view.setNoDescription()
        }
        else
        {
            view.setTaskDescription(timeEntry.description)
        }

        if (DateUtils.isToday(startDate))
        {
            view.setStartDate(R.string.today)
        }
        else if (DateUtils.isYesterday(startDate))
        {
            view.setStartDate(R.string.yesterday)
        }
        else
        {
            view.setStartDate(DateUtils.toYear().format(startDate))
        }

        val localStartTime = when {
            is24HourFormat -> DateUtils.toTime().format(startDate)
            else -> DateUtils.toAmPmTime().format(startDate)
        }
        view.setStartTime(localStartTime)

        val startCalendar = Calendar.getInstance()
        startCalendar.time = startTime

        // Noon on the start's day. For example, a start at 13:30 is after 12:00, so endDateEnabled
        // becomes true, while a start at 09:00 leaves it false.
        val middleDay = GregorianCalendar(
            startCalendar.get(Calendar.YEAR),
            startCalendar.get(Calendar.MONTH),
            startCalendar.get(Calendar.DAY_OF_MONTH),
            12,
            0,
            0)

        // The end date can only be switched when the timer was started after noon
        endDateEnabled = middleDay.timeInMillis < startCalendar.timeInMillis

        onUpdate(endDate, endDateEnabled, true)

        // Viewing another profile's entry with a REGULAR active account makes the screen
        // read-only.
        if (userService.user.userProfileId != userProfileId)
        {
            val activeAccount = userService.activeAccount
            if (activeAccount?.role == Role.REGULAR)
            {
                view.disableUI()
            }
        }

        // Only Calendar events are handled, on the main thread. The subscription is disposed in
        // detachView.
        timeListener = rxBus.toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it is Calendar)
                {
                    onUpdateTime(it)
                }
            })
    }

    override fun detachView()
    {
        super.detachView()
        timeListener?.dispose()
        view = null
        router = null
    }

    fun onShowEndTime()
    {
        val calendar = Calendar.getInstance()
        calendar.time = end
        view?.showEndTime(
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE))
    }

    /**
     * Toggles the end between the start's day and the next day. An end on the start's day moves
     * forward one day; any other end moves back one. The default arguments leave isFixed
     * unchanged.
     */
    fun onEndDateChanged()
    {
        val endDate = Calendar.getInstance()
        endDate.time = end

        val startDate = timeEntry.startTime
        if (DateUtils.isSameDay(startDate, end))
        {
            endDate.add(Calendar.DATE, 1)
        }
        else
        {
            endDate.add(Calendar.DATE, -1)
        }

        onUpdate(endDate.time)
    }

    /**
     * Keeps the date of end and replaces only the hour and minute. Passing showMask false makes
     * onUpdate set isFixed.
     */
    fun onEndTimeChanged(hourOfDay: Int, minute: Int)
    {
        val endDate = Calendar.getInstance()
        endDate.time = end
        endDate.set(Calendar.HOUR_OF_DAY, hourOfDay)
        endDate.set(Calendar.MINUTE, minute)

        onUpdate(endDate.time, false, false)
    }

    /**
     * The endDateEnabled parameter matters only on the first call; the end date's color and
     * enabled state come from the field.
     */
    private fun onUpdate(endDate: Date, endDateEnabled: Boolean = true, showMask: Boolean = true)
    {
        if (!showMask)
        {
            isFixed = true
        }

        end = endDate

        val endTime = end.time
        val duration = endTime - startTime.time
        var timerValue = DateUtils.getDuration(duration)

        // For example, a start at 08:00 and an end at 21:00 give 13 hours, which is over the
        // limit. So "*" is appended and saving is disabled at alpha 0.3.
        val isFixTimer =
            duration > DateUtils.HOUR_IN_MILLIS * 12 || duration < 0
        if (isFixTimer)
        {
            timerValue += "*"
        }

        val endDateColor =
            if (this.endDateEnabled)
            {
                R.color.gray_900
            }
            else
            {
                R.color.gray_500
            }

        // On the first call, end is replaced after the duration was measured. A start before noon
        // gets an end equal to the start; a later start gets the same clock time on the next day.
        if (isFirstStart)
        {
            if (!endDateEnabled)
            {
                end = startTime
            }
            else
            {
                val nextDay = Calendar.getInstance()
                nextDay.time = startTime
                nextDay.add(Calendar.DATE, 1)
                end = nextDay.time
            }
        }

        if (DateUtils.isToday(end))
        {
            view?.setEndDate(this.endDateEnabled, endDateColor, R.string.today)
        }
        else if (DateUtils.isYesterday(end))
        {
            view?.setEndDate(this.endDateEnabled, endDateColor, R.string.yesterday)
        }
        else
        {
            view?.setEndDate(this.endDateEnabled, endDateColor, DateUtils.toYear().format(end))
        }

        // Until a time is picked, the pattern text itself is shown as a placeholder.
        val localEndTime =
            if (isFixed)
            {
                if (is24HourFormat)
                {
                    DateUtils.toTime().format(end)
                }
                else
                {
                    DateUtils.toAmPmTime().format(end)
                }
            }
            else if (is24HourFormat)
            {
                "hh:mm"
            }
            else
            {
                "h:mm a"
            }

        view?.setEndTime(
            localEndTime,
            when {
                isFixed -> R.color.gray_900
                else -> R.color.duration
            }
        )

        // A negative span shows a zero duration, which also drops the "*". The span still counts
        // as over the limit for the color and the save button.
        if (duration < 0)
        {
            timerValue = DateUtils.getDuration(0)
        }

        // Between the first call and a picked time, the duration is left to onUpdateTime ticks.
        val showDuration = isFirstStart || isFixed

        if (showDuration)
        {
            view?.setDuration(
                timerValue,
                when {
                    isFixTimer -> R.color.duration
                    else -> R.color.gray_900
                }
            )

            view?.setSaveEnabled(!isFixTimer, if (isFixTimer) 0.3f else 1f)
        }

        isFirstStart = false
    }

    /**
     * Returns the subscription from async. The block passed to async finishes the screen via the
     * router.
     */
    fun onDelete(): Disposable
    {
        return async(userService.deleteTimeEntries(listOf(timeEntry), userProfileId))
        {
            router?.finish()
        }
    }

    /**
     * Saves a copy of the entry whose end time is end, passing the original alongside it.
     */
    fun onSave()
    {
        val fixedTimeEntry = timeEntry.copy()
        fixedTimeEntry.endTime = end

        async(userService.editTimeEntry(timeEntry, fixedTimeEntry, userProfileId))
        {
            router?.finish()
        }
    }

    /**
     * Each tick's time minus the start is shown with "*" until an end time is fixed.
     */
    private fun onUpdateTime(calendar: Calendar)
    {
        if (!isFixed)
        {
            view?.setDuration(
                "${DateUtils.getDuration(calendar.timeInMillis - startTime.time)}*",
                R.color.duration)
        }
    }

    /**
     * The overloads of setStartDate and setEndDate take either a string resource id or ready text.
     */
    interface IView : BasePresenter.IBaseView
    {
        fun setSaveEnabled(enabled: Boolean, alpha: Float)
        fun setTaskDescription(taskDescription: String)
        fun setNoDescription()
        fun setProjectName(projectName: String)
        fun setNoProject()
        fun setStartDate(startDate: String)
        fun setStartTime(startTime: String)
        fun setEndDate(enabled: Boolean, textColor: Int, resId: Int)
        fun setEndDate(enabled: Boolean, textColor: Int, endDate: String)
        fun setEndTime(endTime: String, textColor: Int)
        fun setDuration(duration: String, textColor: Int)
        fun setStartDate(resId: Int)
        fun disableUI()
        fun showEndTime(hourOfDay: Int, minute: Int)
    }
}
