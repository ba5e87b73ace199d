/*
 * Lists the screens the main area can open. MainPresenter.IView extends this interface, so the
 * main view also does the routing. Time-entry screens receive the userProfileId to act on, and the
 * edit screens also receive fromTeamView and editable flags.
 */
package com.vellenix.ui.main

import com.vellenix.core.TimeEntry
import com.vellenix.ui.time.entry.fragments.edit.EditTimeEntryPresenter

import java.util.ArrayList

interface IMainRouter {
    fun showLogin()
    fun showProfile()
    fun showTimeTracking()
    fun showTeamView()
    fun showAddBreak(timeEntry: TimeEntry, userProfileId : Int)
    fun showTimeEntries(userProfileId: Int)
    fun showBulkEditTimeEntry(timeEntries: ArrayList<TimeEntry>, userProfileId : Int, fromTeamView : Boolean, editable : Boolean)
    fun showEditTimeEntry(timeEntry: TimeEntry, timeEntryMode: EditTimeEntryPresenter.Mode, userProfileId : Int, fromTeamView : Boolean, editable : Boolean, dayTimeEntries: ArrayList<TimeEntry>)
    fun showFixTimer(timeEntry: TimeEntry, userProfileId : Int)
}
