/*
 * Declares the core API for Retrofit, and each call returns a Single of a Response, so a non-2xx
 * status arrives as an unsuccessful Response rather than as an error. Most paths nest under an
 * account id, and entry, break and timer-read calls also name the member by userProfileId. Date
 * bounds go as plain query strings, passed on unchanged.
 */
package com.vellenix.core.net

import io.reactivex.Single

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Core API calls; the user is the one the Bearer token names. Wildcards are suppressed because
 * Retrofit rejects the List<? extends EditTimeEntryDTO> body Kotlin would declare otherwise.
 */
@JvmSuppressWildcards
interface ICoreService {
    @GET("api/profile")
    fun getProfileRequest(): Single<Response<ProfileDTO>>

    /**
     * The Void response means only the status matters; no body is read.
     */
    @POST("api/profile")
    fun createProfileRequest(@Body body: CreateProfileRequestDTO): Single<Response<Void>>

    /**
     * Any lets Gson accept whatever JSON body comes back without a fixed type.
     */
    @PUT("api/profile")
    fun changeProfileRequest(@Body body: ChangeProfileRequestDTO): Single<Response<Any>>

    @GET("api/accounts/{accountId}/scope")
    fun getScope(@Path("accountId") accountId: Int): Single<Response<AccountScopeDTO>>

    @GET("api/accounts/{accountId}/projects")
    fun getProjects(@Path("accountId") accountId: Int): Single<Response<List<ProjectDTO>>>

    @GET("api/accounts/{accountId}/tags")
    fun getTags(@Path("accountId") accountId: Int): Single<Response<List<TagDTO>>>

    /**
     * The query key is "count" though the parameter is named taskCount, e.g. taskCount 5 yields
     * ?count=5.
     */
    @GET("api/accounts/{accountId}/timeentries/recent")
    fun getRecentEntries(@Path("accountId") accountId: Int, @Query("count") taskCount: Int): Single<Response<List<RecentTimeEntryDTO>>>

    /**
     * Retrofit appends query parameters in declaration order, so end comes before start in the
     * URL.
     */
    @GET("api/accounts/{accountId}/users/{userProfileId}/timeentries")
    fun getTimeEntriesRequest(
        @Path("accountId") accountId: Int,
        @Path("userProfileId") userProfileId: Int,
        @Query("end") end: String,
        @Query("start") start: String
    ): Single<Response<List<TimeEntryDTO>>>

    /**
     * Entries of the account's members, one element per member.
     */
    @GET("api/accounts/{accountId}/timeentries")
    fun getGroupTimeEntriesRequest(
        @Path("accountId") accountId: Int,
        @Query("end") end: String,
        @Query("start") start: String
    ): Single<Response<List<GroupTimeEntriesDTO>>>

    /**
     * The list is applied in order: an element without details removes the entry it matches, one
     * with details writes an entry.
     */
    @PUT("api/accounts/{accountId}/users/{userProfileId}/timeentries")
    fun editTimeEntry(
        @Path("accountId") accountId: Int,
        @Path("userProfileId") userProfileId: Int,
        @Body body: List<EditTimeEntryDTO>
    ): Single<Response<Void>>

    /**
     * Retrofit's plain DELETE annotation allows no body, so the generic HTTP form with hasBody set
     * is needed to send the list.
     */
    @HTTP(method = "DELETE", path = "api/accounts/{accountId}/users/{userProfileId}/timeentries", hasBody = true)
    fun deleteTimeEntry(
        @Path("accountId") accountId: Int,
        @Path("userProfileId") userProfileId: Int,
        @Body body: List<DeleteTimeEntryDTO>
    ): Single<Response<Void>>

    @POST("api/accounts/{accountId}/users/{userProfileId}/breaks")
    fun addBreak(
        @Path("accountId") accountId: Int,
        @Path("userProfileId") userProfileId: Int,
        @Body body: AddBreakDTO
    ): Single<Response<Void>>

    /**
     * Unlike start and stop, reading the timer names the user in the path.
     */
    @GET("api/accounts/{accountId}/users/{userProfileId}/timer")
    fun getTimer(@Path("accountId") accountId: Int, @Path("userProfileId") userProfileId: Int): Single<Response<TimerDTO>>

    /**
     * Start and stop share one resource; the body's isStarted decides.
     */
    @PUT("api/accounts/{accountId}/timer")
    fun startTimer(@Path("accountId") accountId: Int, @Body body: StartTimerRequestDTO): Single<Response<Void>>

    /**
     * Same method and path as startTimer, differing only in the body class.
     */
    @PUT("api/accounts/{accountId}/timer")
    fun stopTimer(@Path("accountId") accountId: Int, @Body body: StopTimerRequestDTO): Single<Response<Void>>

    /**
     * Only a start bound is sent; there is no end query.
     */
    @GET("api/accounts/{accountId}/longtimers")
    fun getMembersLongTimersRequest(@Path("accountId") accountId: Int, @Query("start") start: String): Single<Response<List<MemberLongTimerDTO>>>
}
