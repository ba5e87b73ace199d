package com.vellenix

import android.app.TimePickerDialog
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

    private val email = newUser()
    private val me = server.profileId(email)!!
    private val account = accountFromYesterday(email)

    /** Logs in and shows yesterday. */
    private fun yesterdayOnMain() = logIn(email).also { selectDay(it, 1) }

    private fun descriptions(main: MainActivity, day: Int) = rows(main, day).map { texts(it.findViewById(R.id.descriptionTextView)).single() }

    private fun openRow(main: MainActivity, day: Int, description: String): TimeEntryActivity {
        check(rows(main, day).first { description in texts(it) }.performClick())
        return follow(main, TimeEntryActivity::class.java)
    }

    private fun pickEndTime(editor: TimeEntryActivity, hour: Int, minute: Int) {
        click(editor, R.id.endTimeContainer)
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(hour, minute)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun confirm(title: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing && title in texts(dialog.window!!.decorView))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun addAnEntryWithPickedDescriptionAndProject() {
        val apollo = server.addProject(account, "Apollo", "Acme")
        server.addEntry(account, me, yesterday(6), yesterday(7), "Earlier work")
        val main = yesterdayOnMain()
        assertEquals(listOf("Earlier work"), descriptions(main, 1))

        click(main, R.id.addTimeEntry)
        val editor = follow(main, TimeEntryActivity::class.java)
        tap(editor, R.id.descriptionContainer)
        clickItem(editor.findViewById(R.id.recyclerView), "Earlier work")
        tap(editor, R.id.projectContainer)
        clickItem(editor.findViewById(R.id.listView), "Apollo")
        assertEquals(listOf("Earlier work", "Apollo"), listOf(text(editor, R.id.descriptionName), text(editor, R.id.projectName)))
        click(editor, R.id.saveButton)
        waitUntil { editor.isFinishing }
        // proposed: one hour from the end of the day's last entry
        val added = server.entries(account, me).last()
        assertEquals(listOf(yesterday(7), yesterday(8), "Earlier work", apollo), listOf(added.start, added.end, added.description, added.projectId))
        returnResult(main, editor)
        waitUntil { descriptions(main, 1) == listOf("Earlier work", "Earlier work") }
    }

    @Test
    fun editAnEntryThenDeleteIt() {
        server.addProject(account, "Apollo", billable = true)
        val hermes = server.addProject(account, "Hermes", billable = true)
        val urgent = server.addTag(account, "urgent")
        server.addEntry(account, me, yesterday(10), yesterday(11), "Draft", server.addProject(account, "Zeus"), billable = true)
        server.addEntry(account, me, yesterday(12), yesterday(12, 30), "Inside")
        val main = yesterdayOnMain()

        val editor = openRow(main, 1, "Draft")
        tap(editor, R.id.descriptionContainer)
        editor.findViewById<EditText>(R.id.search).apply { setText("Final"); onEditorAction(EditorInfo.IME_NULL) }
        settle()
        tap(editor, R.id.projectContainer)
        clickItem(editor.findViewById(R.id.listView), "Hermes")
        tap(editor, R.id.tagsContainer)
        clickItem(editor.findViewById(R.id.recyclerView), "urgent")
        tap(editor, R.id.saveButton)
        val billable = editor.findViewById<CompoundButton>(R.id.billableSwitch)
        assertTrue(billable.isChecked && billable.isEnabled)
        billable.performClick()
        pickEndTime(editor, 9, 0)
        assertEquals(listOf(false, "0:00"), listOf(editor.findViewById<View>(R.id.saveButton).isEnabled, text(editor, R.id.durationTime)))
        pickEndTime(editor, 13, 0)
        assertEquals(listOf("Final", "Hermes", "urgent", "3:00"),
                listOf(R.id.descriptionName, R.id.projectName, R.id.tagNames, R.id.durationTime).map { text(editor, it) })
        click(editor, R.id.saveButton)
        // "Inside" lies within the new range
        confirm("Confirm")
        waitUntil { editor.isFinishing }
        val edited = server.entries(account, me).first()
        assertEquals(listOf(yesterday(10), yesterday(13), "Final", hermes, listOf(urgent), false),
                listOf(edited.start, edited.end, edited.description, edited.projectId, edited.tagIds, edited.billable))
        returnResult(main, editor)
        waitUntil { descriptions(main, 1) == listOf("Inside", "Final") }

        val again = openRow(main, 1, "Final")
        click(again, R.id.actionDelete)
        confirm("Delete this time entry?")
        waitUntil { again.isFinishing }
        assertEquals(listOf("Inside"), server.entries(account, me).map { it.description })
        returnResult(main, again)
        waitUntil { descriptions(main, 1) == listOf("Inside") }
    }

    @Test
    fun bulkEditThenBulkDeleteTheCheckedEntries() {
        val apollo = server.addProject(account, "Apollo")
        server.addEntry(account, me, yesterday(8), yesterday(9), "A")
        server.addEntry(account, me, yesterday(10), yesterday(11), "B")
        server.addEntry(account, me, yesterday(12), yesterday(13), "C")
        val main = yesterdayOnMain()

        fun longPress(description: String) = check(rows(main, 1).first { description in texts(it) }.performLongClick())
        longPress("A")
        longPress("B")
        click(main, R.id.editSelected)
        val bulk = follow(main, TimeEntryActivity::class.java)
        tap(bulk, R.id.projectContainer)
        clickItem(bulk.findViewById(R.id.listView), "Apollo")
        click(bulk, R.id.saveButton)
        waitUntil { bulk.isFinishing }
        assertEquals(listOf(apollo, apollo, null), server.entries(account, me).map { it.projectId })
        returnResult(main, bulk)
        waitUntil { rows(main, 1).count { "Apollo" in texts(it) } == 2 }

        longPress("B")
        longPress("C")
        click(main, R.id.deleteSelected)
        waitUntil { server.entries(account, me).map { it.description } == listOf("A") }
        waitUntil { descriptions(main, 1) == listOf("A") }
    }

    @Test
    fun addProposesTheHourAfterTheLastEntryOrBeforeTheFirst() {
        val main = yesterdayOnMain()

        fun addAsProposed(): TimeEntryActivity {
            click(main, R.id.addTimeEntry)
            val editor = follow(main, TimeEntryActivity::class.java)
            click(editor, R.id.saveButton)
            waitUntil { editor.isFinishing }
            return editor
        }
        // minutes only: the proposal keeps the seconds of the day's last second (23:59:59)
        fun firstOnServer() = server.entries(account, me).first().let { it.start.truncatedTo(MINUTES) to it.end!!.truncatedTo(MINUTES) }
        // an empty past day: 08:00-09:00
        val first = addAsProposed()
        assertEquals(yesterday(8) to yesterday(9), firstOnServer())
        // the day's last entry ends within a minute of the day's end: the hour before the first entry
        server.addEntry(account, me, yesterday(22), yesterday(23, 59).plusSeconds(30))
        returnResult(main, first)
        waitUntil { rows(main, 1).size == 2 }
        addAsProposed()
        assertEquals(yesterday(7) to yesterday(8), firstOnServer())
    }

    @Test
    fun aDayBeyondTheEditableDaysIsReadOnly() {
        server.addEntry(accountFromYesterday(email, editableDays = 0), me, yesterday(10), yesterday(11), "Old")
        val main = logIn(email)
        waitUntil { main.findViewById<View>(R.id.progress).visibility == View.GONE }
        assertTrue(main.findViewById<View>(R.id.addTimeEntry).isEnabled)
        selectDay(main, 1)
        assertFalse(main.findViewById<View>(R.id.addTimeEntry).isEnabled)
        assertFalse(main.findViewById<View>(R.id.multiSelection).isEnabled)

        val editor = openRow(main, 1, "Old")
        assertEquals("Time entry", editor.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(listOf(false, false, false, false), listOf(R.id.saveButton, R.id.actionDelete, R.id.projectContainer, R.id.endTimeContainer)
                .map { editor.findViewById<View>(it).isEnabled })
    }
}
