/*
 * Presenter for editing several time entries at once: editTimeEntries must run before attachView,
 * because attachView calls initView, which reads the lateinit newTimeEntries list. The setters
 * change every wrapped entry the same way and raise the matching flag, and initView reads only the
 * first entry's flags to choose between a shared value and a "different" placeholder. save sends
 * the edited data and delete sends the original entries to the user service, and both then finish
 * through the router, which withRouter must set first.
 */
package com.vellenix.ui.time.entry.fragments.edit

import com.vellenix.R
import com.vellenix.core.TimeEntry
import com.vellenix.core.services.IUserService
import com.vellenix.ui.base.BasePresenter
import com.vellenix.ui.time.entry.ITimeEntryRouter

class BulkEditTimeEntryPresenter(val userSvc: IUserService): BasePresenter(userSvc), IEditTimeEntryPresenter {


    /**
     * The entries as passed in; delete sends these, not the wrapped ones.
     */
    private lateinit var oldTimeEntries: List<TimeEntry>
    private lateinit var newTimeEntries: List<EditableTimeEntry>
    lateinit var router: ITimeEntryRouter
    private var view: IEditTimeEntryView? = null
    private var userProfileId: Int = 0

    fun editTimeEntries(timeEntries: Array<TimeEntry>) {
        this.oldTimeEntries = timeEntries.toList()
        // Each wrapper starts with all four flags false, so the view first shows placeholders for
        // every field.
        this.newTimeEntries = timeEntries.map { EditableTimeEntry(it) }
    }

    override fun withRouter(router: ITimeEntryRouter): BulkEditTimeEntryPresenter {
        this.router = router
        return this
    }

    override fun showStartTimePicker() {
    }

    override fun showEndTimePicker() {
    }

    override fun showDurationTimePicker() {
    }

    override fun setTimeEntryStartTime(startTime: Long) {
    }

    override fun setTimeEntryEndTime(endTime: Long) {
    }

    override fun setTimeEntryDuration(hourOfDay: Int, minute: Int) {
    }


    override fun removeTimeUpdates() {
    }

    override fun onContinue() {
    }


    override fun attachView(view: IEditTimeEntryView, userProfileId: Int, editable: Boolean) {
        super.attachView(view)
        this.view = view
        this.userProfileId = userProfileId
        // Needs newTimeEntries set, and with first() it needs at least one entry.
        initView()
    }

    private fun initView() {
        view?.showTimes(false)


        view?.setTitle(R.string.edit_time_entries_title, newTimeEntries.size)

        // Checking only the first entry is enough, since every setter raises the flag on all
        // entries together.
        if (newTimeEntries.first().projectsReset) {
            view?.setProject(newTimeEntries[0].data.projectName)
        } else {
            view?.setProject(R.string.edit_time_entry_different_projects)
        }

        if (newTimeEntries.first().descriptionReset) {
            view?.setDescription(newTimeEntries[0].data.description)
        } else {
            view?.setDescription(R.string.edit_time_entry_different_descriptions)
        }

        if (newTimeEntries.first().billableReset) {
            val billable = newTimeEntries[0].data.billable
            // Looks up the first entry's project in scope; an unknown or null id finds nothing, so
            // the project counts as not billable.
            val project = userSvc.scope.projects.firstOrNull { it.id == newTimeEntries[0].data.projectId }
            view?.setIsBillable(billable, project?.isBillable ?: false)
        } else {
            view?.setIsBillable(false, false)
        }

        if (newTimeEntries.first().tagsReset) {
            // Gathers tag objects across all entries; entries tagged [1,2] and [2,3] give tags 1,
            // 2, 2, 3, which distinctBy reduces to 1, 2, 3.
            val tags = newTimeEntries.flatMap { entry ->
                userSvc.scope.tags.filter { entry.data.tagIds!!.contains(it.tagId) }
            }

            val distinctTags = tags.distinctBy { it.tagId }
            view?.setTags(distinctTags.map { it.tagName })
        } else {
            view?.setTags(listOf())
        }
    }

    override fun showProject() {
        router.showProject()
    }

    override fun showDescription() {
        router.showTaskDescription()
    }

    override fun showTags() {
        router.showTags(listOf())
    }

    override fun setTimeEntryIsBillable(isBillable: Boolean) {
        newTimeEntries.forEach {
            it.billableReset = true
            it.data.billable = isBillable
        }
    }

    override fun save() {
        // router.finish runs in the callback, after the edit call completes.
        async (userSvc.editTimeEntries(newTimeEntries.map { it.data }, userProfileId)) {
            router.finish()
        }
    }

    override fun delete() {
        async(userSvc.deleteTimeEntries(oldTimeEntries, userProfileId)) {
            router.finish()
        }
    }

    /**
     * Choosing a project also marks every entry billable and raises its billable flag, so the
     * billable toggle shows as set after a project change.
     */
    override fun setTimeEntryProjectId(projectId: Int?) {
        newTimeEntries.forEach {
            it.projectsReset = true
            it.billableReset = true
            it.data.billable = true
            it.data.projectId = projectId
            val project = userSvc.scope.projects.firstOrNull { p -> p.id == projectId }
            // Null when projectId is null or not found in scope.
            it.data.projectName = project?.name
        }
    }

    override fun setTimeEntryDescription(description: String) {
        newTimeEntries.forEach {
            it.descriptionReset = true
            it.data.description = description
        }
    }

    override fun setTimeEntryTagsIds(tagIds: List<Int>) {
        newTimeEntries.forEach {
            it.tagsReset = true
            it.data.tagIds = tagIds
        }
    }


    override fun detachView() {
        super.detachView()
        // Clearing the view makes the view?. calls no-ops until the next attachView.
        this.view = null
    }


    /**
     * Pairs an entry with flags that record which fields were set in this editing session; a false
     * flag makes initView show the "different" placeholder or an empty value.
     */
    data class EditableTimeEntry(
            var data: TimeEntry,
            var billableReset: Boolean = false,
            var projectsReset: Boolean = false,
            var descriptionReset: Boolean = false,
            var tagsReset: Boolean = false
    )
}
