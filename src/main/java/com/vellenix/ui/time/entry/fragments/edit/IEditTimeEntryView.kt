/*
 * Lists what a presenter can tell the edit screen. The text setters take formatted strings, and
 * the Int overloads take string resource ids. The nullable overloads switch between a hint row and
 * a data row. The show methods open pickers seeded with a value, and the update methods move a
 * picker that is already open.
 */
package com.vellenix.ui.time.entry.fragments.edit

import com.vellenix.ui.base.BasePresenter

interface IEditTimeEntryView : BasePresenter.IBaseView
{
  fun setTitle(resId: Int)
  fun setTitle(resId: Int, count: Int)
  fun showWarning(count: Int)
  fun showTimes(show: Boolean)
  fun setStartTime(time: String)
  fun setEndTime(time: String)
  fun setDuration(time: String, isError: Boolean)
  fun setProject(project: String?)
  fun setProject(project: Int)
  fun setDescription(description: String?)
  fun setDescription(description: Int)
  fun setTags(tags: List<String>)
  fun setIsBillable(isBillable: Boolean, isEnabled: Boolean)
  fun showStartTimePicker(time: Long)
  fun showEndTimePicker(time: Long)
  fun updateEndTimePicker(time: Long)
  fun showDurationTimePicker(hour: Int, minute: Int)
  fun updateDurationTimePicker(hour: Int, minute: Int)
  fun showDelete(visible: Boolean)
  fun setSaveEnabled(enable: Boolean)
  fun disableUI()
}
