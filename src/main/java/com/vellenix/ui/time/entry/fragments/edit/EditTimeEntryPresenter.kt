/*
 * Drives the screen for adding, editing or saving a time entry or a running timer, keeping the
 * user's unsaved changes in a working copy. editTimeEntry has to run before attachView: it stores
 * the mode and the day's entries, makes two copies of the entry and builds a TimePickerAdapter
 * from its start and end. Start, end and duration edits go through the adapter, whose callback
 * returns the reconciled start, end, duration and error flag; these are written back to the copy
 * and shown in the view. save checks for contained entries, then onContinue picks the service call
 * by mode and finishes through the router.
 */
package com.vellenix.ui.time.entry.fragments.edit

import com.vellenix.R
import com.vellenix.VelleNixApplication
import com.vellenix.core.Role
import com.vellenix.core.TimeEntry
import com.vellenix.core.services.IUserService
import com.vellenix.ui.base.BasePresenter
import com.vellenix.ui.time.entry.ITimeEntryRouter
import com.vellenix.utils.DateUtils
import com.vellenix.utils.RxBus
import com.vellenix.utils.TimePickerAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.Calendar
import java.util.Date
import kotlin.math.abs

class EditTimeEntryPresenter(private val userSvc: IUserService,
                             private val rxBus: RxBus,
                             private var is24HourFormat: Boolean) : BasePresenter(userSvc), IEditTimeEntryPresenter {
    private val TIME_EDITED_ACTION = "Time Edited"

    /**
     * Decides the title, whether delete is shown, the overlap discount in save and which service
     * call onContinue makes. Editing the end of an active timer switches it to SAVE_TIMER_STOP.
     */
    private lateinit var mode: Mode
    private lateinit var newTimeEntry: TimeEntry
    /**
     * Snapshot left as loaded. EDIT_TIME_ENTRY sends it next to the new copy, and delete removes
     * it, so unsaved edits never change which entry is deleted.
     */
    private lateinit var oldTimeEntry: TimeEntry
    /**
     * Read only by save's overlap count.
     */
    private lateinit var dayTimeEntries: List<TimeEntry>

    private var view: IEditTimeEntryView? = null

    /**
     * Set only for active entries and released by removeTimeUpdates.
     */
    private var timeListener: Disposable? = null

    private var userProfileId: Int = -1

    private var timePickerAdapter: TimePickerAdapter? = null

    lateinit var router:ITimeEntryRouter

    override fun withRouter(router: ITimeEntryRouter): EditTimeEntryPresenter {
        this.router = router
        return this
    }

    enum class Mode {
        SAVE_TIMER,
        SAVE_TIMER_STOP,
        ADD_TIME_ENTRY,
        EDIT_TIME_ENTRY
    }


    /**
     * Both copies start equal; only newTimeEntry receives later edits. Calling attachView before
     * this leaves the lateinit fields unset and the adapter null, so the view would never be
     * filled.
     */
    fun editTimeEntry(timeEntry: TimeEntry, mode: Mode, dayTimeEntries: List<TimeEntry>) {

        this.mode = mode
        this.dayTimeEntries = dayTimeEntries

        this.oldTimeEntry = timeEntry.copy()
        this.newTimeEntry = timeEntry.copy()

        timePickerAdapter = TimePickerAdapter(newTimeEntry.startTime.time, newTimeEntry.endTime.time)
        timePickerAdapter?.setupAdapter()
    }

    /**
     * The start, end and duration arrive from the adapter rather than from the entry. When isError
     * is true the duration shows as zero and saving is disabled.
     */
    private fun initView(startTime: Long, endTime: Long, duration: Long, isError:Boolean) {

        if (this.mode == Mode.ADD_TIME_ENTRY) {
            view?.showDelete(false)
            view?.setTitle(R.string.add_time_entry_title)
        } else {
            view?.showDelete(true)
            view?.setTitle(R.string.edit_time_entry_title)
        }

        view?.setDescription(newTimeEntry.description.takeIf { it.isNotEmpty() })

        // Shows only the names of scope tags whose ids are in the entry. A null tagIds list throws
        // here.
        view?.setTags(userSvc.scope.tags.filter { tag -> newTimeEntry.tagIds!!.contains(tag.tagId) }.map{tag -> tag.tagName})

        val project = userSvc.scope.projects.find { project -> project.id == newTimeEntry.projectId }
        view?.setProject(project?.name)

        // The second argument is the project's own billable flag. It falls back to false when the
        // project id matches no project in scope.
        view?.setIsBillable(newTimeEntry.billable, project?.isBillable ?: false)

        view?.setDescription(newTimeEntry.description.takeIf { it.isNotEmpty() })

        view?.setTags(userSvc.scope.tags.filter { tag -> newTimeEntry.tagIds!!.contains(tag.tagId) }.map{tag -> tag.tagName})

        view?.setStartTime(if (is24HourFormat) DateUtils.toTime().format(startTime)
                    else DateUtils.toAmPmTime().format(startTime))

        view?.setEndTime(if (is24HourFormat) DateUtils.toTime().format(endTime)
        else DateUtils.toAmPmTime().format(endTime))

        view?.setDuration(DateUtils.getDuration(if(isError) 0 else duration), isError)

        view?.setSaveEnabled(!isError)

        //if it is timer subscribe to time updates
        if (newTimeEntry.isActive) {
            // While the entry is active, each Calendar event posted on the bus is handled on the
            // main thread and moves the end time through updateTime. Other event types are
            // ignored.
            timeListener = rxBus
                    .toObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {event -> when (event) {
                        is Calendar -> updateTime(event)
                    } }
        }
    }

    override fun removeTimeUpdates() {
        timeListener?.dispose()
    }

    override fun attachView(view: IEditTimeEntryView, userProfileId: Int, editable:Boolean) {
        super.attachView(view)
        this.view = view
        this.userProfileId = userProfileId

        // The entry's dates are replaced with the adapter's values before the view is filled, so
        // pickers opened later start from the same times.
        timePickerAdapter?.getState {
            startTime, endTime, duration, isError ->
            newTimeEntry.startTime = Date(startTime)
            newTimeEntry.endTime = Date(endTime)
            initView(startTime, endTime, duration, isError)
        }

        // The screen becomes read-only when the caller forbids editing, or when a REGULAR-role
        // user views another profile's entry.
        if (!editable || (userSvc.user.userProfileId != userProfileId && userSvc.activeAccount?.role == Role.REGULAR)) {
            view.setTitle(R.string.view_time_entry_title)
            view.disableUI()
        }
    }

    private fun updateTime(calendar: Calendar){
        val time: Long = calendar.timeInMillis

        // Live ticks ignore the adapter's error flag and always show a valid duration. They also
        // move the end and duration pickers so an open picker follows the timer.
        timePickerAdapter?.setEndTime(time) { _, newEndTime, newDuration, _ ->
            newTimeEntry.endTime = Date(newEndTime)
            view?.setEndTime(if (is24HourFormat) DateUtils.toTime().format(newEndTime)
                else DateUtils.toAmPmTime().format(newEndTime))
            view?.setDuration(DateUtils.getDuration(newDuration), false)

            view?.updateEndTimePicker(newEndTime)
            view?.updateDurationTimePicker(DateUtils.getHours(newDuration), DateUtils.getMinutes(newDuration))
        }
    }

    override fun showStartTimePicker() {
        view?.showStartTimePicker(newTimeEntry.startTime.time)
    }

    override fun showEndTimePicker() {
        view?.showEndTimePicker(newTimeEntry.endTime.time)
    }

    override fun showDurationTimePicker() {
        // abs keeps the duration picker non-negative even if the end precedes the start.
        val duration = abs(newTimeEntry.endTime.time - newTimeEntry.startTime.time)
        view?.showDurationTimePicker(DateUtils.getHours(duration), DateUtils.getMinutes(duration))
    }

    override fun showProject() {
        router.showProject()
    }

    override fun showDescription() {
        router.showTaskDescription()
    }

    override fun showTags() {
        router.showTags(newTimeEntry.tagIds!!)
    }

    override fun save() {
        // Counts only day entries lying wholly inside the new range. Entries that merely cross its
        // edges are not counted.
        val count: Int = dayTimeEntries.count {
            entry -> newTimeEntry.startTime.time <= entry.startTime.time
                && newTimeEntry.endTime.time >= entry.endTime.time
        }

        // Outside ADD_TIME_ENTRY one match is discounted as the entry being saved. For example,
        // editing to 9:00–11:00 with day entries 9:00–10:00 and 10:00–11:00 gives a count of 2,
        // then 1, so the warning reports 1. A count of 0 continues directly.
        val countForOverlapping =
                if (count > 0 && mode != Mode.ADD_TIME_ENTRY) count - 1 else count

        if (countForOverlapping == 0) onContinue()
        else view?.showWarning(countForOverlapping)
    }

    override fun onContinue(){
        when (mode) {
            Mode.SAVE_TIMER -> {
                // A running timer that is only being saved keeps running through
                // editActiveTimeEntry.
                userSvc.editActiveTimeEntry(newTimeEntry, userProfileId).async{router.finish()}
            }
            Mode.SAVE_TIMER_STOP -> {
                userSvc.editTimeEntry(newTimeEntry, userProfileId).async {router.finish()}
            }
            Mode.ADD_TIME_ENTRY -> {
                userSvc.addTimeEntry(newTimeEntry, userProfileId).async {router.finish()}
            }
            Mode.EDIT_TIME_ENTRY -> {
                // This mode alone passes both snapshots and records the analytics event before
                // finishing.
                userSvc.editTimeEntry(oldTimeEntry, newTimeEntry, userProfileId).async {
                    VelleNixApplication.trackEvent(TIME_EDITED_ACTION, "")
                    router.finish()
                }
            }
        }
    }

    override fun delete() {
        userSvc.deleteTimeEntries(listOf(oldTimeEntry), userProfileId).async( data = {router.finish()})
    }

    override fun setTimeEntryDescription(description: String) {
        newTimeEntry.description = description
    }

    override fun setTimeEntryProjectId(projectId: Int?) {
        newTimeEntry.projectId = projectId
        // Choosing a project resets billable to that project's default. It is false for a null id
        // or an unknown project.
        newTimeEntry.billable = userSvc.scope.projects.find { project -> project.id == projectId }?.isBillable ?: false
    }

    override fun setTimeEntryStartTime(startTime: Long) {
        timePickerAdapter?.setStartTime(startTime){
            newStartTime, _, newDuration, isError ->
            newTimeEntry.startTime = Date(newStartTime)

            view?.setDuration(DateUtils.getDuration(if(isError) 0 else newDuration), isError)
            view?.setStartTime(if (is24HourFormat) DateUtils.toTime().format(startTime)
                    else DateUtils.toAmPmTime().format(startTime))
            view?.setSaveEnabled(!isError)
        }
    }

    override fun setTimeEntryEndTime(endTime: Long) {
        timePickerAdapter?.setEndTime(endTime){
            _, newEndTime, newDuration, isError ->
            newTimeEntry.endTime = Date(newEndTime)

            // A changed end on a running timer turns the save into a stop, so onContinue calls
            // editTimeEntry instead of editActiveTimeEntry.
            if (newTimeEntry.isActive) mode = Mode.SAVE_TIMER_STOP

            view?.setDuration(DateUtils.getDuration(if(isError) 0 else newDuration), isError)
            view?.setEndTime(if (is24HourFormat) DateUtils.toTime().format(endTime)
                    else DateUtils.toAmPmTime().format(endTime))
            view?.setSaveEnabled(!isError)
        }
    }

    override fun setTimeEntryDuration(hourOfDay: Int, minute: Int) {
        // Converts hours and minutes to milliseconds; 1 h 30 min gives (60 + 30) × 60 × 1000 =
        // 5,400,000. The adapter may move the start as well as the end, so both are written back.
        timePickerAdapter?.setDuration((hourOfDay * 60 + minute) * 60 * 1000L){
            newStartTime, newEndTime, newDuration, isError ->
            newTimeEntry.startTime = Date(newStartTime)
            newTimeEntry.endTime = Date(newEndTime)
            view?.setStartTime(if (is24HourFormat) DateUtils.toTime().format(newStartTime)
                    else DateUtils.toAmPmTime().format(newStartTime))
            view?.setEndTime(if (is24HourFormat) DateUtils.toTime().format(newEndTime)
                    else DateUtils.toAmPmTime().format(newEndTime))
            view?.setDuration(DateUtils.getDuration(if(isError) 0 else newDuration), isError)
            view?.setSaveEnabled(!isError)
        }
    }

    override fun setTimeEntryIsBillable(isBillable: Boolean) {
        newTimeEntry.billable = isBillable
    }

    override fun setTimeEntryTagsIds(tagIds: List<Int>) {
        newTimeEntry.tagIds = tagIds
    }

    override fun detachView() {
        super.detachView()
        // Clearing the view lets later async callbacks and bus events run without touching a
        // detached screen.
        view = null
    }


}
