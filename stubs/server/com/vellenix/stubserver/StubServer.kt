// Replacement server, a stand-in for the app's two servers, written from the app's callers only:
// a plain sign-in stand-in under "core/" (register, password and refresh-token grants) and the core API, data in memory.
package com.vellenix.stubserver

import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.Reader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeParseException
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Serves the core API at [url] and the identity part at url + "core/". Tests seed and read the data in-process
 * through the public functions; all of them lock the same store as the request handler.
 *
 * Setting: [latestVersion] (GET api/app/version).
 */
class StubServer(@Volatile var latestVersion: String = "1.5.0") {
    private class HttpError(val code: Int) : Exception()

    private val lock = Any()
    private val gson = GsonBuilder().serializeNulls().create()
    private val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private var nextId = 1
    private val users = mutableListOf<User>()
    private val profiles = mutableListOf<Profile>()
    private val accounts = mutableListOf<Account>()
    private val members = mutableListOf<Member>()
    private val clients = mutableListOf<Client>()
    private val projects = mutableListOf<Project>()
    private val tags = mutableListOf<Tag>()
    private val groups = mutableListOf<Group>()
    private val entries = mutableListOf<Entry>()
    private val managed = HashMap<Pair<Int, Int>, Managed>()
    private val accessTokens = HashMap<String, Pair<Int, Long>>()
    private val refreshTokens = HashMap<String, Int>()
    private var server: HttpServer? = null

    /** Number of refresh_token grants served. */
    @Volatile var refreshCount = 0
        private set

    val port: Int get() = server!!.address.port
    val url: String get() = "http://localhost:$port/"

    /** Binds on the loopback address (0 = any free port) and returns [url]. */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { handle(it) }
        s.executor = Executors.newCachedThreadPool()
        s.start()
        server = s
        return url
    }

    // ---- test API ------------------------------------------------------------------------------------------

    /** Adds a sign-in user; with [createProfile] also its profile and personal account (OWNER). Returns the profile id, or -1. */
    fun addUser(email: String, password: String, userName: String? = null, createProfile: Boolean = true): Int = synchronized(lock) {
        val user = User(nextId++, email, password).also { users += it }
        if (createProfile) createProfile(user, userName, "DD-MM-YYYY", "HH:mm").id else -1
    }

    fun profileId(email: String): Int? = synchronized(lock) {
        users.find { it.email.equals(email, true) }?.let { u -> profiles.find { it.sub == u.id }?.id }
    }

    /** A copy of the profile; activeAccountId is the personal account unless changed. */
    fun profile(userProfileId: Int): Profile? = synchronized(lock) { profiles.find { it.id == userProfileId }?.copy() }

    fun setActiveAccount(userProfileId: Int, accountId: Int) = synchronized(lock) { profileById(userProfileId).activeAccountId = accountId }

    fun addAccount(name: String, firstWeekDay: Int = 1, editableDays: Int = -1, billableRates: Boolean = true): Int = synchronized(lock) {
        Account(nextId++, name, firstWeekDay, editableDays, billableRates).also { accounts += it }.id
    }

    /** Adds the profile to the account, or changes its role there. Returns the membership id. */
    fun addMember(accountId: Int, userProfileId: Int, role: Int): Int = synchronized(lock) {
        val member = members.find { it.accountId == accountId && it.userProfileId == userProfileId }
                ?: Member(nextId++, accountId, userProfileId, role).also { members += it }
        member.role = role
        member.id
    }

    fun addProject(accountId: Int, name: String, clientName: String? = null, billable: Boolean = false, trackedBy: List<Int>? = null): Int =
        synchronized(lock) {
            val client = clientName?.let { n ->
                clients.find { it.accountId == accountId && it.name == n } ?: Client(nextId++, accountId, n).also { clients += it }
            }
            Project(nextId++, accountId, name, client?.id, billable, trackedBy).also { projects += it }.id
        }

    fun addTag(accountId: Int, name: String): Int = synchronized(lock) { Tag(nextId++, accountId, name).also { tags += it }.id }

    fun addGroup(accountId: Int, name: String, memberIds: List<Int>): Int = synchronized(lock) {
        Group(nextId++, accountId, name, memberIds).also { groups += it }.id
    }

    /** Overrides the default (ADMIN/OWNER manage every member and group of the account, REGULAR none). */
    fun setManaged(userProfileId: Int, accountId: Int, managedUserIds: List<Int>, managedGroupIds: List<Int> = emptyList()) =
        synchronized(lock) { managed[userProfileId to accountId] = Managed(managedUserIds, managedGroupIds) }

    /** end == null adds a running entry (a timer). Times are cut to whole seconds. */
    fun addEntry(accountId: Int, userProfileId: Int, start: Instant, end: Instant?, description: String = "", projectId: Int? = null,
                 tagIds: List<Int> = emptyList(), billable: Boolean = false): Int = synchronized(lock) {
        newEntry(accountId, userProfileId, Dates.parse(Dates.format(start)), end?.let { Dates.parse(Dates.format(it)) }).also {
            it.description = description; it.projectId = projectId; it.tagIds = tagIds; it.billable = billable
        }.id
    }

    /** Copies of the user's entries in the account, by start time. */
    fun entries(accountId: Int, userProfileId: Int): List<Entry> = synchronized(lock) { userEntries(accountId, userProfileId).map { it.copy() } }

    /** Makes every access token issued so far invalid (401), as if it had expired. */
    fun expireAccessTokens() = synchronized(lock) { accessTokens.clear() }

    /** Makes every refresh token issued so far invalid (a refresh_token grant gets 400), as if the session were revoked. */
    fun forgetRefreshTokens() = synchronized(lock) { refreshTokens.clear() }

    /**
     * Applies a seed file (stubs/server/seed.json) through the functions above: users (email, password, name, the
     * active account's name), then accounts with members (role OWNER, ADMIN or REGULAR), projects (client, billable),
     * tags, groups, managed users and groups, and entries on the day daysAgo before today, start and end "HH:mm" in
     * the machine's time zone (no end: running). Users, groups, projects and tags are named by email or name.
     */
    fun seed(reader: Reader) {
        val root = json(reader.readText()).asJsonObject
        fun JsonObject.list(name: String) = opt(name)?.asJsonArray?.toList().orEmpty()
        val ids = root.list("users").map { it.asJsonObject }.associate { u ->
            str(u, "email") to addUser(str(u, "email"), str(u, "password"), u.opt("name")?.asString)
        }
        val active = root.list("users").map { it.asJsonObject }.filter { it.opt("active") != null }
                .associate { ids.getValue(str(it, "email")) to str(it, "active") }
        for (o in root.list("accounts").map { it.asJsonObject }) {
            val a = addAccount(str(o, "name"), o.opt("firstWeekDay")?.asInt ?: 1)
            o.list("members").map { it.asJsonObject }.forEach { m ->
                addMember(a, ids.getValue(str(m, "user")), mapOf("OWNER" to OWNER, "ADMIN" to ADMIN).getOrDefault(str(m, "role"), REGULAR))
            }
            val projectIds = o.list("projects").map { it.asJsonObject }.associate { p ->
                str(p, "name") to addProject(a, str(p, "name"), p.opt("client")?.asString, p.opt("billable")?.asBoolean ?: false)
            }
            val tagIds = o.list("tags").associate { it.asString to addTag(a, it.asString) }
            val groupIds = o.list("groups").map { it.asJsonObject }.associate { g ->
                str(g, "name") to addGroup(a, str(g, "name"), g.list("members").map { ids.getValue(it.asString) })
            }
            o.list("managed").map { it.asJsonObject }.forEach { m ->
                setManaged(ids.getValue(str(m, "manager")), a, m.list("users").map { ids.getValue(it.asString) },
                        m.list("groups").map { groupIds.getValue(it.asString) })
            }
            o.list("entries").map { it.asJsonObject }.forEach { e ->
                val day = LocalDate.now().minusDays(e.opt("daysAgo")?.asLong ?: 0)
                fun at(name: String) = e.opt(name)?.let { day.atTime(LocalTime.parse(it.asString)).atZone(ZoneId.systemDefault()).toInstant() }
                addEntry(a, ids.getValue(str(e, "user")), at("start")!!, at("end"), e.opt("description")?.asString ?: "",
                        e.opt("project")?.let { projectIds.getValue(it.asString) }, e.list("tags").map { tagIds.getValue(it.asString) },
                        e.opt("billable")?.asBoolean ?: false)
            }
        }
        active.forEach { (id, name) -> setActiveAccount(id, synchronized(lock) { accounts.first { it.name == name }.id }) }
    }

    // ---- HTTP ----------------------------------------------------------------------------------------------

    private fun handle(ex: HttpExchange) {
        val (code, body) = try {
            val path = ex.requestURI.rawPath.trim('/').split('/')
            val query = form(ex.requestURI.rawQuery?.replace("+", "%2B"))
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val auth = ex.requestHeaders.getFirst("Authorization")
            200 to synchronized(lock) { route(ex.requestMethod, path, query, text, auth) }
        } catch (e: HttpError) {
            e.code to OK
        } catch (e: Exception) {
            val bad = e is DateTimeParseException || e is IllegalStateException || e is NumberFormatException ||
                    e is JsonParseException || e is ClassCastException || e is UnsupportedOperationException
            (if (bad) 400 else 500) to OK
        }
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: List<String>, q: Map<String, String>, body: String, auth: String?): Any {
        val ids = path.mapNotNull { it.toIntOrNull() }
        val key = method + " " + path.joinToString("/") { if (it.toIntOrNull() != null) "#" else it }
        when (key) {
            "POST core/connect/token" -> return token(form(body))
            "POST core/api/register" -> return register(json(body).asJsonObject)
            "GET api/app/version" -> return mapOf("latestVersion" to latestVersion)
        }
        val sub = caller(auth)
        when (key) {
            "GET api/profile" -> return profileDto(profileOf(sub) ?: throw HttpError(404))
            "POST api/profile" -> {
                if (profileOf(sub) != null) throw HttpError(409)
                val o = json(body).asJsonObject
                createProfile(users.first { it.id == sub }, null, o.opt("dateFormat")?.asString ?: "DD-MM-YYYY",
                        o.opt("timeFormat")?.asString ?: "HH:mm").apply {
                    winterOffset = o.opt("winterOffset")?.asFloat
                    summerOffset = o.opt("summerOffset")?.asFloat
                }
                return OK
            }
            "PUT api/profile" -> {
                val name = str(json(body).asJsonObject, "userName").trim()
                if (name.isEmpty()) throw HttpError(400)
                (profileOf(sub) ?: throw HttpError(404)).userName = name
                return OK
            }
        }
        val me = profileOf(sub) ?: throw HttpError(404)
        if (path.size < 3 || path[1] != "accounts") throw HttpError(404)
        val my = membership(me, ids.firstOrNull() ?: throw HttpError(404))
        val a = my.accountId
        return when (key) {
            "GET api/accounts/#/scope" -> scope(my)
            "GET api/accounts/#/projects" -> projects.filter { it.accountId == a }.map(::projectDto)
            "GET api/accounts/#/tags" -> tags.filter { it.accountId == a }.map(::tagDto)
            "GET api/accounts/#/timeentries/recent" -> userEntries(a, me.id).sortedByDescending { it.start }.take(q["count"]?.toInt() ?: 100)
                    .map { mapOf("isBillable" to it.billable, "tagsIdentifiers" to it.tagIds, "details" to details(it)) }
            "GET api/accounts/#/timeentries" -> {
                val (lo, hi) = range(q)
                visible(my).map { m ->
                    mapOf("userProfileId" to m.userProfileId,
                            "entries" to userEntries(a, m.userProfileId).filter { overlaps(it, lo, hi) }.map(::entryDto))
                }
            }
            "GET api/accounts/#/longtimers" -> {
                val start = q["start"]?.let(Dates::parse)
                val limit = Dates.now().minusSeconds(12 * 3600)
                visible(my).filter { m -> running(a, m.userProfileId)?.let { it.start < limit || (start != null && it.start < start) } == true }
                        .map { mapOf("userProfileId" to it.userProfileId) }
            }
            "PUT api/accounts/#/timer" -> {
                val o = json(body).asJsonObject
                if (o.opt("isStarted")?.asBoolean == true) {
                    val start = Dates.parse(str(o, "startTime"))
                    running(a, me.id)?.let { it.end = maxOf(it.start, start) }
                    write(newEntry(a, me.id, start, null), o)
                } else {
                    running(a, me.id)?.let { it.end = maxOf(it.start, Dates.now()) }
                }
                OK
            }
            "GET api/accounts/#/users/#/timer" -> {
                val r = running(a, target(my, ids[1]))
                if (r == null) mapOf("isStarted" to false, "details" to null, "startTime" to Dates.format(Dates.now()),
                        "tagsIdentifiers" to emptyList<Int>(), "isBillable" to false)
                else mapOf("isStarted" to true, "details" to details(r), "startTime" to Dates.format(r.start),
                        "tagsIdentifiers" to r.tagIds, "isBillable" to r.billable)
            }
            "GET api/accounts/#/users/#/timeentries" -> {
                val (lo, hi) = range(q)
                userEntries(a, target(my, ids[1])).filter { overlaps(it, lo, hi) }.map(::entryDto)
            }
            "PUT api/accounts/#/users/#/timeentries" -> edit(a, target(my, ids[1]), json(body).asJsonArray).let { OK }
            "DELETE api/accounts/#/users/#/timeentries" -> {
                val u = target(my, ids[1])
                times(json(body).asJsonArray).forEach { (_, start, end) -> select(a, u, start, end)?.let { entries -= it } }
                OK
            }
            "POST api/accounts/#/users/#/breaks" -> {
                val o = json(body).asJsonObject
                addBreak(a, target(my, ids[1]), Dates.parse(str(o, "startTime")), Dates.parse(str(o, "endTime")))
                OK
            }
            else -> throw HttpError(404)
        }
    }

    // ---- identity ------------------------------------------------------------------------------------------

    private fun token(f: Map<String, String>): Any {
        // Any failed grant answers 400 with an empty JSON object ({}). Causes include an unknown
        // user or wrong password, an unknown refresh token, or a grant_type other than password or
        // refresh_token. An OAuth 2.0 token endpoint, whose field names this answer uses, instead
        // returns a JSON body whose "error" field names the cause, such as invalid_grant or
        // unsupported_grant_type.
        val sub = when (f["grant_type"]) {
            "password" -> users.find { it.email.equals(f["username"], true) && it.password == f["password"] }?.id
                    ?: throw HttpError(400)
            "refresh_token" -> (refreshTokens[f["refresh_token"]] ?: throw HttpError(400)).also { refreshCount++ }
            else -> throw HttpError(400)
        }
        val now = System.currentTimeMillis()
        val expiry = now + TOKEN_LIFETIME_SECONDS * 1000
        val access = JWT.create().withSubject("$sub").withIssuedAt(Date(now)).withExpiresAt(Date(expiry))
                .withJWTId(UUID.randomUUID().toString()).sign(Algorithm.HMAC256(key))
        accessTokens[access] = sub to expiry
        val refresh = UUID.randomUUID().toString().also { refreshTokens[it] = sub }
        return mapOf("access_token" to access, "expires_in" to TOKEN_LIFETIME_SECONDS, "token_type" to "Bearer", "refresh_token" to refresh)
    }

    private fun register(o: JsonObject): Any {
        val email = str(o, "email").trim()
        val password = str(o, "password")
        if (!email.contains('@') || password.isEmpty()) throw HttpError(400)
        if (users.any { it.email.equals(email, true) }) throw HttpError(409)
        users += User(nextId++, email, password)
        return OK
    }

    /** The identity id (sub) of a valid, unexpired Bearer token, else 401. */
    private fun caller(auth: String?): Int {
        // A missing, unknown or cleared token, or one whose expiry has passed, answers 401 with
        // only a Content-Type header and an empty JSON body. OAuth 2.0 bearer-token servers add a
        // WWW-Authenticate: Bearer header to such a 401.
        val (sub, expiry) = accessTokens[auth?.removePrefix("Bearer")?.trim()] ?: throw HttpError(401)
        if (System.currentTimeMillis() >= expiry) throw HttpError(401)
        return sub
    }

    // ---- core ----------------------------------------------------------------------------------------------

    private fun createProfile(user: User, userName: String?, dateFormat: String, timeFormat: String): Profile {
        val name = userName ?: user.email.substringBefore('@')
        val account = Account(nextId++, name, 1, -1, true).also { accounts += it }
        val profile = Profile(nextId++, user.id, name, user.email, dateFormat, timeFormat, account.id).also { profiles += it }
        members += Member(nextId++, account.id, profile.id, OWNER)
        return profile
    }

    private fun profileOf(sub: Int) = profiles.find { it.sub == sub }

    private fun profileById(id: Int) = profiles.find { it.id == id } ?: throw IllegalArgumentException("no profile $id")

    private fun account(id: Int) = accounts.find { it.id == id } ?: throw HttpError(404)

    private fun membership(me: Profile, accountId: Int): Member {
        account(accountId)
        return members.find { it.accountId == accountId && it.userProfileId == me.id } ?: throw HttpError(403)
    }

    /** The user whose data the caller may touch: self, or (ADMIN/OWNER only) another member of the account. */
    private fun target(my: Member, userProfileId: Int): Int {
        if (userProfileId == my.userProfileId) return userProfileId
        if (my.role < ADMIN) throw HttpError(403)
        members.find { it.accountId == my.accountId && it.userProfileId == userProfileId } ?: throw HttpError(404)
        return userProfileId
    }

    /** Members whose entries the caller may read: all of them for ADMIN/OWNER, else only the caller. */
    private fun visible(my: Member) = members.filter { it.accountId == my.accountId && (my.role >= ADMIN || it.userProfileId == my.userProfileId) }

    private fun managedOf(my: Member) = managed[my.userProfileId to my.accountId]
            ?: if (my.role >= ADMIN) Managed(members.filter { it.accountId == my.accountId }.map { it.userProfileId },
                    groups.filter { it.accountId == my.accountId }.map { it.id })
            else Managed(emptyList(), emptyList())

    private fun userEntries(a: Int, u: Int) = entries.filter { it.accountId == a && it.userProfileId == u }.sortedBy { it.start }

    private fun running(a: Int, u: Int) = entries.find { it.accountId == a && it.userProfileId == u && it.end == null }

    private fun newEntry(a: Int, u: Int, start: Instant, end: Instant?) =
            Entry(nextId++, a, u, start, end, "", null, emptyList(), false).also { entries += it }

    private fun range(q: Map<String, String>): Pair<Instant, Instant> {
        val s = Dates.parse(q["start"] ?: throw HttpError(400))
        val e = Dates.parse(q["end"] ?: throw HttpError(400))
        return s to e
    }

    /** Starts inside [lo, hi], or overlaps it; a running entry lasts until further notice. */
    private fun overlaps(e: Entry, lo: Instant, hi: Instant) = (e.start >= lo && e.start <= hi) || (e.start < hi && (e.end == null || e.end!! > lo))

    /** Parsed (element, startTime, endTime?) of a list body; rejects an end before its start. */
    private fun times(arr: JsonArray) = arr.map { el ->
        val o = el.asJsonObject
        val start = Dates.parse(str(o, "startTime"))
        val end = o.opt("endTime")?.asString?.let(Dates::parse)
        if (end != null && end < start) throw HttpError(400)
        Triple(o, start, end)
    }

    /** The entry a selector names: no end = the running entry; else the same start and end. Falls back to the same start. */
    private fun select(a: Int, u: Int, start: Instant, end: Instant?): Entry? {
        val list = userEntries(a, u)
        return (if (end == null) list.find { it.end == null } else list.find { it.start == start && it.end == end })
                ?: list.find { it.start == start }
    }

    /**
     * Applied in order. Without details: a selector, removes what it names. With details: a write; no end
     * updates the running entry, an end replaces the entry with the same start; else a new entry is made.
     * A write with an end also replaces the user's other entries that lie fully inside its span.
     */
    private fun edit(a: Int, u: Int, arr: JsonArray) {
        for ((o, start, end) in times(arr)) {
            if (o.opt("details") == null) {
                select(a, u, start, end)?.let { entries -= it }
                continue
            }
            val list = userEntries(a, u)
            val e = (if (end == null) list.find { it.end == null } else null) ?: list.find { it.start == start } ?: newEntry(a, u, start, end)
            e.start = start
            e.end = end
            write(e, o)
            if (end != null) entries.removeAll { it !== e && it.accountId == a && it.userProfileId == u && it.start >= start
                    && it.end.let { x -> x != null && x <= end } }
        }
    }

    private fun write(e: Entry, o: JsonObject) {
        val d = o.opt("details")?.asJsonObject
        e.description = d?.opt("description")?.asString ?: ""
        e.projectId = d?.opt("projectId")?.asInt
        e.tagIds = o.opt("tagsIdentifiers")?.asJsonArray?.map { it.asInt } ?: emptyList()
        e.billable = o.opt("isBillable")?.asBoolean ?: false
    }

    /** Cuts [bs, be] out of the user's entries: drops those inside, splits one around it, trims partial overlaps. */
    private fun addBreak(a: Int, u: Int, bs: Instant, be: Instant) {
        if (bs >= be) throw HttpError(400)
        for (e in userEntries(a, u)) {
            val end = e.end
            if (e.start >= be || (end != null && end <= bs)) continue
            when {
                e.start >= bs && end != null && end <= be -> entries -= e
                e.start < bs && (end == null || end > be) -> {
                    entries += e.copy(id = nextId++, start = be)
                    e.end = bs
                }
                e.start < bs -> e.end = bs
                else -> e.start = be
            }
        }
    }

    private fun scope(my: Member): Any {
        val a = my.accountId
        val m = managedOf(my)
        return mapOf(
                "members" to members.filter { it.accountId == a }.map {
                    mapOf("defaultBillableRate" to RATE, "userProfile" to profileDto(profileById(it.userProfileId), false),
                            "accountMemberId" to it.id, "userProfileId" to it.userProfileId, "accountId" to a, "role" to it.role,
                            "status" to 0, "accountMemberScope" to OK)
                },
                "groups" to groups.filter { it.accountId == a }.map { g -> mapOf("id" to g.id, "name" to g.name, "members" to g.memberIds.map { mapOf("id" to it) }) },
                "projects" to projects.filter { it.accountId == a }.map(::projectDto),
                "clients" to clients.filter { it.accountId == a }.map { c ->
                    val n = projects.count { it.clientId == c.id }
                    mapOf("clientId" to c.id, "accountId" to a, "clientName" to c.name, "avatar" to "", "activeProjectsCount" to n, "totalProjectsCount" to n)
                },
                "tags" to tags.filter { it.accountId == a }.map(::tagDto),
                "managedProjects" to emptyList<Int>(),
                "trackedProjects" to projects.filter { it.accountId == a && (it.trackedBy == null || my.userProfileId in it.trackedBy) }.map { it.id },
                "managedGroups" to m.groupIds.map { mapOf("id" to it, "byTeam" to true, "byProject" to false) },
                "managedUsers" to m.userIds.map { mapOf("id" to it, "byTeam" to true, "byProject" to false) },
                "account" to accountDto(account(a)),
                "features" to mapOf("billableRates" to account(a).billableRates))
    }

    /** The active account falls back to the first membership when it is not one of them. */
    private fun profileDto(p: Profile, withMemberships: Boolean = true): Map<String, Any?> {
        val ms = members.filter { it.userProfileId == p.id }
        val active = if (ms.any { it.accountId == p.activeAccountId }) p.activeAccountId else ms.firstOrNull()?.accountId ?: p.activeAccountId
        return mapOf("userProfileId" to p.id, "activeAccountId" to active, "userName" to p.userName, "dateFormat" to p.dateFormat,
                "timeFormat" to p.timeFormat, "showBreaks" to false, "email" to p.email,
                "timeZoneInfo" to mapOf("id" to "UTC", "displayName" to "UTC"), "isRegistered" to true,
                "accountMembership" to if (!withMemberships) emptyList() else ms.map {
                    mapOf("accountMemberId" to it.id, "account" to accountDto(account(it.accountId)), "role" to it.role)
                })
    }

    private fun accountDto(c: Account) = mapOf("defaultBillableRate" to RATE, "accountId" to c.id, "externalAccountId" to "${c.id}",
            "firstWeekDay" to c.firstWeekDay, "accountName" to c.name, "reportTimeFormat" to "", "reportTimeRoundingMinutes" to 0,
            "editableDays" to c.editableDays, "reportDetailedTimeEnabled" to false, "reportTimeRoundingMode" to 0)

    private fun projectDto(p: Project) = mapOf("groups" to emptyList<Any>(), "members" to emptyList<Any>(), "projectId" to p.id,
            "projectName" to p.name, "accountId" to p.accountId, "clientId" to p.clientId, "avatar" to "", "isBillable" to p.billable,
            "projectStatus" to 0, "invoiceMethod" to 0, "budgetingMethod" to 0)

    private fun tagDto(t: Tag) = mapOf("defaultBillableRate" to RATE, "tagId" to t.id, "tagName" to t.name, "accountId" to t.accountId)

    private fun details(e: Entry) = mapOf("description" to e.description, "projectId" to e.projectId, "projectTask" to null)

    private fun entryDto(e: Entry) = mapOf("details" to details(e), "timeEntryId" to e.id, "startTime" to Dates.format(e.start),
            "endTime" to e.end?.let(Dates::format), "isBillable" to e.billable, "isInvoiced" to false,
            "projectName" to projects.find { it.id == e.projectId }?.name, "tagsIdentifiers" to e.tagIds)

    // ---- parsing -------------------------------------------------------------------------------------------

    @Suppress("DEPRECATION") // JsonParser.parseString needs Gson 2.8.6; converter-gson 2.9.0 brings 2.8.5
    private fun json(text: String): JsonElement = JsonParser().parse(text)

    private fun JsonObject.opt(name: String): JsonElement? = get(name)?.takeUnless { it.isJsonNull }

    private fun str(o: JsonObject, name: String) = o.opt(name)?.asString ?: throw HttpError(400)

    private fun form(text: String?): Map<String, String> = if (text.isNullOrEmpty()) emptyMap() else text.split('&').associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private companion object {
        val OK = emptyMap<String, Any>()
        val RATE = mapOf("amount" to 0, "currency" to "USD")
        const val TOKEN_LIFETIME_SECONDS = 3600L
    }
}
