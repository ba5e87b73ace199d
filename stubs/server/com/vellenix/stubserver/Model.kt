// Part of the replacement server (stand-in for the app's identity server and core API): its in-memory records
// and the date form it reads and writes. Own code, written from the app's callers only.
package com.vellenix.stubserver

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit

const val REGULAR = 0
const val ADMIN = 2
const val OWNER = 3

/** A sign-in identity; its id is the access token's "sub". */
data class User(val id: Int, val email: String, val password: String)

data class Profile(
    val id: Int,
    val sub: Int,
    var userName: String,
    val email: String,
    var dateFormat: String,
    var timeFormat: String,
    var activeAccountId: Int,
    var winterOffset: Float? = null,
    var summerOffset: Float? = null
)

/** firstWeekDay: 0 = Sunday .. 6; editableDays: -1 = unlimited. */
data class Account(val id: Int, var name: String, var firstWeekDay: Int, var editableDays: Int, var billableRates: Boolean)

data class Member(val id: Int, val accountId: Int, val userProfileId: Int, var role: Int)

data class Client(val id: Int, val accountId: Int, val name: String)

/** trackedBy: the profile ids that may book on the project; null = every member of the account. */
data class Project(val id: Int, val accountId: Int, val name: String, val clientId: Int?, val billable: Boolean, val trackedBy: List<Int>?)

data class Tag(val id: Int, val accountId: Int, val name: String)

data class Group(val id: Int, val accountId: Int, val name: String, val memberIds: List<Int>)

data class Managed(val userIds: List<Int>, val groupIds: List<Int>)

/** A time entry; end == null marks the running one (the user's timer in that account). */
data class Entry(
    val id: Int,
    val accountId: Int,
    val userProfileId: Int,
    var start: Instant,
    var end: Instant?,
    var description: String,
    var projectId: Int?,
    var tagIds: List<Int>,
    var billable: Boolean
)

/**
 * Writes UTC as "yyyy-MM-dd'T'HH:mm:ss'Z'"; reads that form leniently (millis or not, Z or an offset, or no
 * zone = UTC). Instants are kept at second precision, like the app's strings.
 */
object Dates {
    private val OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)
    private val COMPACT_OFFSET = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]XX")

    fun format(instant: Instant): String = OUT.format(instant)

    fun parse(text: String): Instant {
        val s = text.trim()
        val instant = try {
            OffsetDateTime.parse(s).toInstant()
        } catch (e: DateTimeParseException) {
            try {
                OffsetDateTime.parse(s, COMPACT_OFFSET).toInstant()
            } catch (e2: DateTimeParseException) {
                LocalDateTime.parse(s).toInstant(ZoneOffset.UTC)
            }
        }
        return instant.truncatedTo(ChronoUnit.SECONDS)
    }

    fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)
}
