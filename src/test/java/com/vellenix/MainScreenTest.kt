/*
 * Tests the main screen's day pager, week strip totals, calendar, timer buttons, sort order,
 * minute tick and entries that cross midnight. Day pages are addressed by position: 0 for today
 * and n for n days back. Each test seeds entries relative to today, logs in and waits for
 * rowTexts. rowTexts gives each row as description, project, start - end and duration joined by
 * bars. total reads the week strip by matching a day cell's tag to a position, and findDay walks
 * the calendar's views for a date cell.
 */
package com.vellenix

import android.app.Activity
import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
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
import org.robolectric.annotation.Config
import java.time.Instant
import java.time.LocalDate

// Main screen helpers, shared with LongTimerAndBreakTest.
/** A new user with the personal account; returns (email, profile id, account id). */
internal fun AppTestCase.seededUser(): Triple<String, Int, Int> {
    // The account returned is the profile's active account, and !! fails when the new user has no
    // profile.
    val email = newUser()
    val pid = AppTestCase.server.profileId(email)!!
    return Triple(email, pid, AppTestCase.server.profile(pid)!!.activeAccountId)
}

/** Whether the day page at [position] has loaded and shows that the day has no entries. */
internal fun emptyDay(main: Activity, position: Int) = main.findViewById<RecyclerViewSnap>(R.id.daysPager)
        .findViewHolderForAdapterPosition(position)?.itemView?.findViewById<View>(R.id.emptyView)?.visibility == View.VISIBLE

/** Pulls the day page at [position] down: the listener the page set on its SwipeRefreshLayout runs. */
internal fun refresh(main: Activity, position: Int) {
    // !! fails when the page at that position has no bound view holder.
    val page = main.findViewById<RecyclerViewSnap>(R.id.daysPager).findViewHolderForAdapterPosition(position)!!.itemView
    val layout = page.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
    assertTrue(layout.isEnabled)
    // The listener sits in SwipeRefreshLayout's private mListener field, and calling onRefresh on
    // it runs the page's refresh without a pull gesture; the enabled check above rules out pages
    // that disallow pulling.
    val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    (field.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

/** A tall screen, so that every row of a day is laid out. */
@Config(qualifiers = "h1200dp")
class MainScreenTest : AppTestCase() {

    private val today = LocalDate.now()

    /** The total the week strip shows for the day at [position], or null while that week is not shown. */
    private fun total(main: Activity, position: Int): String? {
        val weeks = main.findViewById<RecyclerViewSnap>(R.id.weeksPager)
        // Each week page has cells day1Layout to day7Layout and time1TextView to time7TextView,
        // which are looked up by resource name.
        fun id(name: String) = main.resources.getIdentifier(name, "id", main.packageName)
        // Only the week pages currently attached are searched, so a week scrolled out of view
        // yields null.
        for (week in (0 until weeks.childCount).map { weeks.getChildAt(it) }) for (n in 1..7) {
            if (week.findViewById<View>(id("day${n}Layout")).tag == position) return week.findViewById<TextView>(id("time${n}TextView")).text.toString()
        }
        return null
    }

    @Test
    fun browsingDaysShowsEachDaysEntriesAndTotals() {
        val (email, pid, a) = seededUser()
        val project = server.addProject(a, "Apollo")
        // Today's 00:05 to 01:20 gives 1:15, and yesterday's 2:00 and 0:30 add up to 2:30.
        server.addEntry(a, pid, at(today, 0, 5), at(today, 1, 20), "Today work", project)
        server.addEntry(a, pid, at(today.minusDays(1), 9, 0), at(today.minusDays(1), 11, 0), "Morning", project)
        server.addEntry(a, pid, at(today.minusDays(1), 14, 0), at(today.minusDays(1), 14, 30), "Review")
        val old = today.minusDays(10)
        server.addEntry(a, pid, at(old, 10, 0), at(old, 11, 45), "Old work")

        val main = logIn(email)
        waitUntil { rowTexts(main, 0) == listOf("Today work|Apollo|12:05 AM - 1:20 AM|1:15") }
        assertEquals("1:15", total(main, 0))
        // Once loaded, the screen's progress overlay no longer hides the list (rows waits for the day page's).
        assertFalse(main.findViewById<View>(R.id.progress).isShown)
        assertEquals(app.getString(R.string.today), text(main, R.id.titleTextView))

        // A swipe to the previous day.
        main.findViewById<RecyclerViewSnap>(R.id.daysPager).scrollToPosition(1)
        // Rows run from the latest start down, and an entry without a project leaves an empty
        // field between two bars.
        waitUntil { rowTexts(main, 1) == listOf("Review||2:00 PM - 2:30 PM|0:30", "Morning|Apollo|9:00 AM - 11:00 AM|2:00") }
        waitUntil { total(main, 1) == "2:30" }
        assertEquals(app.getString(R.string.yesterday), text(main, R.id.titleTextView))

        // A date picked in the calendar.
        click(main, R.id.titleLayout)
        assertTrue(main.findViewById<View>(R.id.calendarLayout).isShown)
        val calendar = main.findViewById<MaterialCalendarView>(R.id.calendarView)
        // monthValue - 1 is needed because this CalendarDay.from takes a zero-based month, while
        // LocalDate's month runs from 1 to 12.
        val day = CalendarDay.from(old.year, old.monthValue - 1, old.dayOfMonth)
        // The calendar moves to that month without animation, and the cell can only be clicked
        // once it has been laid out.
        calendar.setCurrentDate(day, false)
        waitUntil { findDay(calendar, day) != null }
        check(findDay(calendar, day)!!.performClick())
        // old is ten days back, so its page is at position 10.
        waitUntil { rowTexts(main, 10) == listOf("Old work||10:00 AM - 11:45 AM|1:45") }
        waitUntil { total(main, 10) == "1:45" }
        assertFalse(main.findViewById<View>(R.id.calendarLayout).isShown)

        // Back to today, then a pull to refresh loads what is new on the server.
        click(main, R.id.todayView)
        waitUntil { rowTexts(main, 0).size == 1 && text(main, R.id.titleTextView) == app.getString(R.string.today) }
        // Late, from 00:30 to 00:45, adds 0:15, so today's total becomes 1:30, and Late lists
        // first because it has the later start.
        server.addEntry(a, pid, at(today, 0, 30), at(today, 0, 45), "Late")
        refresh(main, 0)
        waitUntil { rowTexts(main, 0) == listOf("Late||12:30 AM - 12:45 AM|0:15", "Today work|Apollo|12:05 AM - 1:20 AM|1:15") }
        waitUntil { total(main, 0) == "1:30" }
    }

    @Test
    fun timerStartsAndStopsAndARowsPlayContinuesIt() {
        val (email, pid, a) = seededUser()
        val project = server.addProject(a, "Apollo")
        val tag = server.addTag(a, "urgent")
        server.addEntry(a, pid, at(today, 0, 0), at(today, 0, 1), "Design", project, listOf(tag), billable = true)
        val main = logIn(email)
        waitUntil { rowTexts(main, 0).size == 1 && main.findViewById<View>(R.id.startTimer).isShown }

        // Starting the timer creates an open entry with an empty description and no project, and
        // opens the editor in SAVE_TIMER mode.
        click(main, R.id.startTimer)
        var editor: Intent? = null
        // also keeps the intent found inside the wait.
        waitUntil { started(main, TimeEntryActivity::class.java)?.also { editor = it } != null }
        assertEquals(EditTimeEntryPresenter.Mode.SAVE_TIMER, editor!!.getSerializableExtra(TimeEntryActivity.TIME_ENTRY_MODE))
        val timer = server.entries(a, pid).single { it.end == null }
        assertEquals("" to null, timer.description to timer.projectId)
        assertTrue(main.findViewById<View>(R.id.stopTimer).isShown)

        click(main, R.id.stopTimer)
        waitUntil { server.entries(a, pid).none { it.end == null } && main.findViewById<View>(R.id.startTimer).isShown && rowTexts(main, 0).size == 2 }

        val design = rows(main, 0).single { it.findViewById<TextView>(R.id.descriptionTextView).text == "Design" }
        // The play control on Design's row starts a new open entry that copies its description,
        // project, tag and billable flag.
        check(design.findViewById<View>(R.id.startStopLayout).performClick())
        waitUntil { server.entries(a, pid).any { it.end == null } && main.findViewById<View>(R.id.stopTimer).isShown }
        val continued = server.entries(a, pid).single { it.end == null }
        assertEquals(listOf("Design", project, listOf(tag), true),
                listOf(continued.description, continued.projectId, continued.tagIds, continued.billable))
        val now = app.getString(R.string.time_is_now)
        waitUntil { rowTexts(main, 0).count { it.startsWith("Design|Apollo|") && it.contains(" - $now|") } == 1 }
    }

    @Test
    fun sortOrderFlipsAndIsKeptAfterARestart() {
        val (email, pid, a) = seededUser()
        server.addEntry(a, pid, at(today, 0, 10), at(today, 0, 20), "First")
        server.addEntry(a, pid, at(today, 0, 30), at(today, 0, 40), "Second")
        val main = logIn(email)
        waitUntil { descriptions(main, 0) == listOf("Second", "First") }

        val menu = main.findViewById<Toolbar>(R.id.toolbar).menu
        // The menu item offers the other order: newest first is the default, so the item reads
        // sort_by_oldest.
        assertEquals(app.getString(R.string.sort_by_oldest), menu.findItem(R.id.navSortDescending).title)
        check(menu.performIdentifierAction(R.id.navSortDescending, 0))
        waitUntil { descriptions(main, 0) == listOf("First", "Second") }
        assertEquals(app.getString(R.string.sort_by_newest), menu.findItem(R.id.navSortDescending).title)

        // A fresh launch with the session kept goes on to MainActivity, and the flipped order
        // still applies.
        val again = follow(launch(), MainActivity::class.java)
        waitUntil { descriptions(again, 0) == listOf("First", "Second") }
    }

    @Test
    fun timeTickAdvancesTheRunningEntry() {
        val (email, pid, a) = seededUser()
        // The entry started 5 minutes 50 seconds ago.
        val start = Instant.now().minusSeconds(5 * 60 + 50)
        server.addEntry(a, pid, start, null, "Running")
        // An entry started before midnight is shown on today from 00:00 on.
        val shownFrom = maxOf(start.epochSecond, at(today, 0, 0).epochSecond)
        val main = logIn(email)
        val now = app.getString(R.string.time_is_now)
        waitUntil { rowTexts(main, 0).singleOrNull()?.contains(" - $now|") == true }
        val before = rowTexts(main, 0).single().substringAfterLast('|')
        // The h:mm text is parsed into minutes, so 0:05 becomes 5.
        val minutes = before.substringBefore(':').toInt() * 60 + before.substringAfter(':').toInt()
        // Sleeps until the whole minutes since shownFrom exceed the shown value, so the tick must
        // change the row: if the row shows 0:05, the loop waits until 6 whole minutes have passed.
        while ((Instant.now().epochSecond - shownFrom) / 60 <= minutes) Thread.sleep(200)

        val elapsed = (Instant.now().epochSecond - shownFrom) / 60
        // The duration is written as h:mm with zero-padded minutes, so 6 minutes gives 0:06.
        val expected = String.format("%d:%02d", elapsed / 60, elapsed % 60)
        // TIME_TICK is the broadcast the system sends each minute; sending it here makes the
        // screen update without waiting for the next minute.
        app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        waitUntil { rowTexts(main, 0).single().endsWith("|$expected") }
        // The running entry is the day's only entry, so the week strip total equals its duration.
        assertEquals(expected, total(main, 0))
    }

    @Test
    fun anEntryAcrossMidnightShowsOnEachDayItTouches() {
        val (email, pid, a) = seededUser()
        server.addEntry(a, pid, at(today.minusDays(2), 22, 0), at(today.minusDays(1), 1, 30), "Night shift")
        val main = logIn(email)
        waitUntil { emptyDay(main, 0) }
        val pager = main.findViewById<RecyclerViewSnap>(R.id.daysPager)
        pager.scrollToPosition(1)
        // Yesterday's share runs from midnight to 1:30 AM, which is one and a half hours.
        waitUntil { rowTexts(main, 1) == listOf("Night shift||12:00 AM - 1:30 AM|1:30") }
        pager.scrollToPosition(2)
        // Two days back, the share ends at 11:59 PM and counts 1:59, not 2:00.
        waitUntil { rowTexts(main, 2) == listOf("Night shift||10:00 PM - 11:59 PM|1:59") }
        waitUntil { total(main, 2) == "1:59" && total(main, 1) == "1:30" }
    }

    /** The calendar's enabled cell for [day] (a DayView, package-private in the library). */
    private fun findDay(root: View, day: CalendarDay): View? {
        // The cell is matched by its simple class name because that class is package-private and
        // cannot be named here.
        if (root.javaClass.simpleName == "DayView") {
            // getMethod finds the public getDate, but invoking it through a non-public class from
            // another package needs setAccessible.
            val date = root.javaClass.getMethod("getDate").apply { isAccessible = true }.invoke(root)
            // Only a shown, enabled cell counts, and the depth-first search returns the first
            // match it finds.
            return root.takeIf { date == day && it.isShown && it.isEnabled }
        }
        if (root is ViewGroup) for (i in 0 until root.childCount) findDay(root.getChildAt(i), day)?.let { return it }
        return null
    }
}
