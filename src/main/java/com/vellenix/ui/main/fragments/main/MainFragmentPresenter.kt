/*
 * Drives a time-tracking screen of a week pager, a day pager, a month calendar and per-day lists
 * of time entries, for either the signed-in user or a selected team member. initPagers sets up a
 * day-index space that runs backwards from the last day of the anchor week. startLoad fetches one
 * week at a time through userSvc, splits entries at midnight and stores them per day in
 * timeEntries. It then pushes totals, titles and button states to the view. Bus events, timer
 * start/stop, account changes and a timer running over 12 hours (long-timer mode, which re-anchors
 * the pagers on the timer's start day) all feed back into that load path; withRouter and
 * attachView must come before any other call.
 */
package com.vellenix.ui.main.fragments.main

import com.vellenix.R
import com.vellenix.VelleNixApplication
import com.vellenix.core.Details
import com.vellenix.core.OnAccountChangedEvent
import com.vellenix.core.Role
import com.vellenix.core.StartTimerRequest
import com.vellenix.core.TimeEntry
import com.vellenix.core.services.IUserService
import com.vellenix.ui.base.BasePresenter
import com.vellenix.ui.main.IMainRouter
import com.vellenix.ui.time.entry.fragments.edit.EditTimeEntryPresenter
import com.vellenix.utils.DateUtils
import com.vellenix.utils.MonthDisplayHelper
import com.vellenix.utils.RxBus
import com.vellenix.utils.TimePickerAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.joda.time.Days
import org.joda.time.LocalDateTime
import java.util.Calendar
import java.util.Date

/**
 * Most view calls go through a safe call on the nullable view field, which detachView nulls, so
 * callbacks arriving after detach update nothing; is24HourFormat only picks the clock pattern used
 * when binding entry rows.
 */
class MainFragmentPresenter(private val userSvc: IUserService, private val rxBus: RxBus,
                            private var is24HourFormat: Boolean) : BasePresenter(userSvc) {

    /**
     * Every week/day index conversion below multiplies or divides by this.
     */
    private val DAYS_IN_WEEK = 7
    /**
     * Event names sent to VelleNixApplication.trackEvent after a successful start or stop.
     */
    private val TIMER_STARTED_ACTION = "Timer Started"
    private val TIMER_STOPPED_ACTION = "Timer Stopped"

    var view: IView? = null
    /**
     * Set by withRouter; any routing call before that throws because the property is lateinit.
     */
    private lateinit var router: IMainRouter
    /**
     * Fixed lower bound: the calendar's minimum date and the year calculateStartInterval lays its
     * first month grid from.
     */
    private val startDate = LocalDateTime(2000, 1, 1, 0, 0)
    /**
     * Both bounds are assigned only in initPagers; endTimeInterval is the origin of the global day
     * index, where global index n is the day n days before the endTimeInterval day.
     */
    private lateinit var startTimeInterval: LocalDateTime
    private lateinit var endTimeInterval: LocalDateTime
    /**
     * Kept so a newer week load can dispose the previous one before starting; getScopeTask plays
     * the same role for account-data requests.
     */
    private var getTimeEntryTask: Disposable? = null
    private var getScopeTask: Disposable? = null
    private var eventListener: Disposable? = null
    /**
     * Global index of the anchor day passed to initPagers; offset is set equal to it, so a pager
     * day index is global index minus offset, 0 is the anchor day, 1 the day before, and negatives
     * are later days in the anchor week.
     */
    private var todayIndex = 0
    /**
     * Pager day index (see offset) of the selected day; also the key into timeEntries.
     */
    private var currentDayIndex = 0
    /**
     * Week pager position: 0 is the week ending at endTimeInterval, and each step up is one week
     * older.
     */
    private var currentWeekIndex = 0
    private var offset = 0
    private var isMultiSelectionMode = false
    private var longTimerMode = false
    private var longTimeEntry: TimeEntry? = null
    /**
     * True while the user is swiping the day pager, false after a week-pager swipe or any
     * programmatic jump; when true, loads skip the progress indicator and the selection recompute.
     */
    private var onDaysSwipe = false
    /**
     * Marks a day-pager move caused by a tap, so onDayChanged skips its week-sync logic once and
     * then clears the flag.
     */
    private var selectDayManually = false
    /**
     * Set while a week or account request is in flight; onSelectDay ignores taps meanwhile.
     */
    private var isLoading = false
    /**
     * Time of the last refresh or bus tick; compared with today to detect that midnight has
     * passed.
     */
    private var now = Date()
    /**
     * The first-week-day value the current intervals were built with, so checkFirstWeekDay can
     * tell when the account setting changed.
     */
    private var firstWeekDay = 1
    /**
     * Pager day index a pending goToDate wants once the week pager settles; -1 means none, and
     * startLoad resets it.
     */
    private var goToDateIndex = -1
    /**
     * True when the week pager moved to a higher, older position; picks which end of the new week
     * gets selected.
     */
    private var swipeRight = true
    /**
     * Keyed by pager day index: a missing key means still loading, a null value means the load
     * failed, and an empty list means no entries; onBindDayHolder shows progress, error or empty
     * view from these three states.
     */
    private var timeEntries: MutableMap<Int, MutableList<TimeEntryChecked>?> = mutableMapOf()
    /**
     * Gate for onResume: only a true value triggers an account refresh and reload, and onResume
     * clears it.
     */
    private var updateTimeEntries = true
    /**
     * True until the first successful account fetch in onResume; it controls the fetch argument
     * and the one-time view.updateAccount call.
     */
    private var firstRun = true
    /**
     * -1 means the user's own tracking; any other value is a team member's profile id, which turns
     * isMember on.
     */
    var userProfileId = -1
    /**
     * How many days back from the anchor day remain editable; -1 means no limit (see
     * isEditableDay).
     */
    var editableDays = -1

    /**
     * Returns this so construction and router wiring can be chained.
     */
    fun withRouter(router: IMainRouter): MainFragmentPresenter {
        this.router = router
        return this
    }

    /**
     * Order matters: fields and timer button state are set first, then the bus subscription, then
     * initPagers, which needs userProfileId already set to choose member or own layout.
     */
    fun attachView(view: IView, userProfileId: Int) {
        super.attachView(view)
        this.view = view
        this.userProfileId = userProfileId
        if (userSvc.timer.isStarted) {
            view.showStopTimer()
        } else {
            view.showStartTimer()
        }
        view.calendarSetMonthTitles(getMonthTitles())
        view.calendarSetArrows(R.drawable.ic_arrow_left, R.drawable.ic_arrow_right)
        // Arms the next onResume to fetch account data and reload.
        updateTimeEntries = true
        // Bus events arrive on the main thread: a Calendar tick goes to onUpdateTime and an
        // account switch to onAccountChanged; other event types are ignored.
        eventListener = rxBus.toObservable().observeOn(AndroidSchedulers.mainThread()).subscribe {
            when (it) {
                is Calendar -> onUpdateTime(it)
                is OnAccountChangedEvent -> onAccountChanged()
            }
        }
        initPagers(Date())
    }

    /**
     * Rebuilds the whole index space around currentDay and resets week and day selection to 0; it
     * does not load data, so callers follow it with startLoad or a refresh.
     */
    private fun initPagers(currentDay: Date) {
        view?.recreateAdapters()
        if (isMember()) {
            // Si el role es REGULAR se ocultan funcionalidades:
            // - Micro Breaks
            // - Time bar
            // - Botones START/FIX
            if (userSvc.activeAccount?.role == Role.REGULAR) {
                view?.setFixTimerButtonsEnabled(false)
                view?.hideTimeBar()
                view?.setBreakEnabled(false)
            } else {
                view?.showTimeBar()
                view?.setFixTimerButtonsEnabled(true)
                view?.setBreakEnabled(true)
            }
            // Muestra el nombre del usuario seleccionado
            val member = userSvc.scope.members.find { it.userProfileId == userProfileId }
            view?.showMember(member?.userName ?: "")
        } else {
            // Se está viendo el TimeTracking propio
            view?.hideMember()
            view?.showTimeBar()
            view?.setFixTimerButtonsEnabled(true)
        }
        // Position 0 of both pagers is the anchor, so selection is reset before the sizes change.
        currentWeekIndex = 0
        currentDayIndex = 0
        firstWeekDay = getUserFirstWeekDay()
        // Start is the first grid cell of the earliest month; end is the last day, at 23:59:59, of
        // the week containing currentDay.
        startTimeInterval = calculateStartInterval(firstWeekDay)
        endTimeInterval = calculateEndInterval(firstWeekDay, currentDay)
        // Days.daysBetween counts whole days, and integer division drops any partial week.
        val countDays = Days.daysBetween(startTimeInterval, endTimeInterval).days
        val countWeeks = countDays / DAYS_IN_WEEK
        // Example: anchor Wednesday 10:00 with the week ending Saturday 23:59:59 gives 3 whole
        // days, so todayIndex and offset are 3 and the day pager begins at the anchor.
        todayIndex = getDayIndexByDate(LocalDateTime(currentDay))
        offset = todayIndex
        // Subtracting offset leaves out the later days of the anchor week, so the day pager's
        // position 0 is the anchor day itself.
        view?.setDaysSize(countDays - offset)
        view?.setWeeksSize(countWeeks)
        view?.setToday(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
        view?.calendarSetMinimumDate(startDate.toDate())
        view?.calendarSetMaximumDate(currentDay)
        view?.calendarSetFirstDayOfWeek(firstWeekDay)
        view?.calendarSetSelectedDate(currentDay)
        // In long-timer mode the decorated date is the timer's start day, drawn with the
        // long-timer selector.
        view?.calendarSetDecorator(currentDay, if (longTimerMode) R.drawable.circle_long_timer_selector else R.drawable.circle_today_selector)
    }

    override fun detachView() {
        super.detachView()
        timeEntries = mutableMapOf()
        longTimerMode = false
        longTimeEntry = null
        onDaysSwipe = false
        // The bus subscription, the account request and the week request are disposed, and
        // entries and long-timer state are reset so the next attach starts fresh.
        eventListener?.dispose()
        getScopeTask?.dispose()
        getTimeEntryTask?.dispose()
        // Cleared last, so dispose callbacks and stray results see no view.
        view = null
    }

    /**
     * Lets the host arm or skip the account refresh and reload done by the next onResume.
     */
    fun setUpdateTimeEntries(update: Boolean) {
        this.updateTimeEntries = update
    }

    /**
     * Position p covers global indices p*7 to p*7+6; firstDayIndex converts the newest of them to
     * a pager index, and labels run from the newest day backwards.
     */
    fun onBindWeekHolder(holder: IView.IWeekView, position: Int) {
        var date = endTimeInterval.minusWeeks(position)
        val firstDayIndex: Int = position * DAYS_IN_WEEK - offset
        holder.setFirstDayIndex(firstDayIndex)
        holder.setLongTimerMode(longTimerMode)
        for (dayIndex in 0..DAYS_IN_WEEK - 1) {
            holder.setWeekDay(dayIndex, DateUtils.toWeek().format(date.toDate()).toUpperCase())
            date = date.minusDays(1)
            val enableIndex = firstDayIndex + dayIndex
            if (position == 0) {
                val offsetIndex = getOffsetIndex(firstDayIndex)
                // Example with offset 3 at position 0: firstDayIndex is -3 and offsetIndex 0, so
                // pager indices -3..-1 (days after the anchor) are disabled and 0..3 enabled; the
                // first test can never be true because enableIndex never drops below
                // firstDayIndex.
                holder.setDayEnabled(enableIndex, firstDayIndex > enableIndex || offsetIndex <= enableIndex)
            } else {
                holder.setDayEnabled(enableIndex, true)
            }
        }
    }

    /**
     * Maps the three timeEntries states to one visible indicator each; a loaded day also reports
     * its row count.
     */
    fun onBindDayHolder(holder: IView.IDayView, position: Int) {
        if (timeEntries.containsKey(position)) {
            holder.showProgress(false)
            if (timeEntries[position] != null) {
                val size = timeEntries[position]!!.size
                holder.setTimeEntrySize(size)
                holder.showEmptyView(size == 0)
                holder.showErrorView(false)
            } else {
                holder.showEmptyView(false)
                holder.showErrorView(true)
            }
        } else {
            holder.showErrorView(false)
            holder.showEmptyView(false)
            holder.showProgress(true)
        }
    }

    /**
     * Expects timeEntries[dayIndex] to be loaded, since the !! throws on a missing or failed day;
     * the row adapter only asks for positions within setTimeEntrySize.
     */
    fun onBindTimeEntryHolder(holder: IView.ITimeEntryView, dayIndex: Int, position: Int) {
        val timeEntry = timeEntries[dayIndex]!![position]
        var startTimeText: String
        var endTimeText: String
        val startTime = timeEntry.data.startTime
        val endTime = timeEntry.data.endTime
        if (is24HourFormat) {
            startTimeText = DateUtils.toTime().format(startTime)
            endTimeText = DateUtils.toTime().format(endTime)
        } else {
            startTimeText = DateUtils.toAmPmTime().format(startTime)
            endTimeText = DateUtils.toAmPmTime().format(endTime)
        }
        // Keeps scope tags, in scope order, whose ids appear in the entry's tagIds.
        val tags = userSvc.scope.tags
                .filter { tag -> timeEntry.data.tagIds!!.contains(tag.tagId) }
                .map { t -> t.tagName }
        holder.setDayIndex(dayIndex)
        holder.setDescription(timeEntry.data.description)
        // A running entry shows only its start time plus a label; long-timer mode uses the red
        // long label, otherwise the now label, green when viewing a member.
        if (timeEntry.data.isActive && longTimerMode) {
            endTimeText = startTimeText
            holder.setTime(endTimeText, R.string.time_is_long)
            holder.setDurationColor(R.color.red)
        } else if (timeEntry.data.isActive) {
            endTimeText = startTimeText
            holder.setTime(endTimeText, R.string.time_is_now)
            holder.setDurationColor(if (isMember()) R.color.green else R.color.gray_900)
        } else {
            holder.setTime(startTimeText, endTimeText)
            holder.setDurationColor(R.color.gray_900)
        }
        // For a running entry endTime is pushed forward by onUpdateTime, so this duration grows
        // with each bus tick.
        holder.setDuration(DateUtils.getDuration(endTime.time - startTime.time))
        holder.setIsActive(timeEntry.data.isActive)
        holder.setProjectName(timeEntry.data.projectName ?: "")
        // The per-row start/stop control appears only on the user's own tracking.
        holder.showStartStop(!isMember())
        holder.setBillable(timeEntry.data.billable)
        if (tags.isEmpty()) {
            holder.showTags(false)
        } else {
            holder.showTags(true)
            holder.setTags(tags)
        }
        holder.showSelectable(isMultiSelectionMode, isMember())
        holder.setChecked(timeEntry.isChecked)
    }

    /**
     * Ignored while loading or in multi-selection, so the selected day cannot change under a
     * pending load or a set of checked rows.
     */
    fun onSelectDay(weekIndex: Int, dayIndex: Int) {
        if (!isLoading && !isMultiSelectionMode) {
            // Set before setCurrentDay so the day-pager callback this triggers is recognised as a
            // tap rather than a swipe.
            selectDayManually = true
            currentDayIndex = dayIndex
            view?.setCurrentDay(currentDayIndex, true)
            checkMultiSelection()
            checkAddTimeEntry()
            updateSelectedDay(weekIndex, dayIndex)
        }
    }

    /**
     * Fires after the week pager settles; the old holder is cleared so its selection marks do not
     * linger.
     */
    fun onWeekChanged(oldPosition: Int, newPosition: Int) {
        if (oldPosition != newPosition) {
            swipeRight = newPosition > oldPosition
            currentWeekIndex = newPosition
            view?.clearWeekHolder(oldPosition)
            // A pending goToDate target wins: it is selected and passed to startLoad so that day
            // stays selected after the week arrives.
            if (goToDateIndex != -1) {
                updateSelectedDay(currentWeekIndex, goToDateIndex)
                startLoad(goToDateIndex)
            } else {
                // A week change caused by a day swipe crossing a week edge picks the nearest day
                // of the new week before loading.
                if (onDaysSwipe) {
                    updateSelectedDayIndex()
                    updateSelectedDay(currentWeekIndex, currentDayIndex)
                }
                startLoad()
            }
        }
    }

    /**
     * Keeps the week pager in line with day swipes: if the new day lies outside the current week,
     * only the week is moved, and onWeekChanged then selects and loads.
     */
    fun onDayChanged(oldPosition: Int, newPosition: Int) {
        if (oldPosition == newPosition) {
            // Same position means the pager only re-settled, so a pending tap flag is simply
            // cleared.
            selectDayManually = false
        } else {
            currentDayIndex = newPosition
            if (selectDayManually) {
                selectDayManually = false
            } else {
                // Example with offset 3: pager day 4 is global 7, which is past the anchor week's
                // last global index 6, so week 0 moves to week 1.
                if (currentWeekIndex == 0 && getOffsetIndex(currentDayIndex) > (DAYS_IN_WEEK - 1)) {
                    view?.let {
                        ++currentWeekIndex
                        it.setCurrentWeek(currentWeekIndex, true)
                    }
                } else if (getOffsetIndex(currentDayIndex) < (currentWeekIndex * DAYS_IN_WEEK)) {
                    view?.let {
                        if (currentWeekIndex != 0) --currentWeekIndex
                        it.setCurrentWeek(currentWeekIndex, true)
                    }
                } else if (getOffsetIndex(currentDayIndex) > (currentWeekIndex * (DAYS_IN_WEEK) + (DAYS_IN_WEEK - 1))) {
                    view?.let {
                        ++currentWeekIndex
                        it.setCurrentWeek(currentWeekIndex, true)
                    }
                } else {
                    // Day stayed inside the loaded week, so only selection and button states need
                    // refreshing.
                    updateSelectedDay(currentWeekIndex, currentDayIndex)
                    checkAddTimeEntry()
                    checkMultiSelection()
                }
            }
        }
    }

    /**
     * Disabled in long-timer mode, where the pagers are anchored on the timer's start day and not
     * on today.
     */
    fun onToday() {
        if (!longTimerMode) {
            goToDate(Date(), false)
        }
    }

    /**
     * Switches back to the user's own tracking (userProfileId -1), clears every day and leaves
     * multi-selection and long-timer mode without reloading, then fetches account data before
     * rebuilding.
     */
    private fun onAccountChanged() {
        userProfileId = -1
        timeEntries = mutableMapOf()
        view?.hideCalendar()
        view?.showProgress()
        onDaysSwipe = false
        isLoading = true
        getScopeTask?.dispose()
        view?.enableBottomBar(false, isMember(), false)
        hideMultiSelection(true)
        offLongTimerMode(false)
        // The true argument is the same value onResume passes on every run after the first.
        getScopeTask = async(userSvc.getAccountData(true), {
            editableDays = userSvc.activeAccount?.editableDays ?: -1
            view?.lockPagerScroll(false)
            checkFirstWeekDay()
            goToDate(Date(), true)
        }, {
            // initPagers always sets offset equal to todayIndex, so this selects pager day 0.
            onErrorLoading(todayIndex - offset)
        })
    }

    /**
     * Example with offset 3: a date 10 days before the anchor has global index 13, pager index 10
     * and week 13 / 7 = 1; if week 1 is not current, the target is parked in goToDateIndex and the
     * week pager is moved.
     */
    fun goToDate(date: Date, reloadCurrentWeek: Boolean) {
        onDaysSwipe = false
        view?.hideCalendar()
        val dayIndex = getDayIndexByDate(LocalDateTime(date)) - offset
        val weekIndex = (offset + dayIndex) / DAYS_IN_WEEK
        if (weekIndex == currentWeekIndex) {
            currentDayIndex = dayIndex
            // Always true in this branch.
            view?.setCurrentDay(currentDayIndex, currentWeekIndex == weekIndex)
            updateSelectedDay(currentWeekIndex, currentDayIndex)
            if (reloadCurrentWeek) {
                startLoad()
            }
        } else {
            // onWeekChanged picks this up after the week pager moves and both selects the day and
            // loads the week.
            goToDateIndex = dayIndex
            view?.clearWeekHolder(currentWeekIndex)
            view?.setCurrentWeek(weekIndex, false)
        }
        checkMultiSelection()
        checkAddTimeEntry()
    }

    /**
     * dayIndex is a pager index; it is converted to a global index for the date, while the pagers
     * and timeEntries use it as is.
     */
    private fun updateSelectedDay(weekIndex: Int, dayIndex: Int) {
        val selectedDate = getDateByIndex(getOffsetIndex(dayIndex))
        view?.calendarSetSelectedDate(selectedDate.toDate())
        view?.setSelectedDay(weekIndex, dayIndex, true)
        val enableBreak: Boolean
        if (longTimerMode) {
            enableBreak = false
            view?.setBreakEnabled(enableBreak)
            view?.setTitle(DateUtils.toMonth().format(selectedDate.toDate()))
        } else {
            // Breaks need at least one entry on the day; for a member the signed-in account's role
            // decides, and for own tracking the day must be editable.
            enableBreak = if ((timeEntries[dayIndex]?.size ?: 0) > 0) {
                if (isMember()) { // Si se ve el TimeTracking de miembro...
                    // ...la opción de micro-breaks dependerá del role del usuario autenticado y no del
                    // miembro seleccionado. Solo habilitar si el usuario autenticado no es REGULAR.
                    userSvc.activeAccount?.role != Role.REGULAR
                } else { // Se está viendo el TimeTracking propio
                    // ...la opción de micro-breaks dependerá de si el día seleccionado es editable.
                    isEditableDay(dayIndex)
                }
            } else {
                false
            }
            view?.setBreakEnabled(enableBreak)
            // Pager index 0 is the anchor day and 1 the day before, hence the today and yesterday
            // titles outside long-timer mode.
            when (dayIndex) {
                0 -> view?.setTitle(R.string.today)
                1 -> view?.setTitle(R.string.yesterday)
                else -> view?.setTitle(DateUtils.toMonth().format(selectedDate.toDate()))
            }
        }
    }

    /**
     * Takes a global index (offset already added), counting days back from endTimeInterval.
     */
    private fun getDateByIndex(dayIndex: Int): LocalDateTime {
        return endTimeInterval.minusDays(dayIndex)
    }

    /**
     * Returns a global index; whole days only, so any time of day on a given date maps to the same
     * index.
     */
    private fun getDayIndexByDate(date: LocalDateTime): Int {
        val partial = LocalDateTime(date)
        return Days.daysBetween(partial, endTimeInterval).days
    }

    /**
     * Pager index to global index.
     */
    private fun getOffsetIndex(dayIndex: Int): Int {
        return offset + dayIndex
    }

    /**
     * Builds a month grid for January of startDate's year; if its top-left cell lies outside that
     * month, the helper steps back a month so the year and month match that cell's day.
     */
    private fun calculateStartInterval(firstDayOfWeek: Int): LocalDateTime {
        val mdh = MonthDisplayHelper(startDate.year, 0, firstDayOfWeek)
        val isWithinCurrentMonth = mdh.isWithinCurrentMonth(0, 0)
        var firstVisibleDay = mdh.getDayAt(0, 0)
        if (!isWithinCurrentMonth) {
            mdh.previousMonth()
        }
        return LocalDateTime(mdh.year, mdh.month + 1, firstVisibleDay, 0, 0, 0)
    }

    /**
     * Takes the last cell of the grid row holding the end date; if that cell belongs to the next
     * month, the helper is advanced so year and month match the cell's day.
     */
    private fun calculateEndInterval(firstDayOfWeek: Int, end: Date): LocalDateTime {
        val endCalendar = LocalDateTime(end)
        val mdh = MonthDisplayHelper(endCalendar.year, endCalendar.monthOfYear - 1, firstDayOfWeek)
        val isWithinCurrentMonth = mdh.isWithinCurrentMonth(mdh.getRowOf(endCalendar.dayOfMonth), DAYS_IN_WEEK - 1)
        var lastVisibleDay = mdh.getDayAt(mdh.getRowOf(endCalendar.dayOfMonth), DAYS_IN_WEEK - 1)
        if (!isWithinCurrentMonth) {
            mdh.nextMonth()
        }
        return LocalDateTime(mdh.year, mdh.month + 1, lastVisibleDay, 23, 59, 59)
    }

    /**
     * Sums end minus start of the day's entries; in long-timer mode the running entry counts as 0
     * and is stored in longTimeEntry, which is the only place that field gets set.
     */
    private fun calculateDuration(dayIndex: Int): Long {
        return (timeEntries[dayIndex]
                ?.map { timeEntry ->
                    if (timeEntry.data.isActive && longTimerMode) {
                        longTimeEntry = timeEntry.data
                        return@map 0L
                    } else {
                        (timeEntry.data.endTime.time - timeEntry.data.startTime.time)
                    }
                }?.sum() ?: 0L)
    }

    /**
     * If the date changed since the last refresh (outside long-timer mode), the pagers are
     * re-anchored on today before reloading.
     */
    fun onRefresh() {
        if (!longTimerMode && !DateUtils.isToday(now)) {
            initPagers(Date())
            now = Date()
        }
        // Right after initPagers currentDayIndex is 0, so the reload then selects the anchor day.
        startLoad(currentDayIndex)
    }

    /**
     * Runs only when armed and outside multi-selection; the pager is locked until the account data
     * returns.
     */
    fun onResume() {
        if (!isMultiSelectionMode && updateTimeEntries) {
            updateTimeEntries = false
            view?.showProgress()
            view?.lockPagerScroll(true)
            isLoading = true
            getScopeTask?.dispose()
            view?.enableBottomBar(false, isMember(), isEditableDay(currentDayIndex))
            // Passes false on the first run and true afterwards; the first success also calls
            // view.updateAccount once.
            getScopeTask = async(userSvc.getAccountData(!firstRun), {
                if (firstRun) {
                    view?.updateAccount()
                }
                firstRun = false
                checkFirstWeekDay()
                view?.lockPagerScroll(false)
                editableDays = userSvc.activeAccount?.editableDays ?: -1
                onRefresh()
            }, {
                onErrorLoading(-1)
            })
        }
    }

    fun onPrepareOptionsMenu() =
            view?.setSortType(userSvc.isDescending)

    /**
     * Writes the total for each of the seven days of the current week, oldest pager index last,
     * with the given hours:minutes pattern.
     */
    private fun updateTimes() {
        val firstDayOfWeekIndex = currentWeekIndex * DAYS_IN_WEEK - offset
        for (i in 0..DAYS_IN_WEEK - 1) {
            view?.setWeekDayTime(currentWeekIndex, firstDayOfWeekIndex + i, DateUtils.getDuration(calculateDuration(firstDayOfWeekIndex + i), "%1d:%02d"))
        }
    }

    /**
     * Chooses the selected day after a week change; the result is a pager index.
     */
    private fun updateSelectedDayIndex() {
        var lastDayIndexHasTime = -1
        var firstDayIndexHasTime = -1
        if (onDaysSwipe) {
            // Example with offset 3 after a day swipe into week 1: right gives 7 - 3 = 4, the
            // newest day of that week; left gives 7 + 6 - 3 = 10, its oldest day.
            if (swipeRight) {
                currentDayIndex = currentWeekIndex * DAYS_IN_WEEK - offset
            } else {
                currentDayIndex = currentWeekIndex * DAYS_IN_WEEK + (DAYS_IN_WEEK - 1) - offset
            }
        } else {
            val firstDayOfWeekIndex = currentWeekIndex * DAYS_IN_WEEK - (offset)
            if (currentWeekIndex == 0) {
                // Week 0 always returns to the anchor day.
                currentDayIndex = todayIndex - offset
            } else if (swipeRight) {
                (0..DAYS_IN_WEEK - 1).asSequence()
                        .filter { lastDayIndexHasTime == -1 && timeEntries[firstDayOfWeekIndex + it]?.size ?: 0 > 0 }
                        .forEach { lastDayIndexHasTime = firstDayOfWeekIndex + it }
                currentDayIndex = if (lastDayIndexHasTime == -1)
                    currentWeekIndex * DAYS_IN_WEEK - offset
                else
                    lastDayIndexHasTime
            } else {
                (DAYS_IN_WEEK - 1 + firstDayOfWeekIndex downTo firstDayOfWeekIndex).asSequence()
                        .filter { firstDayIndexHasTime == -1 && timeEntries[it]?.size ?: 0 > 0 }
                        .forEach { firstDayIndexHasTime = it }
                currentDayIndex = if (firstDayIndexHasTime == -1)
                    currentWeekIndex * DAYS_IN_WEEK + (DAYS_IN_WEEK - 1) - offset
                else firstDayIndexHasTime
            }
        }
    }

    /**
     * -1 means no fixed selection: updateDaysIndexes then picks one with updateSelectedDayIndex.
     */
    private fun startLoad() {
        startLoad(-1)
    }

    /**
     * Member view is on exactly when a member profile id is set.
     */
    private fun isMember() =
            userProfileId != -1

    /**
     * Loads the seven days of currentWeekIndex, from the start of its oldest day to the end of its
     * newest day, and stores one list per pager index.
     */
    private fun startLoad(selectedDayIndex: Int) {
        var startDay = DateUtils.toStartDay(getDateByIndex(currentWeekIndex * DAYS_IN_WEEK + (DAYS_IN_WEEK - 1)))
        // In long-timer mode the anchor is the timer's start day, so week 0 is fetched up to the
        // end of today to include the running entry.
        val time = if (longTimerMode && currentWeekIndex == 0) {
            DateUtils.toEndDay(LocalDateTime.now())
        } else {
            DateUtils.toEndDay(getDateByIndex(currentWeekIndex * DAYS_IN_WEEK))
        }
        isLoading = true
        goToDateIndex = -1
        getTimeEntryTask?.dispose()
        // Example with offset 3 and week 0: the oldest day has global index 6, so dayIndex is 3
        // and the loop fills pager indices 3 down to -3 while startDay moves forward one day per
        // step.
        val dayIndex = getDayIndexByDate(startDay) - offset
        if (!onDaysSwipe) {
            view?.showProgress()
        }
        getTimeEntryTask = async(userSvc.getTimeEntries(startDay.toDate(), time.toDate(), getCurrentUserProfileId()), {
            for (index in dayIndex downTo dayIndex - DAYS_IN_WEEK + 1) {
                // Entries are split at midnight first, so each slice lands on its own day by start
                // time; the !! requires a non-null result on success.
                timeEntries[index] = timeEntryKnife(it!!)
                        .filter { timeEntry -> DateUtils.isSameDay(timeEntry.startTime, startDay.toDate()) }
                        .map { timeEntry -> TimeEntryChecked(false, timeEntry) }
                        .toMutableList()
                startDay = startDay.plusDays(1)
            }
            // Sorted before any view refresh so rows and checks share one order.
            sort()
            if (!onDaysSwipe) {
                updateDaysIndexes(selectedDayIndex)
            }
            view?.updateDays()
            updateTimes()
            // Runs after updateTimes: on entering long-timer mode it re-anchors and reloads, and
            // that second load's updateTimes is what records longTimeEntry.
            checkLongTimer()
            checkMultiSelection()
            checkAddTimeEntry()
            if (userSvc.timer.isStarted) {
                view?.showStopTimer()
            } else {
                view?.showStartTimer()
            }
            view?.hideProgress()
            isLoading = false
        }, {
            onErrorLoading(selectedDayIndex)
        })
    }

    /**
     * Marks as failed (null) only days with no key yet, so lists loaded earlier keep their data
     * and the pager still leaves the loading state.
     */
    private fun onErrorLoading(selectedDayIndex: Int) {
        var startDay = DateUtils.toStartDay(getDateByIndex(currentWeekIndex * DAYS_IN_WEEK + (DAYS_IN_WEEK - 1)))
        val dayIndex = getDayIndexByDate(startDay) - offset
        for (index in dayIndex downTo dayIndex - DAYS_IN_WEEK + 1) {
            if (!timeEntries.containsKey(index)) {
                timeEntries.put(index, null)
            }
            startDay = startDay.plusDays(1)
        }
        view?.lockPagerScroll(false)
        view?.hideProgress()
        isLoading = false
        updateDaysIndexes(selectedDayIndex)
        view?.updateDays()
        updateTimes()
    }

    /**
     * An explicit index is kept as is; otherwise one is derived from swipe direction and which
     * days have entries.
     */
    private fun updateDaysIndexes(selectedDayIndex: Int) {
        if (selectedDayIndex != -1) {
            currentDayIndex = selectedDayIndex
        } else {
            updateSelectedDayIndex()
        }
        view?.setCurrentDay(currentDayIndex, false)
        updateSelectedDay(currentWeekIndex, currentDayIndex)
    }

    /**
     * Over 12 hours: breaks, add and edit are disabled and the fix panel shown, with discard
     * offered only to REGULAR roles; entering the mode once re-anchors the pagers on the timer
     * start and reloads.
     */
    private fun checkLongTimer() {
        if (isLongTimer()) {
            view?.setBreakEnabled(false)
            view?.showFixTimerView(isMember(), userSvc.activeAccount?.role == Role.REGULAR)
            view?.enableBottomBar(false, isMember(), false)
            if (!longTimerMode) {
                longTimerMode = true
                initPagers(userSvc.timer.startTime)
                startLoad()
            }
        } else {
            view?.enableBottomBar(true, isMember(), isEditableDay(currentDayIndex))
            view?.hideFixTimerView(isMember())
            offLongTimerMode(true)
        }
    }

    /**
     * No-op unless long-timer mode is on; it re-anchors on today, and reload picks whether to
     * fetch right away or leave that to the caller.
     */
    private fun offLongTimerMode(reload: Boolean) {
        if (longTimerMode) {
            longTimerMode = false
            onDaysSwipe = false
            view?.enableBottomBar(true, isMember(), isEditableDay(currentDayIndex))
            view?.hideFixTimerView(isMember())
            longTimeEntry = null
            initPagers(Date())
            if (reload) {
                startLoad()
            }
        }
    }

    /**
     * Compares wall-clock milliseconds, so 12 hours and 1 millisecond since the start already
     * counts.
     */
    private fun isLongTimer(): Boolean {
        return userSvc.timer.isStarted && Date().time - userSvc.timer.startTime.time > DateUtils.HOUR_IN_MILLIS * 12
    }

    /**
     * Entries within one day, and the running entry in long-timer mode, are kept whole; any other
     * entry crossing midnight is split into one slice per day.
     */
    private fun timeEntryKnife(listEntries: List<TimeEntry>): List<TimeEntry> {
        val destination = mutableListOf<TimeEntry>()
        for (timeEntry in listEntries) {
            val startTime = LocalDateTime(timeEntry.startTime)
            var slicing: MutableList<TimeEntry> = mutableListOf()
            if (DateUtils.isSameDay(timeEntry.startTime, timeEntry.endTime) || (timeEntry.isActive && longTimerMode)) {
                slicing.add(timeEntry)
            } else {
                slicing = timeEntrySlicer(startTime, timeEntry, slicing).toMutableList()
            }
            destination.addAll(slicing)
        }
        return destination
    }

    /**
     * Recursive, one call per day spanned: the first slice ends at the end of the start day and is
     * inactive, middle days become full-day inactive slices, and the last slice starts at midnight
     * and keeps the original end and active flag. Example: Mon 22:00 to Wed 02:00 gives Mon 22:00
     * to end of Mon, all of Tue, and Wed 00:00 to 02:00.
     */
    private fun timeEntrySlicer(subDate: LocalDateTime, timeEntry: TimeEntry, slicing: MutableList<TimeEntry>): List<TimeEntry> {
        var subDate = subDate
        val timeEntrySlice = timeEntry.copy()
        if (slicing.isEmpty()) {
            timeEntrySlice.endTime = DateUtils.toEndDay(subDate).toDate()
            timeEntrySlice.isActive = false
            slicing.add(timeEntrySlice)
        } else {
            subDate = subDate.plusDays(1)
            if (DateUtils.isSameDay(subDate, LocalDateTime(timeEntry.endTime))) {
                timeEntrySlice.startTime = DateUtils.toStartDay(subDate).toDate()
                val dateEnd = timeEntry.endTime
                // An entry ending exactly at midnight would leave a zero-length last slice, which
                // is dropped.
                if (timeEntrySlice.startTime.time != dateEnd.time) {
                    slicing.add(timeEntrySlice)
                }
                return slicing
            } else {
                timeEntrySlice.startTime = DateUtils.toStartDay(subDate).toDate()
                timeEntrySlice.endTime = DateUtils.toEndDay(subDate).toDate()
                timeEntrySlice.isActive = false
                slicing.add(timeEntrySlice)
            }
        }
        return timeEntrySlicer(subDate, timeEntry, slicing)
    }

    /**
     * Formats the first of each month of the current year with DateUtils.toMMMM and upper-cases
     * the result, so index 0 is January.
     */
    private fun getMonthTitles(): Array<String> {
        val monthTitles = Array(12) { "" }
        var calendar = Calendar.getInstance()
        calendar.set(Calendar.MONTH, 0)
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        for (i in 0..11) {
            monthTitles[i] = DateUtils.toMMMM().format(calendar.time).toUpperCase()
            calendar.add(Calendar.MONTH, 1)
        }
        return monthTitles
    }

    /**
     * Without an entry this starts a blank timer; with one it copies description, project, tags
     * and billable flag, and tagIds must not be null.
     */
    fun onStartTimer(timeEntry: TimeEntry? = null) {
        view?.showTimerActionButtonProgressBar()
        // Jumps to today first so the new running entry shows up on the selected day after the
        // reload.
        onToday()
        val request =
                if (timeEntry == null) {
                    StartTimerRequest(Details(), Date())
                } else {
                    StartTimerRequest(Details(timeEntry.description, timeEntry.projectId), Date(),
                            isStarted = true,
                            tagsIdentifiers = timeEntry.tagIds!!,
                            isBillable = timeEntry.billable)
                }
        async(userSvc.startTimer(request), { timer ->
            VelleNixApplication.trackEvent(TIMER_STARTED_ACTION, "")
            view?.showStopTimer()
            val startedTimer = timer!!
            // A new blank timer opens the editor for the running entry, while continuing an
            // existing entry only reloads.
            if (timeEntry == null) {
                val entry = TimeEntry(startedTimer.details.description, null, startedTimer.details.projectId, -1,
                        startedTimer.startTime, Date(), startedTimer.isBillable,
                        startedTimer.isStarted, startedTimer.tagsIds)
                router.showEditTimeEntry(entry, EditTimeEntryPresenter.Mode.SAVE_TIMER, getCurrentUserProfileId(), isMember(), isEditableDay(currentDayIndex),
                        ArrayList(timeEntries[currentDayIndex]?.map { it.data }.orEmpty()))
            } else {
                onRefresh()
            }
        }, {
            view?.showStartTimer()
        })
    }

    /**
     * Buttons return to the prior state on failure; on success the reload picks up the stopped
     * entry.
     */
    fun onStopTimer() {
        view?.showTimerActionButtonProgressBar()
        async(userSvc.stopTimer(), { timer ->
            VelleNixApplication.trackEvent(TIMER_STOPPED_ACTION, "")
            view?.showStartTimer()
            onRefresh()
        }, {
            view?.showStopTimer()
        })
    }

    /**
     * Only rows that are not running can be restarted, and none during multi-selection or
     * long-timer mode.
     */
    fun onStartTimer(dayIndex: Int, position: Int) {
        if (!isMultiSelectionMode) {
            if (longTimerMode) { // Si le doy al player de una entrada mientras entro al modo LongTimer debo mostrarle un mensaje
                view?.showError(R.string.long_timer_error)
            } else {
                val timeEntry = timeEntries[dayIndex]!![position]
                if (!timeEntry.data.isActive) {
                    onStartTimer(timeEntry.data)
                }
            }
        }
    }

    /**
     * Multi-selection is closed without clearing checks, so the filter below still sees the
     * checked rows.
     */
    fun bulkDelete() {
        hideMultiSelection(false)
        async(userSvc.deleteTimeEntries(timeEntries[currentDayIndex]!!.filter { it.isChecked }.map { it.data }, getCurrentUserProfileId()), {
            onRefresh()
        })
    }

    /**
     * Checked rows are copied to the router before hideMultiSelection runs.
     */
    fun bulkEdit() {
        router.showBulkEditTimeEntry(ArrayList(timeEntries[currentDayIndex]!!.filter { it.isChecked }.map { it.data }), getCurrentUserProfileId(), isMember(), isEditableDay(currentDayIndex))
        hideMultiSelection(false)
    }

    /**
     * resetData clears checks on the current day only; other days keep their flags.
     */
    fun hideMultiSelection(resetData: Boolean) {
        isMultiSelectionMode = false
        if (resetData) {
            timeEntries[currentDayIndex]?.forEach { it.isChecked = false }
        }
        view?.enablePullToRefresh(true)
        view?.hideMultiSelection()
        view?.updateTimeEntriesAdapter(currentDayIndex)
    }

    fun showMultiSelection(enableBulkActions: Boolean) {
        isMultiSelectionMode = true
        view?.enablePullToRefresh(false)
        view?.enableBulkActions(enableBulkActions)
        view?.showMultiSelection()
        view?.updateTimeEntriesAdapter(currentDayIndex)
    }

    /**
     * In long-timer mode only the running row opens the fix screen; elsewhere a click opens the
     * editor, in timer mode for the running entry, or toggles the row while multi-selection is on.
     */
    fun onClickTimeEntry(position: Int, dayIndex: Int, isChecked: Boolean) {
        val timeEntry = timeEntries[dayIndex]!![position]
        if (longTimerMode) {
            if (timeEntry.data.isActive) {
                router.showFixTimer(longTimeEntry!!, getCurrentUserProfileId())
            } else {
                view?.showError(R.string.long_timer_error)
            }
        } else if (!isMultiSelectionMode) {
            val mode = if (timeEntries[dayIndex]!![position].data.isActive)
                EditTimeEntryPresenter.Mode.SAVE_TIMER
            else
                EditTimeEntryPresenter.Mode.EDIT_TIME_ENTRY
            router.showEditTimeEntry(timeEntries[dayIndex]!![position].data, mode, getCurrentUserProfileId(), isMember(), isEditableDay(currentDayIndex), ArrayList(timeEntries[currentDayIndex]!!.map { it.data }))
        } else {
            setItemChecked(position, isChecked)
        }
    }

    /**
     * Toggles the long-pressed row on the current day and enters multi-selection if it is not on
     * yet.
     */
    fun onLongClickTimeEntry(position: Int) {
        val isChecked = !timeEntries[currentDayIndex]!![position].isChecked
        setItemChecked(position, isChecked)
        if (!isMultiSelectionMode) {
            showMultiSelection(true)
        } else {
            view?.updateTimeEntriesAdapter(currentDayIndex)
        }
    }

    /**
     * Passes the day's earliest and latest entries in start order; with descending sort the list's
     * last item is the earliest, so the arguments are swapped to keep that order.
     */
    fun getAddTimeEntryData() {
        val timePickerAdapter = TimePickerAdapter()
        val timeEntryList = timeEntries[currentDayIndex]
        when {
            timeEntryList == null -> {
                timePickerAdapter.setupAdapter(null, null, getDateByIndex(getOffsetIndex(currentDayIndex)).toDate().time, isTodaySelected())
            }
            timeEntryList.isEmpty() -> {
                timePickerAdapter.setupAdapter(null, null, getDateByIndex(getOffsetIndex(currentDayIndex)).toDate().time, isTodaySelected())
            }
            else -> {
                if (userSvc.isDescending) {
                    timePickerAdapter.setupAdapter(timeEntryList.last().data, timeEntryList.first().data, getDateByIndex(getOffsetIndex(currentDayIndex)).toDate().time, isTodaySelected())
                } else {
                    timePickerAdapter.setupAdapter(timeEntryList.first().data, timeEntryList.last().data, getDateByIndex(getOffsetIndex(currentDayIndex)).toDate().time, isTodaySelected())
                }
            }
        }
        // The picker's chosen range becomes a blank entry opened in add mode, along with that
        // day's existing entries.
        timePickerAdapter.getState { startDate, endDate, _, _ ->
            val data = TimeEntry("", null, null, -1, Date(startDate), Date(endDate), false, false, emptyList())
            router.showEditTimeEntry(data, EditTimeEntryPresenter.Mode.ADD_TIME_ENTRY, getCurrentUserProfileId(), isMember(), isEditableDay(currentDayIndex), ArrayList(timeEntries[currentDayIndex]?.map { it.data }.orEmpty()))
        }
    }

    /**
     * Replaces the row with a copy holding the new flag; bulk actions stay enabled while any row
     * on the day is checked.
     */
    private fun setItemChecked(position: Int, isChecked: Boolean) {
        val list = timeEntries[currentDayIndex]
        list?.set(position, list[position].copy(isChecked = isChecked))
        if (list?.any { it.isChecked } == true) {
            view?.enableBulkActions(true)
        } else {
            view?.enableBulkActions(false)
        }
    }

    /**
     * offset equals todayIndex, so this is true only on pager day 0.
     */
    private fun isTodaySelected(): Boolean {
        return todayIndex - offset == currentDayIndex
    }

    /**
     * Example with editableDays 7: pager days 0 through 7 are editable and day 8 is not; -1 allows
     * all days.
     */
    private fun isEditableDay(dayIndex: Int) =
            editableDays == -1 || editableDays >= dayIndex

    /**
     * While the entry list scrolls the pagers are locked, except in multi-selection, where the
     * lock state is left untouched.
     */
    fun onScrollTimeEntries() {
        if (!isMultiSelectionMode) {
            view?.lockPagerScroll(true)
        }
    }

    fun onEndScrollTimeEntries() {
        if (!isMultiSelectionMode) {
            view?.lockPagerScroll(false)
        }
    }

    /**
     * Puts the calendar back on the selected day after it was hidden.
     */
    fun onCalendarHid() {
        val selectedDate = getDateByIndex(getOffsetIndex(currentDayIndex))
        view?.calendarSetSelectedDate(selectedDate.toDate())
    }

    /**
     * Needs longTimeEntry, which is only recorded by calculateDuration during a long-timer load;
     * on success long-timer mode ends with a reload.
     */
    fun onDiscardTimer() {
        view?.showProgress()
        async(userSvc.deleteTimeEntries(listOf(longTimeEntry!!), getCurrentUserProfileId()), {
            view?.hideProgress()
            offLongTimerMode(true)
        }, {
            view?.hideProgress()
        })
    }

    /**
     * Same dependency on longTimeEntry as onDiscardTimer.
     */
    fun onFixTimer() {
        router.showFixTimer(longTimeEntry!!, getCurrentUserProfileId())
    }

    /**
     * Flips the sort order shared through userSvc and re-sorts the loaded days in place without
     * refetching.
     */
    fun onSort() {
        userSvc.isDescending = !userSvc.isDescending
        sort()
        view?.setSortType(userSvc.isDescending)
        view?.updateDays()
    }

    /**
     * Passes the entry with the latest start time: first in descending order, last in ascending.
     */
    fun onAddBreak() {
        if (userSvc.isDescending) {
            router.showAddBreak(timeEntries[currentDayIndex]!!.first().data, getCurrentUserProfileId())
        } else {
            router.showAddBreak(timeEntries[currentDayIndex]!!.last().data, getCurrentUserProfileId())
        }
    }

    /**
     * Replaces the value of each existing key; failed days stay null.
     */
    private fun sort() {
        timeEntries.forEach {
            timeEntries.put(
                    it.key,
                    if (userSvc.isDescending) {
                        it.value?.sortedByDescending { entry -> entry.data.startTime }?.toMutableList()
                    } else {
                        it.value?.sortedBy { entry -> entry.data.startTime }?.toMutableList()
                    })
        }
    }

    /**
     * Each tick pushes the end of running entries to now; if midnight passed while viewing week 0
     * outside long-timer mode, the pagers are re-anchored and reloaded, otherwise only displays
     * and the long-timer check update.
     */
    private fun onUpdateTime(calendar: Calendar) {
        timeEntries.forEach {
            it.value?.forEach {
                if (it.data.isActive) {
                    it.data.endTime = Date()
                }
            }
        }
        if (!longTimerMode && currentWeekIndex == 0 && !DateUtils.isToday(now)) {
            var selectedIndex = currentDayIndex
            initPagers(Date())
            // After re-anchoring every older day shifts one pager index up, so the previous
            // selection is kept by adding 1, unless it was already the anchor day.
            if (selectedIndex != 0) {
                selectedIndex++
            }
            startLoad(selectedIndex)
        } else {
            view?.updateDays()
            updateTimes()
            checkLongTimer()
        }
        now = calendar.time
    }

    /**
     * Multi-selection needs entries on the selected day and long-timer mode off.
     */
    private fun checkMultiSelection() {
        val mode = !longTimerMode && (timeEntries[currentDayIndex]?.size ?: 0) > 0
        view?.enableMultiSelection(mode, isEditableDay(currentDayIndex))
    }

    /**
     * Adding is allowed only outside long-timer mode and on an editable day.
     */
    private fun checkAddTimeEntry() {
        view?.enableAddTimeEntry(!longTimerMode && isEditableDay(currentDayIndex))
    }

    /**
     * Rebuilds the pagers when the account's first week day no longer matches the intervals, since
     * the week boundaries depend on it.
     */
    private fun checkFirstWeekDay() {
        if (firstWeekDay != getUserFirstWeekDay()) {
            initPagers(Date())
        }
    }

    /**
     * Adds 1 to the account value, so a missing account gives 2.
     */
    private fun getUserFirstWeekDay() =
            (userSvc.activeAccount?.firstWeekDay ?: 1) + 1

    /**
     * Screen contract the presenter drives; the nested interfaces are the week, day and row
     * holders passed to the bind methods.
     */
    interface IView : BasePresenter.IBaseView {

        fun setToday(today: Int)
        fun recreateAdapters()
        fun calendarSetMonthTitles(monthTitles: Array<String>)
        fun calendarSetArrows(prevDrawableResId: Int, nextDrawableResId: Int)
        fun calendarSetMinimumDate(date: Date)
        fun calendarSetMaximumDate(date: Date)
        fun calendarSetFirstDayOfWeek(dayOfWeek: Int)
        fun calendarSetSelectedDate(date: Date)
        fun calendarSetDecorator(date: Date, drawableResId: Int)
        fun showProgress()
        fun hideProgress()
        fun showCalendar()
        fun hideCalendar()
        fun clearWeekHolder(index: Int)
        fun setDaysSize(daysSize: Int)
        fun setCurrentDay(dayIndex: Int, isSameWeekPosition: Boolean)
        fun setCurrentWeek(weekIndex: Int, daySelected: Boolean)
        fun setSelectedDay(weekIndex: Int, dayIndex: Int, notifyAdapter: Boolean)
        fun enableMultiSelection(enable: Boolean, isEditable: Boolean)
        fun updateTimeEntriesAdapter(currentDayIndex: Int)
        fun updateWeeks()
        fun setWeekDayTime(weekIndex: Int, dayIndex: Int, timeAt: String)
        fun setBreakEnabled(enable: Boolean)
        fun setTitle(title: String)
        fun setTitle(resId: Int)
        fun lockPagerScroll(lock: Boolean)
        fun enableAddTimeEntry(enable: Boolean)
        fun enablePullToRefresh(enable: Boolean)
        fun hideMultiSelection()
        fun showMultiSelection()
        fun enableBulkActions(enable: Boolean)
        fun enableBottomBar(show: Boolean, isMember : Boolean, isEditable: Boolean)
        fun updateDays()
        fun setSortType(isDescending: Boolean)
        fun setWeeksSize(countWeeks: Int)
        fun updateAccount()
        fun setFixTimerButtonsEnabled(enabled: Boolean)
        fun showFixTimerView(isMember: Boolean, enableDiscard: Boolean)
        fun hideFixTimerView(isMember: Boolean)
        fun showStartTimer()
        fun showStopTimer()
        fun showTimerActionButtonProgressBar()

        fun hideTimeBar()
        fun showTimeBar()

        fun showMember(memberName: String)
        fun hideMember()

        interface ITimeEntryView {
            fun showStartStop(show: Boolean)
            fun setDescription(description: String)
            fun setProjectName(projectName: String)
            fun setDuration(duration: String)
            fun setTime(startTime: String, endTime: String)
            fun setTime(startTime: String, resId: Int)
            fun setDurationColor(color: Int)
            fun setDayIndex(dayIndex: Int)
            fun setIsActive(isActive: Boolean)
            fun setBillable(billable: Boolean)
            fun setTags(tags: List<String>)
            fun showTags(show: Boolean)
            fun showSelectable(isSelectable: Boolean, isMember : Boolean)
            fun setChecked(isChecked: Boolean)
        }

        interface IDayView {
            fun setTimeEntrySize(size: Int)
            fun showProgress(show: Boolean)
            fun showEmptyView(show: Boolean)
            fun showErrorView(show: Boolean)
            fun notifyDataSetChanged()
        }

        interface IWeekView {
            fun setFirstDayIndex(firstDay: Int)
            fun setWeekDay(index: Int, text: String)
            fun setWeekDayTime(index: Int, text: String)
            fun setDayEnabled(enableIndex: Int, enabled: Boolean)
            fun setLongTimerMode(longTimerMode: Boolean)
            fun clear()
            fun setSelectedDayByIndex(dayIndex: Int)
        }
    }

    /**
     * Pairs an entry with its multi-selection check state; setItemChecked swaps in copies and does
     * not change the flag in place.
     */
    data class TimeEntryChecked(var isChecked: Boolean,
                                var data: TimeEntry)

    /**
     * Called by the view when a week-pager swipe starts, so the next week change loads with
     * progress shown and the selection recomputed.
     */
    fun onWeeksSwipe() {
        onDaysSwipe = false
    }

    /**
     * Called by the view when a day-pager swipe starts; onWeekChanged then picks the nearest day
     * of the new week.
     */
    fun onDaysSwipe() {
        onDaysSwipe = true
    }

    /**
     * Requests and router calls go to the selected member when one is set, otherwise to the
     * signed-in user.
     */
    private fun getCurrentUserProfileId() =
            if (isMember())
                userProfileId
            else
                userSvc.user.userProfileId
}
