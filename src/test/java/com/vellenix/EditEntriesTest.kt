/*
 * Drives the time entry editor and the main screen's day list against the test server. Each test
 * seeds entries for yesterday, logs in, selects that day and acts through the views. It then
 * checks both the entries the server stores and the descriptions the day page lists. The three
 * fields give every test its user, profile id and account; openRow opens an editor from a row, and
 * confirm accepts the latest alert by its title.
 */
package com.vellenix

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import com.vellenix.ui.main.MainActivity
import com.vellenix.ui.time.entry.TimeEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.temporal.ChronoUnit.MINUTES

/** A tall screen, so that every row of a day is laid out. */
@Config(qualifiers = "h1200dp")
class EditEntriesTest : AppTestCase() {

    /**
     * JUnit builds a new instance for each test method, so each test gets a fresh user; me and
     * account both read email, so email must be initialized first.
     */
    private val email = newUser()
    private val me = server.profileId(email)!!
    private val account = accountFromYesterday(email)

    /** Logs in and shows yesterday. */
    private fun yesterdayOnMain() = logIn(email).also { selectDay(it, 1) }

    /**
     * first throws when no row of the page shows the description, and check throws when
     * performClick reports that no click listener ran, so a row that cannot be opened fails here
     * and not inside follow.
     */
    private fun openRow(main: MainActivity, day: Int, description: String): TimeEntryActivity {
        check(rows(main, day).first { description in texts(it) }.performClick())
        return follow(main, TimeEntryActivity::class.java)
    }

    /**
     * The cast fails unless the latest dialog is a support AlertDialog, and the positive button is
     * pressed only after the title is found in the dialog's window.
     */
    private fun confirm(title: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing && title in texts(dialog.window!!.decorView))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun editAnEntryThenDeleteIt() {
        server.addProject(account, "Apollo", billable = true)
        val hermes = server.addProject(account, "Hermes", billable = true)
        val urgent = server.addTag(account, "urgent")
        // Draft runs 10:00 to 11:00 and is billable on project Zeus, so every field the editor
        // changes differs from what is stored.
        server.addEntry(account, me, at(yesterday, 10), at(yesterday, 11), "Draft", server.addProject(account, "Zeus"), billable = true)
        server.addEntry(account, me, at(yesterday, 12), at(yesterday, 12, 30), "Inside")
        server.addEntry(account, me, at(yesterday, 12, 45), at(yesterday, 13, 30), "Partial")
        val main = yesterdayOnMain()

        val editor = openRow(main, 1, "Draft")
        tap(editor, R.id.descriptionContainer)
        // IME_NULL is the action id an Enter key reports; passing it to onEditorAction submits the
        // typed description.
        editor.findViewById<EditText>(R.id.search).apply { setText("Final"); onEditorAction(EditorInfo.IME_NULL) }
        settle()
        tap(editor, R.id.projectContainer)
        clickItem(editor.findViewById(R.id.listView), "Hermes")
        tap(editor, R.id.tagsContainer)
        clickItem(editor.findViewById(R.id.recyclerView), "urgent")
        tap(editor, R.id.saveButton)
        val billable = editor.findViewById<CompoundButton>(R.id.billableSwitch)
        // With Hermes picked, the switch is on and can be changed; the click turns it off, which
        // is the false expected among the stored fields.
        assertTrue(billable.isChecked && billable.isEnabled)
        billable.performClick()
        // An end of 9:00 falls before the 10:00 start, so the duration reads 0:00 and save is
        // disabled.
        pickTime(editor, R.id.endTimeContainer, 9, 0)
        assertEquals(listOf(false, "0:00"), listOf(editor.findViewById<View>(R.id.saveButton).isEnabled, text(editor, R.id.durationTime)))
        // With the end at 13:00, the range runs from 10:00 to 13:00, which is three hours.
        pickTime(editor, R.id.endTimeContainer, 13, 0)
        assertEquals(listOf("Final", "Hermes", "urgent", "3:00"),
                listOf(R.id.descriptionName, R.id.projectName, R.id.tagNames, R.id.durationTime).map { text(editor, it) })
        click(editor, R.id.saveButton)
        // "Inside" lies within the new range and is replaced; "Partial" only overlaps it and stays
        confirm("Confirm")
        waitUntil { editor.isFinishing }
        assertEquals(listOf("Final", "Partial"), server.entries(account, me).map { it.description })
        val edited = server.entries(account, me).first()
        // The entry keeps its 10:00 start and takes the 13:00 end, the new text and project,
        // urgent as its only tag, and the false set by the switch.
        assertEquals(listOf(at(yesterday, 10), at(yesterday, 13), "Final", hermes, listOf(urgent), false),
                listOf(edited.start, edited.end, edited.description, edited.projectId, edited.tagIds, edited.billable))
        returnResult(main, editor)
        // The page lists the later start first: Partial at 12:45 appears above Final at 10:00.
        waitUntil { descriptions(main, 1) == listOf("Partial", "Final") }

        val again = openRow(main, 1, "Final")
        click(again, R.id.actionDelete)
        confirm("Delete this time entry?")
        waitUntil { again.isFinishing }
        assertEquals(listOf("Partial"), server.entries(account, me).map { it.description })
        returnResult(main, again)
        waitUntil { descriptions(main, 1) == listOf("Partial") }
    }

    @Test
    fun bulkEditThenBulkDeleteTheCheckedEntries() {
        val apollo = server.addProject(account, "Apollo")
        server.addEntry(account, me, at(yesterday, 8), at(yesterday, 9), "A")
        server.addEntry(account, me, at(yesterday, 10), at(yesterday, 11), "B")
        server.addEntry(account, me, at(yesterday, 12), at(yesterday, 13), "C")
        val main = yesterdayOnMain()

        fun longPress(description: String) = check(rows(main, 1).first { description in texts(it) }.performLongClick())
        longPress("A")
        longPress("B")
        // One editor serves both selected rows, and saving it with only a project picked changes
        // just the project.
        click(main, R.id.editSelected)
        val bulk = follow(main, TimeEntryActivity::class.java)
        tap(bulk, R.id.projectContainer)
        clickItem(bulk.findViewById(R.id.listView), "Apollo")
        click(bulk, R.id.saveButton)
        waitUntil { bulk.isFinishing }
        // C was never selected, so it keeps no project.
        assertEquals(listOf(apollo, apollo, null), server.entries(account, me).map { it.projectId })
        returnResult(main, bulk)
        waitUntil { rows(main, 1).count { "Apollo" in texts(it) } == 2 }

        longPress("B")
        longPress("C")
        // The delete goes through without the test accepting any dialog, and only A remains on the
        // server and the page.
        click(main, R.id.deleteSelected)
        waitUntil { server.entries(account, me).map { it.description } == listOf("A") }
        waitUntil { descriptions(main, 1) == listOf("A") }
    }

    @Test
    fun addProposesTheHourAfterTheLastEntryOrBeforeTheFirst() {
        val main = yesterdayOnMain()

        // The editor is saved untouched, so the stored entry holds exactly the range the editor
        // proposed.
        fun addAsProposed(): TimeEntryActivity {
            click(main, R.id.addTimeEntry)
            val editor = follow(main, TimeEntryActivity::class.java)
            click(editor, R.id.saveButton)
            waitUntil { editor.isFinishing }
            return editor
        }
        // minutes only: the proposal keeps the seconds of the day's last second (23:59:59)
        fun onServer(index: Int) = server.entries(account, me)[index].let { it.start.truncatedTo(MINUTES) to it.end!!.truncatedTo(MINUTES) }
        // an empty past day: 08:00-09:00
        val first = addAsProposed()
        assertEquals(at(yesterday, 8) to at(yesterday, 9), onServer(0))
        // the hour after the day's last entry
        returnResult(main, first)
        waitUntil { rows(main, 1).size == 1 }
        // With the 08:00-09:00 entry listed, the hour after its end is 09:00-10:00.
        val second = addAsProposed()
        assertEquals(at(yesterday, 9) to at(yesterday, 10), onServer(1))
        // the day's last entry ends within a minute of the day's end: the hour before the first entry
        server.addEntry(account, me, at(yesterday, 22), at(yesterday, 23, 59).plusSeconds(30))
        returnResult(main, second)
        waitUntil { rows(main, 1).size == 3 }
        addAsProposed()
        // The server lists entries by start, so this earliest entry comes back at index 0.
        assertEquals(at(yesterday, 7) to at(yesterday, 8), onServer(0))
    }

    @Test
    fun aDayBeyondTheEditableDaysIsReadOnly() {
        // With zero editable days, yesterday is read-only while today can still take new entries.
        server.addEntry(accountFromYesterday(email, editableDays = 0), me, at(yesterday, 10), at(yesterday, 11), "Old")
        val main = logIn(email)
        waitUntil { main.findViewById<View>(R.id.progress).visibility == View.GONE }
        assertTrue(main.findViewById<View>(R.id.addTimeEntry).isEnabled)
        selectDay(main, 1)
        assertFalse(main.findViewById<View>(R.id.addTimeEntry).isEnabled)
        assertFalse(main.findViewById<View>(R.id.multiSelection).isEnabled)

        val editor = openRow(main, 1, "Old")
        // The entry still opens, but under a plain title and with save, delete, the project picker
        // and the end time picker all disabled.
        assertEquals("Time entry", editor.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(listOf(false, false, false, false), listOf(R.id.saveButton, R.id.actionDelete, R.id.projectContainer, R.id.endTimeContainer)
                .map { editor.findViewById<View>(it).isEnabled })
    }
}
