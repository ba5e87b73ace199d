/*
 * Declares the user-facing layer over the remote calls, combined with state the implementer holds:
 * login status, scope, user, accounts, timer, recent entries and projects, and sort order. Its
 * methods take Date where IApiService takes strings, and startTimer and stopTimer emit a Timer
 * where the API emits Unit. The mutable properties are read and written by callers directly, so
 * every implementation must keep them consistent with the results of its requests.
 */
package com.vellenix.core.services

import com.vellenix.core.Account
import com.vellenix.core.AccountScope
import com.vellenix.core.Profile
import com.vellenix.core.Project
import com.vellenix.core.RecentTimeEntry
import com.vellenix.core.StartTimerRequest
import com.vellenix.core.Tag
import com.vellenix.core.TimeEntry
import com.vellenix.core.Timer
import com.vellenix.core.User
import io.reactivex.Single
import java.util.Date
import java.util.HashMap

interface IUserService {
    /**
     * Takes date and time formats and two offsets along with the credentials, and emits recent
     * time entries rather than tokens.
     */
    fun login(email: String, password: String, dateFormat: String, timeFormat: String, winterOffset: Float, summerOffset: Float): Single<List<RecentTimeEntry>>
    fun register(email: String, password: String, dateFormat: String, timeFormat: String, winterOffset: Float, summerOffset: Float): Single<Any>
    fun saveProfile(userName: String): Single<Any>
    var isLoggedIn: Boolean
    fun logout()
    fun getScope(): Single<AccountScope>
    var scope: AccountScope
    var user: User
    /**
     * Read-only and nullable, so callers must handle the case where no active account resolves.
     */
    val activeAccount: Account?
    var recentTimeEntries: Array<RecentTimeEntry>
    var recentProjects: MutableSet<Project>
    fun getProfile(isActiveAccount: Boolean): Single<Profile>
    fun getTimeEntries(startTime: Date, endTime: Date, userProfileId: Int): Single<List<TimeEntry>>
    fun getGroupTimeEntries(startTime: Date, endTime: Date): Single<HashMap<Int, List<TimeEntry>>>
    var timer: Timer
    var accounts: Array<Account>
    /**
     * Changes the active account by id. activeAccount, which is read-only, reflects that choice
     * only through the implementation.
     */
    fun setActiveAccountId(activeAccountId: Int)
    fun startTimer(body: StartTimerRequest): Single<Timer>
    fun stopTimer(): Single<Timer>
    var trackedProjects: MutableList<Project>
    fun getTags(): Single<List<Tag>>
    var isDescending: Boolean
    fun getRecentTimeEntries(): Single<List<RecentTimeEntry>>
    /**
     * The flag chooses between two cases, and the result type is the same as the one login emits.
     */
    fun getAccountData(isActiveAccount: Boolean): Single<List<RecentTimeEntry>>
    fun getLongTimers(startTime: Date): Single<List<Int>>
    fun addTimeEntry(timeEntry: TimeEntry, userProfileId: Int): Single<Unit>
    fun addBreak(startTime: Date, endTime: Date, userProfileId: Int): Single<Unit>
    fun editTimeEntry(timeEntry: TimeEntry, userProfileId: Int): Single<Unit>
    fun editTimeEntries(timeEntries: List<TimeEntry>, userProfileId: Int): Single<Unit>
    fun deleteTimeEntries(toDelete: List<TimeEntry>, userProfileId: Int): Single<Unit>
    fun editTimeEntry(toReplace: TimeEntry, replacement: TimeEntry, userProfileId: Int): Single<Unit>
    fun editActiveTimeEntry(timeEntry: TimeEntry, userProfileId: Int): Single<Unit>
    /**
     * These are interface properties with default getters, so each implementer inherits these
     * fixed key strings unless it overrides them.
     */
    val USER_DATA: String get() { return "user_data"}
    val ACCOUNTS_DATA: String get() { return "accounts_data"}
    val DESCENDING: String get() { return "descending"}
    val IS_LOGGED_IN: String get() { return "is_logged_in"}
}
