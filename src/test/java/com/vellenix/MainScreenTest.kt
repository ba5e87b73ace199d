package com.vellenix

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.vellenix.ui.main.MainActivity
import com.vellenix.ui.time.entry.TimeEntryActivity
import com.vellenix.ui.time.entry.fragments.edit.EditTimeEntryPresenter
import com.vellenix.ui.view.RecyclerViewSnap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

// Main screen helpers, shared with LongTimerAndBreakTest.
/** [h]:[m] of [day] in the machine's zone. */
internal fun at(day: LocalDate, h: Int, m: Int): Instant = day.atTime(h, m).atZone(ZoneId.systemDefault()).toInstant()

/** A new user with the personal account; returns (email, profile id, account id). */
internal fun AppTestCase.seededUser(): Triple<String, Int, Int> {
    val email = newUser()
    val pid = AppTestCase.server.profileId(email)!!
    return Triple(email, pid, AppTestCase.server.profile(pid)!!.activeAccountId)
}

/** Like waitUntil, but lets the main clock run, so layout passes and pager scrolls take place. */
internal fun AppTestCase.await(condition: () -> Boolean) = waitUntil {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    condition()
}

/** The rows the day page at [position] shows, top first. */
internal fun rowViews(main: Activity, position: Int): List<View> {
    val page = main.findViewById<RecyclerViewSnap>(R.id.daysPager).findViewHolderForAdapterPosition(position)?.itemView
            ?: return emptyList()
    val list = page.findViewById<RecyclerView>(R.id.timeEntriesList)
    return (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
}

/** "description|project|times|duration" of each row of the day page at [position]. */
internal fun rowTexts(main: Activity, position: Int): List<String> = rowViews(main, position).map { row ->
    listOf(R.id.descriptionTextView, R.id.projectNameTextView, R.id.startEndTimeTextView, R.id.durationTextView)
            .joinToString("|") { row.findViewById<TextView>(it).text }
}

internal fun allViews(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) } else emptyList()

internal fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

/** Whether the day page at [position] has loaded and shows that the day has no entries. */
internal fun emptyDay(main: Activity, position: Int) = main.findViewById<RecyclerViewSnap>(R.id.daysPager)
        .findViewHolderForAdapterPosition(position)?.itemView?.findViewById<View>(R.id.emptyView)?.visibility == View.VISIBLE

/** Pulls the day page at [position] down: the listener the page set on its SwipeRefreshLayout runs. */
internal fun refresh(main: Activity, position: Int) {
    val page = main.findViewById<RecyclerViewSnap>(R.id.daysPager).findViewHolderForAdapterPosition(position)!!.itemView
    val layout = page.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
    assertTrue(layout.isEnabled)
    val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    (field.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

class MainScreenTest : AppTestCase() {

    private val today = LocalDate.now()

    /** The total the week strip shows for the day at [position], or null while that week is not shown. */
    private fun total(main: Activity, position: Int): String? {
        val weeks = main.findViewById<RecyclerViewSnap>(R.id.weeksPager)
        fun id(name: String) = main.resources.getIdentifier(name, "id", main.packageName)
        for (week in (0 until weeks.childCount).map { weeks.getChildAt(it) }) for (n in 1..7) {
            if (week.findViewById<View>(id("day${n}Layout")).tag == position) return week.findViewById<TextView>(id("time${n}TextView")).text.toString()
        }
        return null
    }

    @Test
    fun browsingDaysShowsEachDaysEntriesAndTotals() {
        val (email, pid, a) = seededUser()
        val project = server.addProject(a, "Apollo")
        server.addEntry(a, pid, at(today, 0, 5), at(today, 1, 20), "Today work", project)
        server.addEntry(a, pid, at(today.minusDays(1), 9, 0), at(today.minusDays(1), 11, 0), "Morning", project)
        server.addEntry(a, pid, at(today.minusDays(1), 14, 0), at(today.minusDays(1), 14, 30), "Review")
        val old = today.minusDays(10)
        server.addEntry(a, pid, at(old, 10, 0), at(old, 11, 45), "Old work")

        val main = logIn(email)
        await { rowTexts(main, 0) == listOf("Today work|Apollo|12:05 AM - 1:20 AM|1:15") }
        assertEquals("1:15", total(main, 0))
        // Once loaded, no progress overlay (the screen's own or a day page's) hides the list.
        assertTrue(allViews(main.window.decorView).none { it.id == R.id.progress && it.isShown })
        assertEquals(app.getString(R.string.today), text(main, R.id.titleTextView))

        // A swipe to the previous day.
        main.findViewById<RecyclerViewSnap>(R.id.daysPager).scrollToPosition(1)
        await { rowTexts(main, 1) == listOf("Review||2:00 PM - 2:30 PM|0:30", "Morning|Apollo|9:00 AM - 11:00 AM|2:00") }
        await { total(main, 1) == "2:30" }
        assertEquals(app.getString(R.string.yesterday), text(main, R.id.titleTextView))

        // A date picked in the calendar.
        click(main, R.id.titleLayout)
        assertTrue(shown(main, R.id.calendarLayout))
        val calendar = main.findViewById<MaterialCalendarView>(R.id.calendarView)
        val day = CalendarDay.from(old.year, old.monthValue - 1, old.dayOfMonth)
        calendar.setCurrentDate(day, false)
        await { findDay(calendar, day) != null }
        check(findDay(calendar, day)!!.performClick())
        await { rowTexts(main, 10) == listOf("Old work||10:00 AM - 11:45 AM|1:45") }
        await { total(main, 10) == "1:45" }
        assertFalse(shown(main, R.id.calendarLayout))

        // Back to today, then a pull to refresh loads what is new on the server.
        click(main, R.id.todayView)
        await { rowTexts(main, 0).size == 1 && text(main, R.id.titleTextView) == app.getString(R.string.today) }
        server.addEntry(a, pid, at(today, 0, 30), at(today, 0, 45), "Late")
        refresh(main, 0)
        await { rowTexts(main, 0) == listOf("Late||12:30 AM - 12:45 AM|0:15", "Today work|Apollo|12:05 AM - 1:20 AM|1:15") }
        await { total(main, 0) == "1:30" }
    }

    @Test
    fun timerStartsAndStopsAndARowsPlayContinuesIt() {
        val (email, pid, a) = seededUser()
        val project = server.addProject(a, "Apollo")
        val tag = server.addTag(a, "urgent")
        server.addEntry(a, pid, at(today, 0, 0), at(today, 0, 1), "Design", project, listOf(tag), billable = true)
        val main = logIn(email)
        await { rowTexts(main, 0).size == 1 && shown(main, R.id.startTimer) }

        click(main, R.id.startTimer)
        var editor: Intent? = null
        await { started(main, TimeEntryActivity::class.java)?.also { editor = it } != null }
        assertEquals(EditTimeEntryPresenter.Mode.SAVE_TIMER, editor!!.getSerializableExtra("time_entry_mode"))
        val timer = server.entries(a, pid).single { it.end == null }
        assertEquals("" to null, timer.description to timer.projectId)
        assertTrue(shown(main, R.id.stopTimer))

        click(main, R.id.stopTimer)
        await { server.entries(a, pid).none { it.end == null } && shown(main, R.id.startTimer) && rowTexts(main, 0).size == 2 }

        val design = rowViews(main, 0).single { it.findViewById<TextView>(R.id.descriptionTextView).text == "Design" }
        check(design.findViewById<View>(R.id.startStopLayout).performClick())
        await { server.entries(a, pid).any { it.end == null } && shown(main, R.id.stopTimer) }
        val continued = server.entries(a, pid).single { it.end == null }
        assertEquals(listOf("Design", project, listOf(tag), true),
                listOf(continued.description, continued.projectId, continued.tagIds, continued.billable))
        val now = app.getString(R.string.time_is_now)
        await { rowTexts(main, 0).count { it.startsWith("Design|Apollo|") && it.contains(" - $now|") } == 1 }
    }

    @Test
    fun sortOrderFlipsAndIsKeptAfterARestart() {
        val (email, pid, a) = seededUser()
        server.addEntry(a, pid, at(today, 0, 10), at(today, 0, 20), "First")
        server.addEntry(a, pid, at(today, 0, 30), at(today, 0, 40), "Second")
        val main = logIn(email)
        await { rowTexts(main, 0).map { it.substringBefore('|') } == listOf("Second", "First") }

        val menu = main.findViewById<Toolbar>(R.id.toolbar).menu
        assertEquals(app.getString(R.string.sort_by_oldest), menu.findItem(R.id.navSortDescending).title)
        check(menu.performIdentifierAction(R.id.navSortDescending, 0))
        await { rowTexts(main, 0).map { it.substringBefore('|') } == listOf("First", "Second") }
        assertEquals(app.getString(R.string.sort_by_newest), menu.findItem(R.id.navSortDescending).title)

        val again = follow(launch(), MainActivity::class.java)
        await { rowTexts(again, 0).map { it.substringBefore('|') } == listOf("First", "Second") }
    }

    @Test
    fun timeTickAdvancesTheRunningEntry() {
        val (email, pid, a) = seededUser()
        val start = Instant.now().minusSeconds(5 * 60 + 50)
        server.addEntry(a, pid, start, null, "Running")
        // An entry started before midnight is shown on today from 00:00 on.
        val shownFrom = maxOf(start.epochSecond, at(today, 0, 0).epochSecond)
        val main = logIn(email)
        val now = app.getString(R.string.time_is_now)
        await { rowTexts(main, 0).singleOrNull()?.contains(" - $now|") == true }
        val before = rowTexts(main, 0).single().substringAfterLast('|')
        val minutes = before.substringBefore(':').toInt() * 60 + before.substringAfter(':').toInt()
        while ((Instant.now().epochSecond - shownFrom) / 60 <= minutes) Thread.sleep(200)

        val elapsed = (Instant.now().epochSecond - shownFrom) / 60
        val expected = String.format("%d:%02d", elapsed / 60, elapsed % 60)
        app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        await { rowTexts(main, 0).single().endsWith("|$expected") }
        assertEquals(expected, total(main, 0))
    }

    @Test
    fun anEntryAcrossMidnightShowsOnEachDayItTouches() {
        val (email, pid, a) = seededUser()
        server.addEntry(a, pid, at(today.minusDays(2), 22, 0), at(today.minusDays(1), 1, 30), "Night shift")
        val main = logIn(email)
        await { emptyDay(main, 0) }
        val pager = main.findViewById<RecyclerViewSnap>(R.id.daysPager)
        pager.scrollToPosition(1)
        await { rowTexts(main, 1) == listOf("Night shift||12:00 AM - 1:30 AM|1:30") }
        pager.scrollToPosition(2)
        await { rowTexts(main, 2) == listOf("Night shift||10:00 PM - 11:59 PM|1:59") }
        await { total(main, 2) == "1:59" && total(main, 1) == "1:30" }
    }

    /** The calendar's enabled cell for [day] (a DayView, package-private in the library). */
    private fun findDay(root: View, day: CalendarDay): View? {
        if (root.javaClass.simpleName == "DayView") {
            val date = root.javaClass.getMethod("getDate").apply { isAccessible = true }.invoke(root)
            return root.takeIf { date == day && it.isShown && it.isEnabled }
        }
        if (root is ViewGroup) for (i in 0 until root.childCount) findDay(root.getChildAt(i), day)?.let { return it }
        return null
    }
}
