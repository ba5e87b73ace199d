/*
 * Reads the launch intent to pick single or bulk editing, hands the entries to the matching
 * presenter, and shows the edit fragment as the root. The project, task and tags screens are shown
 * through the router methods. The showEditTimeEntry overloads write a chosen project, description
 * or tags into currentTimeEntryPresenter and show the edit fragment again. Presenters come from
 * VelleNixApplication and are bound to this activity with withRouter on first use.
 * currentTimeEntryPresenter must be assigned in onCreate before any router method uses it.
 */
package com.vellenix.ui.time.entry

import android.os.Bundle
import android.widget.FrameLayout

import com.vellenix.R
import com.vellenix.VelleNixApplication
import com.vellenix.core.TimeEntry
import com.vellenix.ui.base.ControllerActivity
import com.vellenix.ui.time.entry.fragments.edit.BulkEditTimeEntryPresenter
import com.vellenix.ui.time.entry.fragments.edit.EditTimeEntryFragment
import com.vellenix.ui.time.entry.fragments.edit.EditTimeEntryPresenter
import com.vellenix.ui.time.entry.fragments.edit.IEditTimeEntryPresenter
import com.vellenix.ui.time.entry.fragments.project.ProjectFragment
import com.vellenix.ui.time.entry.fragments.project.ProjectPresenter
import com.vellenix.ui.time.entry.fragments.tags.TagsFragment
import com.vellenix.ui.time.entry.fragments.tags.TagsPresenter
import com.vellenix.ui.time.entry.fragments.task.TaskFragment
import com.vellenix.ui.time.entry.fragments.task.TaskPresenter

class TimeEntryActivity : ControllerActivity(), ITimeEntryRouter {

    /**
     * Lazy, so onCreate touches only the presenter for the chosen mode, and withRouter(this) is
     * never called on the other one.
     */
    private val editSingleTimeEntryPresenter: EditTimeEntryPresenter by lazy {
        VelleNixApplication.editSingleTimeEntryPresenter.withRouter(this)
    }
    private val editBulkTimeEntryPresenter: BulkEditTimeEntryPresenter by lazy {
        VelleNixApplication.editBulkTimeEntryPresenter.withRouter(this)
    }

    val projectPresenter: ProjectPresenter by lazy {
        VelleNixApplication.projectPresenter.withRouter(this)
    }

    val tagsPresenter: TagsPresenter by lazy {
        VelleNixApplication.tagsPresenter.withRouter(this)
    }

    val taskPresenter: TaskPresenter by lazy {
        VelleNixApplication.taskPresenter.withRouter(this)
    }

    /**
     * Assigned in both branches of onCreate; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var currentTimeEntryPresenter: IEditTimeEntryPresenter
    /**
     * Starts at 0 and is replaced in onCreate; getInt also yields 0 when the extra is absent.
     */
    var userProfileId: Int = 0
    var fromTeamView: Boolean = false
    var editable: Boolean = true

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // MODE must hold an IEditTimeEntryPresenter.Mode; any value other than SINGLE goes to the
        // bulk branch.
        if (intent.extras.get(MODE) as IEditTimeEntryPresenter.Mode == IEditTimeEntryPresenter.Mode.SINGLE) {
            val timeEntry = intent.extras.get(TIME_ENTRY_KEY) as TimeEntry
            // Single mode needs three extras: the entry, an EditTimeEntryPresenter.Mode under
            // TIME_ENTRY_MODE, and the day's entries under DAY_TIME_ENTRIES.
            editSingleTimeEntryPresenter.editTimeEntry(timeEntry,
                    intent.extras.get(TIME_ENTRY_MODE) as EditTimeEntryPresenter.Mode,
                    intent.extras.get(DAY_TIME_ENTRIES) as List<TimeEntry>)
            currentTimeEntryPresenter = editSingleTimeEntryPresenter
        } else {
            // In bulk mode TIME_ENTRY_KEY holds a list of entries
            val timeEntries = intent.extras.get(TIME_ENTRY_KEY) as List<TimeEntry>
            // editTimeEntries takes an array, so the list is copied into one.
            editBulkTimeEntryPresenter.editTimeEntries(timeEntries.toTypedArray())
            currentTimeEntryPresenter = editBulkTimeEntryPresenter
        }
        userProfileId = intent.extras.getInt(USER_PROFILE_ID)
        fromTeamView = intent.extras.getBoolean(FROM_TEAM_VIEW, false)
        // A missing EDITABLE extra means the entry can be edited.
        editable = intent.extras.getBoolean(EDITABLE, true)
        // This shows the first screen, only after the presenter and the three fields above are
        // set.
        showEditTimeEntry(userProfileId, editable)
    }

    override val contentView: Int get() = R.layout.activity_controller

    override val fragmentContainerId: Int get() = findViewById<FrameLayout>(R.id.fragmentContainer).id

    override fun showEditTimeEntry(projectId: Int?) {
        currentTimeEntryPresenter.setTimeEntryProjectId(projectId)
        showEditTimeEntry(userProfileId, editable)
    }

    override fun showEditTimeEntry(description: String, projectId: Int?) {
        // A null project id leaves the presenter's project as it is, unlike the one-argument
        // overload, which passes null on.
        if (projectId != null)
            currentTimeEntryPresenter.setTimeEntryProjectId(projectId)

        currentTimeEntryPresenter.setTimeEntryDescription(description)
        showEditTimeEntry(userProfileId, editable)
    }

    override fun showEditTimeEntry(tagsIds: List<Int>) {
        currentTimeEntryPresenter.setTimeEntryTagsIds(tagsIds)
        showEditTimeEntry(userProfileId, editable)
    }

    /**
     * The (Int, Boolean) parameters keep this private overload apart from the public
     * showEditTimeEntry(Int?).
     */
    private fun showEditTimeEntry(userProfileId: Int, editable: Boolean) {
        setRootFragment(EditTimeEntryFragment.newInstance(userProfileId, editable))
    }

    override fun showProject() {
        setRootFragment(ProjectFragment.newInstance(userProfileId, fromTeamView), true)
    }

    override fun showTaskDescription() {
        setRootFragment(TaskFragment(), true)
    }

    override fun showTags(tagIds: List<Int>) {
        // The checked tags are set on the presenter before the tags fragment is created.
        tagsPresenter.initCheckedTags(tagIds)
        setRootFragment(TagsFragment(), true)
    }

    /**
     * Intent extra keys the launching code must fill; MODE and TIME_ENTRY_KEY are read in both
     * modes.
     */
    companion object {
        const val TIME_ENTRY_KEY = "time_entry_key"
        const val TIME_ENTRY_MODE = "time_entry_mode"
        const val MODE = "mode"
        const val DAY_TIME_ENTRIES = "day_time_entries"
        const val USER_PROFILE_ID = "user_profile_id"
        const val FROM_TEAM_VIEW = "from_team_view"
        const val EDITABLE = "editable"
    }
}
