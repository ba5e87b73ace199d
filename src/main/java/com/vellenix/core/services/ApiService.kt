/*
 * Adapts the remote login and core services to the app's domain model, converting domain objects
 * into request DTOs and HTTP responses back into domain objects. Each method calls one service
 * endpoint, checks the status code with throwException, maps the body, and passes the resulting
 * Single through applySubscriptions. The account id, and for some calls the profile id, come from
 * rCredentials at the moment each method is called. createProfileRequest chains a profile fetch
 * after creation; the other methods each make a single request.
 */
package com.vellenix.core.services

import android.os.Build

import com.vellenix.BuildConfig
import com.vellenix.applySubscriptions
import com.vellenix.core.Account
import com.vellenix.core.AccountMembership
import com.vellenix.core.AccountScope
import com.vellenix.core.Client
import com.vellenix.core.Details
import com.vellenix.core.Group
import com.vellenix.core.Member
import com.vellenix.core.Profile
import com.vellenix.core.Project
import com.vellenix.core.RecentTimeEntry
import com.vellenix.core.Role
import com.vellenix.core.StartTimerRequest
import com.vellenix.core.Tag
import com.vellenix.core.TimeEntry
import com.vellenix.core.Timer
import com.vellenix.core.Tokens
import com.vellenix.core.net.AddBreakDTO
import com.vellenix.core.net.ChangeProfileRequestDTO
import com.vellenix.core.net.CreateProfileRequestDTO
import com.vellenix.core.net.DeleteTimeEntryDTO
import com.vellenix.core.net.DetailsDTO
import com.vellenix.core.net.ICoreService
import com.vellenix.core.net.ILoginService
import com.vellenix.core.net.RegistrationRequestDTO
import com.vellenix.core.net.ReplacementTimeEntryDTO
import com.vellenix.core.net.RequestCredentialsHelper
import com.vellenix.core.net.StartTimerRequestDTO
import com.vellenix.core.net.StopTimerRequestDTO
import com.vellenix.core.net.ToReplaceTimeEntryDTO
import com.vellenix.core.net.exceptions.ForbiddenException
import com.vellenix.core.net.exceptions.InternalException
import com.vellenix.core.net.exceptions.InvalidEmailOrPassword
import com.vellenix.core.net.exceptions.NoAccountsException
import com.vellenix.core.net.exceptions.NotFoundException
import com.vellenix.core.net.exceptions.UnauthorizedException
import com.vellenix.utils.DateUtils

import io.reactivex.Single

import java.util.Date

/**
 * loginService handles sign-in and registration, coreService serves all other endpoints, and
 * rCredentials supplies the activeAccountId and userProfileId that most requests are scoped to.
 */
class ApiService(private val loginService: ILoginService,
                 private val coreService: ICoreService,
                 private val rCredentials: RequestCredentialsHelper) : IApiService {

    override fun loginRequest(username: String, password: String): Single<Tokens> {
        return loginService.loginRequest(username, password).map {
            // This check must run before throwException, which would otherwise report a 400 as a
            // generic InternalException rather than bad credentials.
            if (it.code() == 400) {
                throw InvalidEmailOrPassword()
            }

            throwException(it.code())
            // A successful status with a null body makes the non-null assertion throw, and the
            // Single then fails.
            val t = it.body()!!
            Tokens(t.refreshToken, t.accessToken, t.tokenType, t.expiresIn)
        }.applySubscriptions()
    }

    override fun registrationRequest(email: String, password: String): Single<Any> {
        // The first argument is a string built from the app version name and the Android SDK
        // level, separated by slashes.
        return loginService.registerRequest(
                "VelleNixMobile/${BuildConfig.VERSION_NAME}/ANDROID/${Build.VERSION.SDK_INT}",
                RegistrationRequestDTO(email, password)).map {
            throwException(it.code())
            // A missing body is replaced by Unit because an RxJava 2 Single cannot emit null.
            it.body() ?: Unit
        }.applySubscriptions()
    }

    override fun getProfileRequest(): Single<Profile> {
        return coreService.getProfileRequest().map {
            throwException(it.code())
            val body = it.body()!!
            // A profile with no account memberships fails the Single with NoAccountsException
            // instead of producing a Profile whose account list is empty.
            if (body.accountMembership.isEmpty()) throw NoAccountsException()
            body.run {
                // Each membership becomes an Account, and Role.from converts the role value in the
                // response.
                Profile(userProfileId, activeAccountId, userName, email, accountMembership.map {
                    val acc = it.account
                    AccountMembership(
                            Account(acc.accountName, acc.accountId, acc.firstWeekDay, Role.from(it.role), acc.editableDays))
                })
            }
        }.applySubscriptions()
    }

    override fun createProfileRequest(email: String, dateFormat: String, timeFormat: String, winterOffset: Float, summerOffset: Float): Single<Profile> {
        // The creation response body is ignored; after a successful status the freshly stored
        // profile is fetched, so the caller receives the same Profile that getProfileRequest would
        // return.
        return coreService.createProfileRequest(CreateProfileRequestDTO(email, dateFormat, timeFormat, winterOffset, summerOffset)).flatMap {
            throwException(it.code())
            getProfileRequest()
        }.applySubscriptions()
    }

    override fun changeProfileRequest(userName: String, email: String): Single<Any> {
        // The profile being changed is always the signed-in user's, taken from rCredentials rather
        // than from a parameter.
        return coreService.changeProfileRequest(ChangeProfileRequestDTO(userName, email, rCredentials.userProfileId)).map {
            throwException(it.code())
            it.body() ?: Unit
        }.applySubscriptions()
    }

    override fun getTimeEntriesRequest(end: String, start: String, userProfileId: Int): Single<List<TimeEntry>> {
        // The service receives end before start, in the same order as this method's parameters.
        return coreService.getTimeEntriesRequest(rCredentials.activeAccountId, userProfileId, end, start).map {
            throwException(it.code())
            it.body()!!.map {
                // Destructuring follows the DTO's component order, and the sixth component is not
                // used. An entry with a start time but no end comes back with its end set to the
                // current time, formatted and parsed again, and marked as active.
                val (details, timeEntryId, _start, _end, billable, _, _projectName, tagIds) = it
                TimeEntry(
                        details.description,
                        _projectName,
                        details.projectId,
                        timeEntryId,
                        DateUtils.fromISO8601UTC(_start),
                        DateUtils.fromISO8601UTC(_end ?: DateUtils.toISO8601UTC(Date())),
                        billable,
                        _end == null,
                        tagIds)
            }
        }.applySubscriptions()
    }

    override fun getGroupTimeEntriesRequest(end: String, start: String): Single<HashMap<Int, List<TimeEntry>>> {
        // The response groups entries by member; each member's list is converted the same way as
        // in getTimeEntriesRequest.
        return coreService.getGroupTimeEntriesRequest(rCredentials.activeAccountId, end, start).map {
            throwException(it.code())
            val map = hashMapOf<Int, List<TimeEntry>>()
            it.body()!!.forEach {
                val memberId = it.userProfileId
                val list = it.entries
                // If two groups carry the same userProfileId, the later one overwrites the earlier
                // in the map.
                map[memberId] = list.map {
                    val (details, timeEntryId, _start, _end, billable, _, _projectName, tagIds) = it
                    TimeEntry(
                            details.description,
                            _projectName,
                            details.projectId,
                            timeEntryId,
                            DateUtils.fromISO8601UTC(_start),
                            DateUtils.fromISO8601UTC(_end ?: DateUtils.toISO8601UTC(Date())),
                            billable,
                            _end == null,
                            tagIds)
                }.sortedBy { it.startTime }
            }

            return@map map
        }.applySubscriptions()
    }

    override fun addTimeEntry(timeEntry: TimeEntry, userProfileId: Int): Single<Unit> {
        // The list holds only a replacement and no entry to replace, so the whole list is
        // submitted as new entries with both start and end times.
        return coreService.editTimeEntry(
                rCredentials.activeAccountId,
                userProfileId,
                listOf(ReplacementTimeEntryDTO(
                        DateUtils.toISO8601UTC(timeEntry.startTime),
                        DateUtils.toISO8601UTC(timeEntry.endTime),
                        DetailsDTO(timeEntry.description, timeEntry.projectId),
                        timeEntry.projectName,
                        timeEntry.tagIds,
                        timeEntry.billable))).map {
            throwException(it.code())
            Unit
        }.applySubscriptions()
    }

    override fun editActiveTimeEntry(timeEntry: TimeEntry, userProfileId: Int): Single<Unit> {
        // Sending a null end time marks the submitted entry as the running one, the same null-end
        // convention used when entries are read.
        return coreService.editTimeEntry(
                rCredentials.activeAccountId,
                userProfileId,
                listOf(ReplacementTimeEntryDTO(
                        DateUtils.toISO8601UTC(timeEntry.startTime),
                        null,
                        DetailsDTO(timeEntry.description,
                                timeEntry.projectId),
                        timeEntry.projectName,
                        timeEntry.tagIds,
                        timeEntry.billable))).map {
            throwException(it.code())
            Unit
        }.applySubscriptions()
    }

    override fun editTimeEntry(timeEntry: TimeEntry, userProfileId: Int): Single<Unit> {
        // The entry to replace is identified only by its start time, so this overload relies on
        // the start time being unchanged; the replacement sends no project name.
        return coreService.editTimeEntry(
                rCredentials.activeAccountId,
                userProfileId,
                listOf(
                        ToReplaceTimeEntryDTO(DateUtils.toISO8601UTC(timeEntry.startTime), null, null, null),
                        ReplacementTimeEntryDTO(
                                DateUtils.toISO8601UTC(timeEntry.startTime),
                                DateUtils.toISO8601UTC(timeEntry.endTime),
                                DetailsDTO(timeEntry.description, timeEntry.projectId),
                                null,
                                timeEntry.tagIds,
                                timeEntry.billable))).map {
            throwException(it.code())
            Unit
        }.applySubscriptions()
    }

    override fun editTimeEntry(toReplace: TimeEntry, replacement: TimeEntry, userProfileId: Int): Single<Unit> {
        // The original entry is matched by its start time and, unless it is active, its end time.
        // A running original therefore has a null end here, because its locally stored end is only
        // the read time.
        return coreService.editTimeEntry(
                rCredentials.activeAccountId,
                userProfileId,
                listOf(
                        ToReplaceTimeEntryDTO(
                                DateUtils.toISO8601UTC(toReplace.startTime),
                                if (toReplace.isActive) null else DateUtils.toISO8601UTC(toReplace.endTime),
                                null,
                                null),
                        ReplacementTimeEntryDTO(
                                DateUtils.toISO8601UTC(replacement.startTime),
                                DateUtils.toISO8601UTC(replacement.endTime),
                                DetailsDTO(replacement.description, replacement.projectId),
                                null,
                                replacement.tagIds,
                                replacement.billable))).map {
            throwException(it.code())
            Unit
        }.applySubscriptions()
    }

    override fun editTimeEntries(timeEntries: List<TimeEntry>, userProfileId: Int): Single<Unit> {
        // All entries go in one request as replacements, and any entry marked active is sent with
        // a null end.
        return coreService.editTimeEntry(rCredentials.activeAccountId,
                userProfileId,
                timeEntries.map {
                    ReplacementTimeEntryDTO(
                            DateUtils.toISO8601UTC(it.startTime),
                            if (it.isActive) null else DateUtils.toISO8601UTC(it.endTime),
                            DetailsDTO(it.description, it.projectId),
                            null,
                            it.tagIds,
                            it.billable)
                })
                .map {
                    throwException(it.code())
                    Unit
                }.applySubscriptions()
    }

    override fun deleteTimeEntries(toDelete: List<TimeEntry>, userProfileId: Int): Single<Unit> {
        // Entries are identified by their start and end times, not by timeEntryId; active entries
        // send a null end, as in the edit calls.
        return coreService.deleteTimeEntry(rCredentials.activeAccountId,
                userProfileId,
                toDelete.map {
                    DeleteTimeEntryDTO(
                            DateUtils.toISO8601UTC(it.startTime),
                            if (it.isActive) null else DateUtils.toISO8601UTC(it.endTime))
                })
                .map {
                    throwException(it.code())
                    Unit
                }.applySubscriptions()
    }

    override fun getProjects(): Single<List<Project>> {
        return coreService.getProjects(rCredentials.activeAccountId).map {
            throwException(it.code())
            // This endpoint returns no client details, so every Project gets a null client;
            // getScope fills the client in.
            it.body()!!.map { project ->
                Project(
                        project.projectId,
                        project.clientId,
                        project.projectName,
                        project.avatar,
                        null,
                        project.isBillable)
            }
        }.applySubscriptions()
    }

    override fun getScope(): Single<AccountScope> {
        return coreService.getScope(rCredentials.activeAccountId).map {
            throwException(it.code())
            it.body()!!.run {
                // Keeps members managed by team, and the current user
                val members = members.fold(arrayListOf<Member>(), { acc, mdto ->
                    val arr = arrayListOf<Member>()
                    val member = Member(
                            mdto.userProfile.userName,
                            mdto.userProfileId,
                            mdto.accountId
                    )
                    // A member is kept only if a managedUsers item with the same id has byTeam
                    // set, or if the member is the signed-in user. For example, a member managed
                    // only directly, with byTeam false, is dropped unless it is the current user.
                    if (managedUsers.any { (it.id == member.userProfileId) && it.byTeam } ||
                                    member.userProfileId == rCredentials.userProfileId)
                        arr.add(member)
                    acc.apply { addAll(arr) }
                }).sortedBy { it.userName }

                // From here on, members refers to the filtered and sorted list declared above,
                // which hides the response field of the same name; the group step below therefore
                // only sees kept members.
                AccountScope(projects.map {
                    // Projects whose clientId is null, or that match no client in the response,
                    // get a null client instead of failing.
                    val client = clients.firstOrNull { client -> it.clientId != null && client.clientId == it.clientId }?.run {
                        Client(clientId, accountId, clientName, avatar)
                    }
                    Project(it.projectId, it.clientId, it.projectName, it.avatar, client, it.isBillable)
                }, trackedProjects, clients.map {
                    Client(it.clientId, it.accountId, it.clientName, it.avatar)
                }, tags.map {
                    Tag(it.tagId, it.tagName)
                }, features.billableRates, members,
                        groups.fold(arrayListOf<Group>(), { acc, group ->
                            acc.apply {
                                val arr = arrayListOf<Group>()
                                // A group is kept only if managedGroups lists its id with byTeam
                                // set. Group members are looked up by id in the filtered member
                                // list, so a group member who was filtered out above does not
                                // appear in the group.
                                if (managedGroups.any { it.id == group.id && it.byTeam })
                                    arr.add(Group(group.id, group.name, group.members.fold(arrayListOf<Member>(),
                                            { acc, tdto -> acc.apply { addAll(members.filter { it.userProfileId == tdto.id }) } })
                                            .sortedBy { it.userName }))
                                addAll(arr.sortedBy { it.name })
                            }
                        }))
            }
        }.applySubscriptions()
    }

    override fun getRecentEntries(taskCount: Int): Single<List<RecentTimeEntry>> {
        // taskCount is sent to the server as given; this method does not cap or validate it.
        return coreService.getRecentEntries(rCredentials.activeAccountId, taskCount)
                .map {
                    throwException(it.code())
                    it.body()!!.map { RecentTimeEntry(
                            Details(it.details.description, it.details.projectId, it.details.projectTask))
                    }
                }.applySubscriptions()
    }

    override fun getTimer(userProfileId: Int): Single<Timer> {
        return coreService.getTimer(rCredentials.activeAccountId, userProfileId).map {
            throwException(it.code())
            it.body()!!.run {
                // A timer with no details gets an empty description and a null project and task,
                // and a missing tag list becomes an empty list, so callers never see null for
                // these fields.
                Timer(isStarted, Details(details?.description ?: "", details?.projectId, details?.projectTask),
                        DateUtils.fromISO8601UTC(startTime), tagsIdentifiers ?: emptyList(), isBillable)
            }
        }.applySubscriptions()
    }

    /**
     * This overload reads the signed-in user's profile id from rCredentials.
     */
    override fun getTimer() = getTimer(rCredentials.userProfileId)

    override fun startTimer(body: StartTimerRequest): Single<Unit> {
        // Only the start time needs a date conversion; the details, tag ids and billable flag are
        // copied from the request object unchanged.
        return coreService.startTimer(
                rCredentials.activeAccountId,
                StartTimerRequestDTO(
                        DetailsDTO(
                                body.details.description,
                                body.details.projectId,
                                body.details.projectTask),
                        DateUtils.toISO8601UTC(body.startTime),
                        body.tagsIdentifiers,
                        body.isBillable)
        ).map {
            throwException(it.code())
            Unit
        }.applySubscriptions()
    }

    override fun stopTimer(): Single<Unit> {
        // The request sends a default StopTimerRequestDTO and no user id, so it always acts on the
        // timer of the active account's signed-in user.
        return coreService.stopTimer(
                rCredentials.activeAccountId,
                StopTimerRequestDTO()).map {
            throwException(it.code())
            Unit
        }.applySubscriptions()
    }

    override fun getTags(): Single<List<Tag>> {
        return coreService.getTags(rCredentials.activeAccountId).map {
            throwException(it.code())
            it.body()!!.map { Tag(it.tagId, it.tagName) }
        }.applySubscriptions()
    }

    override fun addBreak(start: String, end: String, userProfileId: Int): Single<Unit> {
        // start and end are passed through as strings without parsing, so the caller must supply
        // them in the format the server expects.
        return coreService.addBreak(rCredentials.activeAccountId, userProfileId, AddBreakDTO(start, end)).map {
            throwException(it.code())
            Unit
        }.applySubscriptions()
    }

    override fun getMembersLongTimers(start: String): Single<List<Int>> {
        // Only the profile ids of the returned members are kept.
        return coreService.getMembersLongTimersRequest(rCredentials.activeAccountId, start).map {
            throwException(it.code())
            it.body()!!.map { it.userProfileId }
        }.applySubscriptions()
    }

    private fun throwException(code: Int) {
        // Any 2xx code passes. For example, 204 returns normally, 401, 403 and 404 each have their
        // own exception, and every other code, such as 302 or 500, becomes InternalException.
        if (code !in 200..299)
            when (code) {
                401 -> throw UnauthorizedException()
                403 -> throw ForbiddenException()
                404 -> throw NotFoundException()
                else -> throw InternalException()
            }
    }
}
