/*
 * Declares the remote calls as RxJava Singles, covering login, registration, profile, account
 * scope, timer control, projects, tags, recent entries and time-entry changes. Each Single emits
 * one value or an error once it is subscribed. Calls that change data return Single<Unit> or
 * Single<Any>, so the caller learns only whether they succeeded. Times are passed as strings, and
 * most time-entry operations also take a userProfileId.
 */
package com.vellenix.core.services

import com.vellenix.core.AccountScope
import com.vellenix.core.Profile
import com.vellenix.core.Project
import com.vellenix.core.RecentTimeEntry
import com.vellenix.core.StartTimerRequest
import com.vellenix.core.Tag
import com.vellenix.core.TimeEntry
import com.vellenix.core.Timer
import com.vellenix.core.Tokens
import io.reactivex.Single
import java.util.HashMap

interface IApiService {
    fun loginRequest(username: String, password: String): Single<Tokens>
    fun registrationRequest(email: String, password: String): Single<Any>
    fun createProfileRequest(
            email: String,
            dateFormat: String,
            timeFormat: String,
            winterOffset: Float,
            summerOffset: Float
    ): Single<Profile>
    fun changeProfileRequest(userName: String, email: String): Single<Any>
    fun getScope(): Single<AccountScope>
    fun getProfileRequest(): Single<Profile>
    /**
     * The end time comes before the start time here, so check argument order at each call site.
     */
    fun getTimeEntriesRequest(end: String, start: String, userProfileId: Int): Single<List<TimeEntry>>
    /**
     * Returns lists of entries grouped under integer keys, with no profile id argument.
     */
    fun getGroupTimeEntriesRequest(end: String, start: String): Single<HashMap<Int, List<TimeEntry>>>
    fun getTimer(): Single<Timer>
    /**
     * The parameterless overload takes no profile id.
     */
    fun getTimer(userProfileId: Int): Single<Timer>
    fun startTimer(body: StartTimerRequest): Single<Unit>
    fun stopTimer(): Single<Unit>
    fun getProjects(): Single<List<Project>>
    fun getTags(): Single<List<Tag>>
    fun getRecentEntries(taskCount: Int): Single<List<RecentTimeEntry>>
    /**
     * Takes only a start string and returns a list of integers.
     */
    fun getMembersLongTimers(start: String): Single<List<Int>>
    fun addTimeEntry(timeEntry: TimeEntry, userProfileId: Int): Single<Unit>
    fun addBreak(start: String, end: String, userProfileId: Int): Single<Unit>
    fun editTimeEntry(timeEntry: TimeEntry, userProfileId: Int): Single<Unit>
    fun editTimeEntries(timeEntries: List<TimeEntry>, userProfileId: Int): Single<Unit>
    fun deleteTimeEntries(toDelete: List<TimeEntry>, userProfileId: Int): Single<Unit>
    /**
     * Takes a second entry, which separates it from the single-entry editTimeEntry overload above.
     */
    fun editTimeEntry(toReplace: TimeEntry, replacement: TimeEntry, userProfileId: Int): Single<Unit>
    fun editActiveTimeEntry(timeEntry: TimeEntry, userProfileId: Int): Single<Unit>
}
