/*
 * Loads a team's members and groups, then today's time entries and long-timer ids, and feeds them
 * row by row to a list view. The flow is: attachView or refresh calls getData, which fetches the
 * scope, shows its members through setData and calls getEntries; that calls getLongTimers, which
 * finally calls updateData. Searching and group selection only swap the member list that rows are
 * indexed against. An account-change event on the bus reloads account data and then runs getData
 * again. detachView disposes every subscription and clears the cached entries and groups.
 */
package com.vellenix.ui.main.fragments.teamview

import com.vellenix.R
import com.vellenix.core.Group
import com.vellenix.core.Member
import com.vellenix.core.OnAccountChangedEvent
import com.vellenix.core.TimeEntry
import com.vellenix.core.services.IUserService
import com.vellenix.ui.base.BasePresenter
import com.vellenix.ui.main.IMainRouter
import com.vellenix.utils.DateUtils
import com.vellenix.utils.RxBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.Date
import org.joda.time.LocalDateTime

class TeamViewPresenter(val userSvc: IUserService, private val rxBus: RxBus) : BasePresenter(userSvc) {

    interface IView : IBaseView {
        fun showProgress(visible: Boolean)
        fun showErrorView()
        fun showEmptyView()
        fun showData()
        fun setSize(size: Int)
        fun setGroups(groups: List<Group>)
        fun showGroupSelection(visible: Boolean)
        fun setGroupName(name: String)
        fun updateData()

        fun setRefreshing(refreshing: Boolean)
        fun setSearchVisibility(visible: Boolean)

        interface ItemView {
            fun setName(name: String)
            fun setActive(visible: Boolean)
            fun setTime(time: String)
            fun setTask(task: String)
            fun setTask(task: Int)
            fun setLastActivity(lastActivity: String)
            fun setLongTimer(visible: Boolean)
            fun setLongTimer(text: Int)
        }
    }

    lateinit var router: IMainRouter

    fun withRouter(router: IMainRouter): TeamViewPresenter {
        this.router = router
        return this
    }

    /**
     * The list that rows show when no search is active: the whole scope or the selected group's
     * members.
     */
    private var members: List<Member>? = null
    /**
     * Read only while searchQuery is non-empty; it is always a subset of members.
     */
    private var filteredMembers: List<Member>? = null
    private var view: IView? = null
    private var selectedGroup: Group? = null
    /**
     * Today's entries keyed by userProfileId. Null means not loaded, which attachView uses to
     * decide whether to fetch everything again.
     */
    private var entries: HashMap<Int, List<TimeEntry>>? = null
    private var groups: List<Group>? = null
    private var loadTask: Disposable? = null
    private var loadLongTimersTask: Disposable? = null
    private var loadTimeEntriesTask: Disposable? = null
    private var eventListener: Disposable? = null

    private var searchQuery: String = ""
    /**
     * Profile ids flagged as long timers. getData resets it to null, so rows read as not long
     * timers until the next load.
     */
    private var longTimers: List<Int>? = emptyList()


    /**
     * When entries are already cached, this restores the search bar, groups and group header from
     * state instead of refetching, and reloads only the entries. That branch needs groups to be
     * non-null.
     */
    fun attachView(view: IView) {
        super.attachView(view)
        this.view = view
        if (entries == null) {
            getData()
        } else {
            this.view?.setSearchVisibility(true)
            this.view?.setGroups(groups!!)
            if (selectedGroup != null) {
                this.view?.showGroupSelection(true)
                this.view?.setGroupName(selectedGroup?.name ?: "")
            }
            getEntries()
        }
        // A new subscription is made on each attach; detachView disposes it.
        eventListener = rxBus.toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { o -> if (o is OnAccountChangedEvent) onAccountChanged() }
    }

    override fun detachView() {
        super.detachView()
        entries = null
        groups = null
        searchQuery = ""
        loadTask?.dispose()
        loadLongTimersTask?.dispose()
        loadTimeEntriesTask?.dispose()
        eventListener?.dispose()
        this.view = null
    }

    /**
     * The position indexes filteredMembers while a search is active and members otherwise. This
     * must match the count last passed to setSize.
     */
    fun bindItem(item: IView.ItemView, position: Int) {
        var member: Member = if (searchQuery.isEmpty()) members!![position] else filteredMembers!![position]
        item.setName(member.userName)
        var entries: List<TimeEntry>? = this.entries?.get(member.userProfileId)
        var isActive = false
        var isLongTimer = longTimers?.contains(member.userProfileId) ?: false
        var lastTimeEntry: TimeEntry? = null
        if (entries != null && !entries.isEmpty()) lastTimeEntry = entries.last()

        var lastActivity: String? = null
        if (lastTimeEntry != null) {
            // Time since the last entry ended. For example, an entry that ended 20 minutes ago
            // gives a 20-minute duration string.
            val lastTimeActivity = Date().time - lastTimeEntry.endTime.time
            lastActivity = DateUtils.getDuration(lastTimeActivity)
        }

        // Total tracked time today is the sum of end minus start over all of the member's entries.
        // For example, 30 and 15 minutes give 45 minutes. The member counts as active if any entry
        // is active.
        var duration = if (entries != null) {
            val durations: ArrayList<Long> = ArrayList()
            for (entry in entries) {
                if (!isActive)
                    isActive = entry.isActive

                durations.add(entry.endTime.time - entry.startTime.time)
            }
            durations.sum()
        } else 0L

        // A long timer overrides the active flag, blanks the time and replaces the task with the
        // long-timer title.
        if (isLongTimer) {
            item.setActive(false)
            item.setLongTimer(true)
        } else {
            item.setActive(isActive)
            item.setLongTimer(false)
        }

        if (duration != 0L && !isLongTimer)
            item.setTime(DateUtils.getDuration(duration))
        else
            item.setTime("")

        if (isLongTimer) {
            item.setLongTimer(R.string.long_timer_title)
        } else if (lastTimeEntry == null) {
            item.setTask("")
        } else {
            // lastActivity is set whenever lastTimeEntry exists. Active members show the last
            // entry's description, or the no-description text when it is empty. Inactive members
            // show the time since their last activity.
            if (lastTimeEntry.description.isEmpty()) {
                if (isActive)
                    item.setTask(R.string.no_description)
                else
                    item.setLastActivity(lastActivity!!)
            } else {
                if (isActive)
                    item.setTask(lastTimeEntry.description)
                else
                    item.setLastActivity(lastActivity!!)
            }
        }
    }

    fun onItemClick(position: Int) {
        // Uses the same list choice as bindItem, so a click maps to the row that was shown.
        var member: Member = if (searchQuery.isEmpty()) members!![position] else filteredMembers!![position]
        router.showTimeEntries(member.userProfileId)
    }

    /**
     * Clearing the query first makes rows index against members again after the reload.
     */
    fun refresh() {
        searchQuery = ""
        getData()
    }

    /**
     * Matching ignores case and word order, and each word may be a substring. For example, "  ann
     * lee " becomes "ANN LEE", then ["ANN", "LEE"], which matches "Lee Annabel". Filtering applies
     * to the current members, so it respects a selected group.
     */
    fun search(query: String) {
        searchQuery = query.trim()
        if (searchQuery.isEmpty()) {
            setData(members)
        } else {
            searchQuery = searchQuery.replace(Regex("\\s+"), " ")
            searchQuery = searchQuery.toUpperCase()
            val listSubSearchQuery = searchQuery.split(" ")
            // a member matches when every query word occurs in the member's name
            this.filteredMembers = this.members?.filter {
                var coincidences = 0
                for (subQuery in listSubSearchQuery) {
                    if (it.userName.toUpperCase().contains(subQuery))
                        coincidences++
                }

                coincidences == listSubSearchQuery.size
            }
            setData(filteredMembers)
        }
    }

    /**
     * On success this falls through to getData. On failure it shows the error view.
     */
    private fun onAccountChanged() {
        entries = null
        groups = null
        searchQuery = ""

        view?.showProgress(true)
        view?.showGroupSelection(false)

        loadTask?.dispose()
        loadTask = async(userSvc.getAccountData(true), {
            getData()
        }, {
            onErrorLoading()
        })
    }

    private fun getData() {
        view?.showProgress(true)
        view?.showGroupSelection(false)

        // Disposing the previous load keeps a slower, older scope result from overwriting a newer
        // one.
        loadTask?.dispose()

        entries = null
        longTimers = null

        loadTask = async(userSvc.getScope(), {
            view?.setRefreshing(false)
            view?.showProgress(false)
            // A null scope leaves members null, which setData shows as the empty view.
            members = it?.members
            setData(members)
            view?.setSearchVisibility((members?.size ?: 0) > 0)
            groups = it?.groups ?: emptyList()
            view?.setGroups(groups!!)
            getEntries()
        }, {
            onErrorLoading()
        })
    }

    private fun onErrorLoading() {
        view?.setSearchVisibility(false)
        view?.showProgress(false)
        view?.setRefreshing(false)
        view?.showErrorView()
    }

    fun onGroupSelected(groupId: Int) {
        // If no group has this id, selectedGroup and members become null, and the view shows the
        // empty state with a blank group name.
        selectedGroup = userSvc.scope.groups.find { it.id == groupId }
        members = selectedGroup?.members
        // Applies the current search to the group's members.
        if (searchQuery.isNotEmpty())
            search(searchQuery)
        else
            setData(members)
        view?.showGroupSelection(true)
        view?.setGroupName(selectedGroup?.name ?: "")
    }

    fun onCancelGroupSelection() {
        selectedGroup = null
        view?.showGroupSelection(false)
        // Restores the full member list from the service's scope, and the active search is
        // reapplied to it.
        members = userSvc.scope.members
        if (searchQuery.isNotEmpty())
            search(searchQuery)
        else
            setData(members)
    }

    fun onSearchClose() {
        searchQuery = ""
        setData(members)
    }

    /**
     * Both null and empty lists lead to the empty view.
     */
    private fun setData(members: List<Member>?) {
        val membersSize = members?.size ?: 0
        view?.setSize(membersSize)
        if (membersSize > 0)
            view?.showData()
        else
            view?.showEmptyView()
    }

    private fun getEntries() {
        val from = DateUtils.toStartDay(LocalDateTime.now()).toDate()
        val to = DateUtils.toEndDay(LocalDateTime.now()).toDate()
        // Covers today from start to end of day. Long timers are requested only after the entries
        // arrive, so updateData runs once both are loaded, or once the entries are if the long
        // timers fail. An error in the entries leaves the previous values.
        loadTimeEntriesTask = async(userSvc.getGroupTimeEntries(from, to), {
            entries = it
            getLongTimers()
        }, {
        })
    }

    /**
     * Uses the start of today. On error the view still refreshes, keeping whatever longTimers
     * currently holds.
     */
    private fun getLongTimers() {
        val date = DateUtils.toStartDay(LocalDateTime.now()).toDate()
        loadLongTimersTask = async(userSvc.getLongTimers(date), {
            longTimers = it
            view?.updateData()
        }, {
            view?.updateData()
        })
    }
}
