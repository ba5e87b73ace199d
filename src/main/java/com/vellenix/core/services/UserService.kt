/*
 * Holds the signed-in user's session in memory, saves parts of it to preferences and wraps each
 * server call as an RxJava Single. Login runs as one chain: tokens are stored, the profile is
 * loaded (or created when the server reports it missing), then the scope, then the recent entries,
 * and only then is the logged-in flag saved. saveProfileInfo is where all profile data lands: it
 * updates user, accounts, preferences and rCredentials together, so later requests carry the
 * current account and profile ids. The scope, timer and recent-entry caches change only inside
 * success or error callbacks, so they update only when a returned Single is subscribed.
 */
package com.vellenix.core.services

import com.vellenix.VelleNixApplication
import com.vellenix.core.Account
import com.vellenix.core.AccountScope
import com.vellenix.core.Profile
import com.vellenix.core.Project
import com.vellenix.core.RecentTimeEntry
import com.vellenix.core.StartTimerRequest
import com.vellenix.core.Tag
import com.vellenix.core.TimeEntry
import com.vellenix.core.Timer
import com.vellenix.core.Tokens
import com.vellenix.core.User
import com.vellenix.core.net.ICredentials
import com.vellenix.core.net.RequestCredentialsHelper
import com.vellenix.core.net.exceptions.NotFoundException
import com.vellenix.utils.DateUtils

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function

import java.util.Date
import java.util.HashMap

class UserService(
    internal val apiSvc: IApiService,
    private val prefs: IPreferencesService,
    private val credentials: ICredentials,
    private val rCredentials: RequestCredentialsHelper
) : IUserService {
    /**
     * Only login sets this to true, logout sets it to false, and each change is also written to
     * preferences so init can restore it.
     */
    override var isLoggedIn: Boolean = false
    override var user: User = User()
    override var scope: AccountScope = AccountScope()
    override var accounts = arrayOf<Account>()
    override var recentTimeEntries = arrayOf<RecentTimeEntry>()
    /**
     * Rebuilt by getRecentTimeEntries and capped at RECENT_PROJECTS; being a set, a project seen
     * in several entries counts once.
     */
    override var recentProjects: MutableSet<Project> = mutableSetOf()
    /**
     * Rebuilt by getScope; holds the scope projects whose ids appear in scope.trackedProjects.
     */
    override var trackedProjects = mutableListOf<Project>()
    /**
     * Replaced by getTimeEntries, startTimer and stopTimer, and reset to an empty Timer when
     * getAccountData fails.
     */
    override var timer: Timer = Timer()

    /**
     * Restores the saved session and seeds rCredentials with the stored ids before any network
     * call; each read falls back to an empty default when nothing is stored.
     */
    init {
        user = prefs.getObject(USER_DATA, User::class.java, User())
        rCredentials.activeAccountId = user.activeAccountId
        rCredentials.userProfileId = user.userProfileId
        isLoggedIn = prefs.getBoolean(IS_LOGGED_IN, false)
        accounts = prefs.getObject(ACCOUNTS_DATA, Array<Account>::class.java, arrayOf<Account>())
    }

    /**
     * Not cached: each read and write goes straight to preferences, and an unset value reads as
     * true.
     */
    override var isDescending: Boolean
        get() = prefs.getBoolean(DESCENDING, true)
        set(value) = prefs.set(DESCENDING, value)

    /**
     * The id is saved with the user and copied to rCredentials, so requests made after this call
     * target the new account.
     */
    override fun setActiveAccountId(activeAccountId: Int) {
        user.activeAccountId = activeAccountId
        prefs.set(USER_DATA, user)
        rCredentials.activeAccountId = activeAccountId
    }

    /**
     * Linear search over the cached accounts; returns the first match, or null when no account has
     * the user's active id.
     */
    override val activeAccount: Account? get() {
        var activeAccount: Account? = null
        for (account in accounts) {
            if (account.accountId == user.activeAccountId) {
                activeAccount = account
                break
            }
        }
        return activeAccount
    }

    override fun login(
        email: String,
        password: String,
        dateFormat: String,
        timeFormat: String,
        winterOffset: Float,
        summerOffset: Float
    ): Single<List<RecentTimeEntry>> {
        return apiSvc.loginRequest(email, password)
            .doOnSuccess { tokens: Tokens ->
                credentials.set(tokens.accessToken, tokens.refreshToken)
                VelleNixApplication.setTrackedUserId(tokens.accessToken)
            }
            .flatMap { getProfile(false) }
            .onErrorResumeNext(Function<Throwable, SingleSource<out Profile>> { error ->
                // A missing profile is created on first login
                if (error is NotFoundException) {
                    return@Function apiSvc.createProfileRequest(
                        email,
                        dateFormat,
                        timeFormat,
                        winterOffset,
                        summerOffset
                    )
                        .doOnSuccess { profile ->
                            saveProfileInfo(
                                profile,
                                false
                            )
                        }
                }
                // Throwing inside the Function makes the resulting Single fail with the same
                // error.
                throw error
            })
            .flatMap { getScope() }
            .flatMap { getRecentTimeEntries() }
            .doOnSuccess {
                // Reached only when every step above succeeded, so a failed chain leaves the flag
                // unchanged.
                isLoggedIn = true
                prefs.set(IS_LOGGED_IN, isLoggedIn)
            }
    }

    /**
     * The registration result is ignored; success goes straight into login with the same
     * arguments, so the Single emits the recent entries list.
     */
    override fun register(
        email: String,
        password: String,
        dateFormat: String,
        timeFormat: String,
        winterOffset: Float,
        summerOffset: Float
    ): Single<Any> {
        return apiSvc.registrationRequest(email, password)
            .flatMap { _: Any -> login(email, password, dateFormat, timeFormat, winterOffset, summerOffset) }
    }

    /**
     * Clears the flag, the stored tokens and the stored user, and sets both request ids to -1.
     */
    override fun logout() {
        isLoggedIn = false
        prefs.set(IS_LOGGED_IN, isLoggedIn)
        VelleNixApplication.setTrackedUserId(null)
        credentials.set("", "")
        user = User()
        prefs.set(USER_DATA, user)
        rCredentials.activeAccountId = -1
        rCredentials.userProfileId = -1
    }

    override fun saveProfile(userName: String): Single<Any> {
        // The local user is replaced only after the server accepts the change; email and both ids
        // are kept.
        return apiSvc.changeProfileRequest(userName, user.email)
            .doOnSuccess {
                user = User(user.email, userName, user.activeAccountId, user.userProfileId)
                prefs.set(USER_DATA, user)
            }
    }

    override fun getProfile(isActiveAccount: Boolean): Single<Profile> {
        return apiSvc.getProfileRequest()
            .doOnSuccess { profile -> saveProfileInfo(profile, isActiveAccount) }
    }

    override fun getScope(): Single<AccountScope> {
        // A fresh list replaces trackedProjects and keeps the order of scope.projects. For
        // example, projects 4, 9, 2 with tracked ids {2, 4} give [4, 2].
        return apiSvc.getScope().doOnSuccess {
            scope = it
            trackedProjects = ArrayList()
            val filteredProjectsList = scope.projects.filter { scope.trackedProjects.contains(it.id) }
            trackedProjects.addAll(filteredProjectsList)
        }
    }

    /**
     * The timer is fetched and cached first; the entries request starts only if that succeeds.
     */
    override fun getTimeEntries(startTime: Date, endTime: Date, userProfileId: Int): Single<List<TimeEntry>> {
        return apiSvc.getTimer(userProfileId)
            .doOnSuccess { loadedTimer -> timer = loadedTimer }
            .flatMap {
                // endTime is passed as the first argument and startTime as the second, the same
                // order as in getGroupTimeEntries.
                apiSvc.getTimeEntriesRequest(
                    DateUtils.toISO8601UTC(endTime),
                    DateUtils.toISO8601UTC(startTime),
                    userProfileId
                )
            }
    }

    override fun getGroupTimeEntries(startTime: Date, endTime: Date): Single<HashMap<Int, List<TimeEntry>>> {
        return apiSvc.getGroupTimeEntriesRequest(
            DateUtils.toISO8601UTC(endTime),
            DateUtils.toISO8601UTC(startTime)
        )
    }

    /**
     * Each doOnError resets the same caches, and the error still reaches the subscriber. A profile
     * failure passes through all three handlers, which is harmless because the reset always sets
     * the same values.
     */
    override fun getAccountData(isActiveAccount: Boolean): Single<List<RecentTimeEntry>> {
        return getProfile(isActiveAccount)
            .doOnError {
                scope = AccountScope()
                recentTimeEntries = arrayOf()
                timer = Timer()
            }
            .flatMap { getScope() }
            .doOnError {
                scope = AccountScope()
                recentTimeEntries = arrayOf()
                timer = Timer()
            }
            .flatMap { getRecentTimeEntries() }
            .doOnError {
                scope = AccountScope()
                recentTimeEntries = arrayOf()
                timer = Timer()
            }
    }

    override fun getRecentTimeEntries(): Single<List<RecentTimeEntry>> {
        // Requests 100 entries. For each entry in order, the tracked projects matching its
        // projectId are added while the set holds fewer than RECENT_PROJECTS. For example, project
        // ids 5, 5, 7, 9, 11 give {5, 7, 9}.
        return apiSvc.getRecentEntries(100).doOnSuccess { timeEntries: List<RecentTimeEntry> ->
            recentTimeEntries = timeEntries.toTypedArray()
            recentProjects = mutableSetOf()
            for (i in recentTimeEntries.indices) {
                val details = recentTimeEntries[i].details
                val filteredProjectsList =
                    scope.projects.filter {
                        scope.trackedProjects.contains(it.id) &&
                                details.projectId == it.id &&
                                recentProjects.size < RECENT_PROJECTS
                    }
                recentProjects.addAll(filteredProjectsList)
            }
        }
    }

    /**
     * This method and the other edit, add and delete methods below only forward to apiSvc and
     * leave every cached field unchanged.
     */
    override fun editTimeEntry(toReplace: TimeEntry, replacement: TimeEntry, userProfileId: Int): Single<Unit> {
        return apiSvc.editTimeEntry(toReplace, replacement, userProfileId)
    }

    override fun addTimeEntry(timeEntry: TimeEntry, userProfileId: Int): Single<Unit> {
        return apiSvc.addTimeEntry(timeEntry, userProfileId)
    }

    override fun editActiveTimeEntry(timeEntry: TimeEntry, userProfileId: Int): Single<Unit> {
        return apiSvc.editActiveTimeEntry(timeEntry, userProfileId)
    }

    override fun editTimeEntry(timeEntry: TimeEntry, userProfileId: Int): Single<Unit> {
        return apiSvc.editTimeEntry(timeEntry, userProfileId)
    }

    override fun editTimeEntries(timeEntries: List<TimeEntry>, userProfileId: Int): Single<Unit> {
        return apiSvc.editTimeEntries(timeEntries, userProfileId)
    }

    override fun deleteTimeEntries(toDelete: List<TimeEntry>, userProfileId: Int): Single<Unit> {
        return apiSvc.deleteTimeEntries(toDelete, userProfileId)
    }

    override fun startTimer(body: StartTimerRequest): Single<Timer> {
        // The start response is discarded, and the timer is reloaded for the profile id in
        // rCredentials so the cached timer matches the server.
        return apiSvc.startTimer(body)
            .flatMap { apiSvc.getTimer(rCredentials.userProfileId) }
            .doOnSuccess { loadedTimer -> timer = loadedTimer }
    }

    override fun stopTimer(): Single<Timer> {
        return apiSvc.stopTimer()
            .flatMap { apiSvc.getTimer(rCredentials.userProfileId) }
            .doOnSuccess { loadedTimer -> timer = loadedTimer }
    }

    override fun getTags(): Single<List<Tag>> {
        // Changes the tags of the current scope object; a later getScope replaces the whole scope,
        // and these tags with it.
        return apiSvc.getTags().doOnSuccess { tags ->
            scope.tags = tags
        }
    }

    override fun addBreak(startTime: Date, endTime: Date, userProfileId: Int): Single<Unit> {
        // Unlike getTimeEntries, startTime is passed first here.
        return apiSvc.addBreak(
            DateUtils.toISO8601UTC(startTime),
            DateUtils.toISO8601UTC(endTime),
            userProfileId
        )
    }

    override fun getLongTimers(startTime: Date): Single<List<Int>> {
        return apiSvc.getMembersLongTimers(DateUtils.toISO8601UTC(startTime))
    }

    /**
     * When isActiveAccount is true, the locally chosen account is kept. For example, a local 12
     * against a server value of 7 stays 12. Accounts come from the profile's memberships.
     * rCredentials is synced last, from the new user.
     */
    private fun saveProfileInfo(profile: Profile, isActiveAccount: Boolean) {
        user = User(
            profile.email,
            profile.userName,
            if (isActiveAccount) user.activeAccountId else profile.activeAccountId,
            profile.userProfileId
        )
        prefs.set(USER_DATA, user)
        accounts = profile.accountMembership.map { it.account }.toTypedArray()
        prefs.set(ACCOUNTS_DATA, accounts)
        rCredentials.activeAccountId = user.activeAccountId
        rCredentials.userProfileId = user.userProfileId
    }

    companion object {
        /**
         * Upper limit on how many projects getRecentTimeEntries collects into recentProjects.
         */
        private const val RECENT_PROJECTS = 3
    }
}
