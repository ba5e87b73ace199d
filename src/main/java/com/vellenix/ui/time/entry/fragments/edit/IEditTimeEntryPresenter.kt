/*
 * Defines the actions the edit screen can send to its presenter: taps that open pickers or other
 * screens, values chosen in them, save, and delete. attachView and detachView bound the period in
 * which the presenter has a view; the fragment calls them in onResume and onPause. withRouter
 * returns a presenter so it can be chained.
 */
package com.vellenix.ui.time.entry.fragments.edit

import com.vellenix.ui.time.entry.ITimeEntryRouter

interface IEditTimeEntryPresenter
{
  fun showStartTimePicker()
  fun showEndTimePicker()
  fun showDurationTimePicker()
  fun showProject()
  fun showDescription()
  fun showTags()
  fun save()
  fun attachView(view: IEditTimeEntryView, userProfileId: Int, editable: Boolean)
  fun detachView()
  fun withRouter(router: ITimeEntryRouter): IEditTimeEntryPresenter
  fun onContinue()
  fun removeTimeUpdates()
  fun setTimeEntryProjectId(projectId: Int?)
  fun setTimeEntryTagsIds(tagIds: List<Int>)
  fun setTimeEntryStartTime(startTime: Long)
  fun setTimeEntryEndTime(endTime: Long)
  fun setTimeEntryDuration(hourOfDay: Int, minute: Int)
  fun setTimeEntryDescription(description: String)
  fun setTimeEntryIsBillable(isBillable: Boolean)
  fun delete()

  enum class Mode
  {
    SINGLE, BULK
  }
}
