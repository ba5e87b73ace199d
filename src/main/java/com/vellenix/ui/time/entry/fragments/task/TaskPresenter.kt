/*
 * Builds the list of recent descriptions for TaskFragment, filters it by a search query and turns
 * a selection into a router call. attachView runs initData, which rebuilds taskItems and reapplies
 * the current query, and then runs initView. search produces filteredTaskItems, which the adapter
 * reads through getItemCount and bindItemView. The router is lateinit, so withRouter must be
 * called before any selection or submitted description.
 */
package com.vellenix.ui.time.entry.fragments.task

import com.vellenix.R
import com.vellenix.core.services.IUserService
import com.vellenix.ui.base.BasePresenter
import com.vellenix.ui.time.entry.ITimeEntryRouter

class TaskPresenter(val userSvc: IUserService) : BasePresenter(userSvc) {

    lateinit var router: ITimeEntryRouter

    private var view: ITaskView? = null
    private var taskItems = arrayOf<TaskItem>()
    private var filteredTaskItems = mutableListOf<TaskItem>()
    private var searchQuery = ""

    fun withRouter(router: ITimeEntryRouter): TaskPresenter {
        this.router = router
        return this
    }

    fun attachView(view: ITaskView) {
        super.attachView(view)
        this.view = view
        initData()
        initView()
    }

    fun initData() {
        val timeEntries = userSvc.recentTimeEntries
        // one item per description, keeping the first project it was used with
        taskItems = timeEntries.flatMap { (details) ->
            userSvc.scope.projects.filter { (id) -> id == details.projectId }.map { (id, _, name) ->
                TaskItem(id, name, details.description, false)
            }.ifEmpty {
                // An entry whose projectId matches no project still yields one item, with no
                // project id or name.
                listOf(TaskItem(null, null, details.description, false))
            }
        }.distinctBy { it.description }.toTypedArray()
        // Reapplying the stored query keeps the filter when the list is rebuilt; after detachView
        // the query is empty.
        search(searchQuery)
    }

    fun initView() {
        // This checks the unfiltered taskItems, so the empty view appears only when there are no
        // recent items at all. A query that matches nothing still shows the list with its add row.
        if (taskItems.isEmpty()) {
            view?.showEmptyView()
        } else {
            view?.showData()
            view?.notifyRecyclerViewDataChanged()
        }
    }

    fun search(query: String) {
        searchQuery = query
        // Matches are case-insensitive substrings of the description or the project name; an empty
        // query matches every item.
        filteredTaskItems = taskItems.filter { it.description.toUpperCase().contains(query.toUpperCase()) || it.project?.toUpperCase()?.contains(query.toUpperCase()) == true }.toMutableList()
        if (filteredTaskItems.isNotEmpty()) {
            // For query "ab" with two matches the list becomes [add "ab", placeholder, m1, m2].
            // With an empty query it is [placeholder, items...], and with no matches it is just
            // [add "ab"].
            filteredTaskItems.add(0, TaskItem(null, null, "", false))
        }
        if (searchQuery.isNotEmpty()) {
            filteredTaskItems.add(0, TaskItem(null, null, searchQuery, true))
        }
        initView()
    }

    fun getItemCount(): Int {
        return filteredTaskItems.size
    }

    fun bindItemView(itemView: ITaskView.ItemView, position: Int) {
        val item = filteredTaskItems[position]
        when {
            // Position 0 holds either the add row or, when there is no query, the placeholder
            // under the recent header. Position 1 gets the search header only when an add row sits
            // above it.
            position == 0 && item.itemToAdd -> {
                itemView.showHeader(R.string.edit_time_entry_new_description)
                itemView.showIsNewItem(true)
            }
            position == 0 && !item.itemToAdd -> {
                itemView.showHeader(R.string.edit_time_entry_recent_descriptions)
                itemView.showIsNewItem(false)
            }
            position == 1 && filteredTaskItems[0].itemToAdd -> {
                itemView.showHeader(R.string.edit_time_entry_search_description)
                itemView.showIsNewItem(false)
            }
            else -> {
                itemView.hideHeader()
                itemView.showIsNewItem(false)
            }
        }
        when {
            // The placeholder is recognised by its empty description. The add row is never empty,
            // because it is only added for a non-empty query.
            item.description.isEmpty() -> itemView.setNoDescription()
            item.itemToAdd -> itemView.setAddItem(item.description)
            else -> {
                itemView.setTitle(item.project)
                itemView.setData(item.description)
            }
        }
    }

    fun onItemClick(position: Int) {
        setSelectedTask(position)
    }

    override fun detachView() {
        super.detachView()
        // With the query cleared, the next attachView starts unfiltered.
        searchQuery = ""
        view = null
    }

    fun addNewDescription(description: String) {
        if (description.isNotEmpty()) {
            router.showEditTimeEntry(description, null)
        }
    }

    fun setSelectedTask(position: Int) {
        // Choosing the placeholder opens the editor with an empty description and no project.
        // Choosing the add row passes the typed query with no project.
        router.showEditTimeEntry(filteredTaskItems[position].description, filteredTaskItems[position].projectId)
    }

    interface ITaskView : IBaseView {

        fun notifyRecyclerViewDataChanged()

        fun showEmptyView()

        fun showData()

        interface ItemView {

            fun showHeader(resId: Int)

            fun hideHeader()

            fun setTitle(title: String?)

            fun setData(data: String?)

            fun setAddItem(data: String?)

            fun setNoDescription()

            fun showIsNewItem(show: Boolean)
        }
    }

    /**
     * itemToAdd marks the row built from the typed query rather than from a recent entry.
     */
    data class TaskItem(var projectId: Int?, var project: String?, var description: String, var itemToAdd: Boolean)
}
