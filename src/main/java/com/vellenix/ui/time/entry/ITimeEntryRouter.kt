/*
 * Declares the screen changes the time-entry editing screens can ask for, including returning a
 * chosen project, description or tags.
 */
package com.vellenix.ui.time.entry

interface ITimeEntryRouter {
    fun showEditTimeEntry(projectId: Int?)
    fun showEditTimeEntry(description: String, projectId: Int?)
    fun showEditTimeEntry(tagsIds: List<Int>)
    fun showProject()
    fun showTags(tagIds: List<Int>)
    fun showTaskDescription()
    fun finish()
}
