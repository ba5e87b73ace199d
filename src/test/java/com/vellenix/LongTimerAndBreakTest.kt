/*
 * Tests two flows from the main screen against the test server. The first is a timer left running
 * for hours, which is either discarded or given an end on the fix screen. The second is a break,
 * which cuts a span out of yesterday's entries. Each test seeds entries, logs in and drives the
 * screens, then checks their texts and what the server stores.
 */
package com.vellenix

import android.app.Activity
import android.support.v7.widget.Toolbar
import android.view.View
import com.google.android.gms.analytics.GoogleAnalytics
import com.vellenix.ui.addBreak.AddBreakActivity
import com.vellenix.ui.fixTimer.FixTimerActivity
import com.vellenix.ui.view.RecyclerViewSnap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LongTimerAndBreakTest : AppTestCase() {

    /**
     * The fix screen and the break screen both use R.id.save for their save button.
     */
    private fun saveEnabled(activity: Activity) = activity.findViewById<View>(R.id.save).isEnabled

    @Test
    fun aLongTimerIsDiscardedOrFixed() {
        val (email, pid, a) = seededUser()
        // Started yesterday morning: always more than 12 hours ago, and before noon, so it ends on its start day.
        server.addEntry(a, pid, at(yesterday, 8, 0), null, "Forgot")
        val main = logIn(email)
        val long = app.getString(R.string.time_is_long)
        // The open entry is the single row on today's page, with no project and time_is_long where
        // its end would be; == true turns a missing or extra row into false.
        waitUntil { main.findViewById<View>(R.id.fixTimerContainer).isShown && rowTexts(main, 0).singleOrNull()?.startsWith("Forgot||8:00 AM - $long|") == true }

        click(main, R.id.discardTimerButton)
        waitUntil { server.entries(a, pid).isEmpty() && !main.findViewById<View>(R.id.fixTimerContainer).isShown }

        server.addEntry(a, pid, at(yesterday, 8, 0), null, "Forgot again")
        // The second timer only appears after today's page is pulled down.
        refresh(main, 0)
        waitUntil { main.findViewById<View>(R.id.fixTimerContainer).isShown && rowTexts(main, 0).singleOrNull()?.startsWith("Forgot again||8:00 AM - $long|") == true }
        click(main, R.id.fixTimerButton)
        // a turn of the screen keeps the fix screen that the system restores: no second screen view
        val fix = controllers.getValue(follow(main, FixTimerActivity::class.java)).recreate().get() as FixTimerActivity
        assertEquals(1, GoogleAnalytics.getInstance(app).trackers.single().hits.count { it["screen"] == "FixTimerFragment" })
        assertEquals("Forgot again", text(fix, R.id.taskDescription))
        assertTrue(text(fix, R.id.duration).endsWith("*"))
        assertFalse(saveEnabled(fix))

        // An end of 10:30 gives a duration of 2:30 after the 8:00 start.
        pickTime(fix, R.id.endTimeLayout, 10, 30)
        assertEquals("10:30 AM" to "2:30", text(fix, R.id.endTime) to text(fix, R.id.duration))
        assertTrue(saveEnabled(fix))
        click(fix, R.id.save)
        waitUntil { fix.isFinishing }
        val fixed = server.entries(a, pid).single()
        assertEquals(at(yesterday, 10, 30), fixed.end)
    }

    @Test
    fun aBreakIsCutOutOfTheDaysEntries() {
        val (email, pid, a) = seededUser()
        server.addEntry(a, pid, at(yesterday, 9, 0), at(yesterday, 12, 0), "Morning")
        server.addEntry(a, pid, at(yesterday, 13, 0), at(yesterday, 16, 0), "Afternoon")
        val main = logIn(email)
        waitUntil { emptyDay(main, 0) }
        main.findViewById<RecyclerViewSnap>(R.id.daysPager).scrollToPosition(1)
        waitUntil { rowTexts(main, 1).size == 2 }

        val menu = main.findViewById<Toolbar>(R.id.toolbar).menu
        assertTrue(menu.findItem(R.id.navAddBreak).isVisible)
        check(menu.performIdentifierAction(R.id.navAddBreak, 0))
        val pause = follow(main, AddBreakActivity::class.java)
        // The latest entry's last hour.
        assertEquals(listOf("3:00 PM", "4:00 PM", "1:00"), listOf(R.id.startTime, R.id.endTime, R.id.duration).map { text(pause, it) })
        assertTrue(saveEnabled(pause))

        pickTime(pause, R.id.startTimeLayout, 16, 30)
        // A start of 16:30 lies past the 16:00 end, so the start stops at 16:00 and the break is
        // empty.
        assertEquals(listOf("4:00 PM", "0:00"), listOf(R.id.startTime, R.id.duration).map { text(pause, it) })
        assertFalse(saveEnabled(pause))

        // A duration reaching past midnight leaves an empty break at the end; the next duration runs on from there.
        pickTime(pause, R.id.durationLayout, 17, 0)
        // 16:00 plus 17 hours passes midnight, so the end stays at 16:00.
        assertEquals(listOf("4:00 PM", "4:00 PM", "0:00"), listOf(R.id.startTime, R.id.endTime, R.id.duration).map { text(pause, it) })
        pickTime(pause, R.id.durationLayout, 1, 0)
        // One hour from the 16:00 start ends at 17:00.
        assertEquals(listOf("4:00 PM", "5:00 PM", "1:00"), listOf(R.id.startTime, R.id.endTime, R.id.duration).map { text(pause, it) })
        assertTrue(saveEnabled(pause))

        pickTime(pause, R.id.startTimeLayout, 11, 30)
        assertEquals(listOf("11:30 AM", "5:30"), listOf(R.id.startTime, R.id.duration).map { text(pause, it) })
        click(pause, R.id.save)
        waitUntil { pause.isFinishing }
        // The break from 11:30 to 17:00 cuts Morning back to 9:00-11:30 and removes Afternoon,
        // which lies wholly inside it.
        assertEquals(listOf(at(yesterday, 9, 0) to at(yesterday, 11, 30)), server.entries(a, pid).map { it.start to it.end })
    }
}
