/*
 * Holds the project lists behind the picker and decides what each row shows. attachView and
 * refreshProjects both run initData, which loads projects from the user service. search then
 * filters them by the query, and initView adds a "no project" entry and tells the view whether to
 * show data and how many rows there are. Rows list the recent projects first and all other
 * projects after them, so bindItem and onItemClick both turn positions into indexes with
 * getProjectsPosition. withRouter must run before any click.
 */
package com.vellenix.ui.time.entry.fragments.project

import com.vellenix.core.Project
import com.vellenix.core.services.IUserService
import com.vellenix.ui.base.BasePresenter
import com.vellenix.ui.time.entry.ITimeEntryRouter

import io.reactivex.disposables.Disposable

import com.vellenix.R

class ProjectPresenter(val userSvc: IUserService) : BasePresenter(userSvc) {
  interface IView : BasePresenter.IBaseView {
    fun setRefreshing(refreshing: Boolean)
    fun showEmptyView()
    fun showData()
    fun setSize(size: Int)

    interface ItemView {
      fun setDivider(visible: Boolean)
      fun showHeader(resId: Int)
      fun hideHeader()
      fun setTitle(title: String)
      fun setData(data: String)
      fun setNoProject()
    }
  }

  private var view: IView? = null
  private var projects: List<Project> = emptyList()
  private var recentProjects: Array<Project> = emptyArray()
  /**
   * This list is mutable because initView inserts a placeholder Project(null) at index 0.
   */
  private var filteredProjects: MutableList<Project> = mutableListOf()
  private var filteredRecentProjects: Array<Project> = emptyArray()
  /**
   * The query is kept so that a refresh applies the current filter again. detachView clears it.
   */
  private var searchQuery: String = ""
  private var userProfileId: Int = -1
  private var fromTeamView: Boolean = false

  lateinit var router: ITimeEntryRouter

  fun withRouter(router: ITimeEntryRouter): ProjectPresenter {
    this.router = router

    return this
  }

  fun attachView(view: IView, userProfileId: Int, fromTeamView: Boolean) {
    super.attachView(view)

    this.userProfileId = userProfileId
    this.fromTeamView = fromTeamView

    this.view = view

    initData()
  }

  /**
   * The spinner is turned off on both the success callback and the failure callback.
   */
  fun refreshProjects(): Disposable {
    return async(userSvc.getScope(), {
      initData()

      view?.setRefreshing(false)
    }, { view?.setRefreshing(false) })
  }

  /**
   * Matching ignores case and looks for a substring in the client name or the project name. For
   * example, "ac" matches a project named "Backend" or a client named "Acme". A project whose name
   * and client name are both null never matches, not even for an empty query.
   */
  fun search(query: String) {
    this.searchQuery = query

    // Use toMutableList() so new elements can be added to the list in initView()
    this.filteredProjects = projects.filter {
      it.client?.name?.toUpperCase()?.contains(query.toUpperCase()) ?: false ||
          it.name?.toUpperCase()?.contains(query.toUpperCase()) ?: false
    }.toMutableList()

    this.filteredRecentProjects = recentProjects.filter {
      it.client?.name?.toUpperCase()?.contains(query.toUpperCase()) ?: false ||
          it.name?.toUpperCase()?.contains(query.toUpperCase()) ?: false
    }.toTypedArray()

    initView()
  }

  fun bindItem(item: IView.ItemView, position: Int) {
    // Positions below the recent count are recent rows, and only position 0 gets the "recent"
    // header. With 2 recent rows and 4 other rows, position 2 maps to index 0: it gets the
    // divider, the "all projects" header and the placeholder.
    if (position < filteredRecentProjects.size) {
      val project = filteredRecentProjects[position]

      item.setDivider(false)

      if (position == 0) {
        item.showHeader(R.string.edit_time_entry_recent_projects)
      } else {
        item.hideHeader()
      }

      item.setTitle(project.client?.name ?: "")
      item.setData(project.name ?: "")
    } else {
      val project = filteredProjects[position.getProjectsPosition()]

      if (position.getProjectsPosition() == 0) {
        item.setDivider(true)
        item.showHeader(R.string.edit_time_entry_all_projects)
      } else {
        item.setDivider(false)
        item.hideHeader()
      }

      // A null id marks the placeholder that initView inserted.
      if (project.id == null) {
        item.setNoProject()
      } else {
        item.setTitle(project.client?.name ?: "")
        item.setData(project.name ?: "")
      }
    }
  }

  /**
   * Positions map the same way as in bindItem. Clicking the placeholder passes a null id to the
   * router.
   */
  fun onItemClick(position: Int) {
    if (position < filteredRecentProjects.size) {
      router.showEditTimeEntry(filteredRecentProjects[position].id)
    } else {
      router.showEditTimeEntry(filteredProjects[position.getProjectsPosition()].id)
    }
  }

  override fun detachView() {
    super.detachView()

    // Clearing the query means the next attach starts unfiltered.
    searchQuery = ""
    view = null
  }

  private fun initData() {
    recentProjects = emptyArray()
    // The team view shows every project in scope and has no recent section.
    if (fromTeamView) {
      projects = userSvc.scope.projects
    } else {
      // If user has more than 5 projects, recent projects option should be shown
      if (userSvc.scope.projects.size >= 6) {
        // The size check counts scope.projects, but the lists shown come from recentProjects and
        // trackedProjects. Recent projects are removed from the general list by Project equality.
        recentProjects = userSvc.recentProjects.toTypedArray()

        // Recent projects should not appear twice - both as recent and general project
        projects = userSvc.trackedProjects.filter { it !in recentProjects }
      } else {
        projects = userSvc.trackedProjects
      }
    }

    search(searchQuery)
  }

  private fun initView() {
    // Add the "No projects" option at the top
    if (filteredProjects.size > 0) filteredProjects.add(0, Project(null))

    // The placeholder is added only when some general project matched. If only recent projects
    // match, no "no project" row appears. If nothing matches in either list, the empty view is
    // shown.
    if (filteredProjects.isEmpty() && filteredRecentProjects.isEmpty()) {
      view?.showEmptyView()
    } else {
      view?.showData()
      view?.setSize(filteredRecentProjects.size + filteredProjects.size)
    }
  }

  /**
   * Turns an adapter position into an index in filteredProjects. For example, with 3 recent rows,
   * position 5 becomes index 2.
   */
  private fun Int.getProjectsPosition(): Int {
    return this - filteredRecentProjects.size
  }
}
