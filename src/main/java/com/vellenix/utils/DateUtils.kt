package com.vellenix.utils

import org.joda.time.DateTimeConstants
import org.joda.time.LocalDateTime
import org.joda.time.format.ISODateTimeFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Date formats, day tests and duration helpers. Formatters are created per call, since
 * SimpleDateFormat is not thread-safe.
 */
object DateUtils {
    const val HOUR_IN_MILLIS = 60 * 60 * 1000L
    private const val MINUTE_IN_MILLIS = 60 * 1000L

    /**
     * UTC with second precision, e.g. "2024-03-01T08:30:00Z".
     */
    fun toISO8601UTC(date: Date): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(date)
    }

    /**
     * Accepts the form written by toISO8601UTC, also with fractional seconds or an offset. A time
     * without an offset is taken as UTC.
     */
    fun fromISO8601UTC(date: String): Date =
            ISODateTimeFormat.dateTimeParser().withZoneUTC().parseDateTime(date).toDate()

    fun toTime() = SimpleDateFormat("HH:mm", Locale.getDefault())

    fun toAmPmTime() = SimpleDateFormat("h:mm a", Locale.getDefault())

    fun toWeek() = SimpleDateFormat("EEE", Locale.getDefault())

    fun toMonth() = SimpleDateFormat("EEE, d MMM", Locale.getDefault())

    fun toMMMM() = SimpleDateFormat("MMMM", Locale.getDefault())

    fun toYear() = SimpleDateFormat("d MMM yyyy", Locale.getDefault())

    /**
     * Hours and minutes of a span, e.g. 5,400,000 gives "1:30". A negative span gets a leading "-".
     */
    fun getDuration(millis: Long, format: String = "%1d:%02d"): String {
        val sign = if (millis < 0) "-" else ""
        return sign + String.format(format, getHours(Math.abs(millis)), getMinutes(Math.abs(millis)))
    }

    /**
     * Whole hours of a span.
     */
    fun getHours(millis: Long): Int = (millis / HOUR_IN_MILLIS).toInt()

    /**
     * Minutes of a span left over after the whole hours.
     */
    fun getMinutes(millis: Long): Int = (millis % HOUR_IN_MILLIS / MINUTE_IN_MILLIS).toInt()

    fun getMillis(hours: Int, minutes: Int): Long = getMillis(hours.toLong(), minutes.toLong())

    fun getMillis(hours: Long, minutes: Long): Long = hours * HOUR_IN_MILLIS + minutes * MINUTE_IN_MILLIS

    fun isSameDay(first: Date, second: Date): Boolean {
        val a = Calendar.getInstance().apply { time = first }
        val b = Calendar.getInstance().apply { time = second }
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    }

    fun isSameDay(first: LocalDateTime, second: LocalDateTime): Boolean = first.toLocalDate() == second.toLocalDate()

    fun isToday(date: Date): Boolean = isSameDay(date, Date())

    fun isYesterday(date: Date): Boolean {
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        return isSameDay(date, yesterday.time)
    }

    /**
     * 00:00:00.000 of the same day.
     */
    fun toStartDay(date: LocalDateTime): LocalDateTime = date.withMillisOfDay(0)

    /**
     * 23:59:59.999 of the same day.
     */
    fun toEndDay(date: LocalDateTime): LocalDateTime = date.withMillisOfDay(DateTimeConstants.MILLIS_PER_DAY - 1)
}
