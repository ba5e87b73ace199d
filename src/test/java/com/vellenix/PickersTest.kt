/*
 * Drives the time-entry editor's project, description and tags pickers. Each test seeds projects,
 * entries or tags for a fresh user through server and opens the editor with newEntryEditor. It
 * then taps a picker's container and checks the rows before and after a search, picks a row, and
 * reads the editor's fields. assertList is the shared check: it polls until the non-blank row
 * texts equal the expected ones, then checks the row widths. A row with two texts, such as a
 * project above its description, adds two entries to an expected list.
 */
package com.vellenix

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import com.vellenix.ui.time.entry.TimeEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** The editor's pickers, opened from an entry added on the main screen. A tall screen lays out every row. */
@Config(qualifiers = "h1200dp")
class PickersTest : AppTestCase() {

    /** Logs [email] in and opens the editor for a new entry on today. */
    private fun newEntryEditor(email: String): TimeEntryActivity {
        val main = logIn(email)
        // addTimeEntry is clicked only after the main screen's progress view is gone.
        waitUntil { main.findViewById<View>(R.id.progress).visibility == View.GONE }
        click(main, R.id.addTimeEntry)
        return follow(main, TimeEntryActivity::class.java)
    }

    /** The visible, non-blank texts of [list]'s rows, once they match [expected]. */
    private fun assertList(expected: List<String>, list: RecyclerView) {
        // Kept outside the wait so that, if the list never matches, the last texts read still
        // reach assertEquals.
        var shown = emptyList<String>()
        // A timeout is swallowed here, so a mismatch fails at the assertEquals below, which shows
        // both lists. A row adds all of its texts in order, and blank ones are dropped.
        runCatching { waitUntil(3000) { settle(50); shown = items(list).flatMap(::texts).filter(String::isNotBlank); shown == expected } }
        assertEquals(expected, shown)
        // each row spans the list, so a tap anywhere on it picks the row
        assertTrue(items(list).all { it.width == list.width - list.paddingLeft - list.paddingRight })
    }

    @Test
    fun projectPickerListsRecentAndTrackedProjectsFiltersAndReturnsTheChoice() {
        val email = newUser()
        val me = server.profileId(email)!!
        val account = server.profile(me)!!.activeAccountId
        val other = server.profileId(newUser("Other"))!!
        // Only Ceres gets "Acme" as its third value. In the lists below, "Acme" is a row of its
        // own just above Ceres, and the "acme" search keeps Ceres.
        val ids = listOf("Apollo", "Boreas", "Ceres", "Demeter", "Eos", "Flora")
                .associateWith { server.addProject(account, it, if (it == "Ceres") "Acme" else null) }
        // Secret is tracked only by the other user, so it never appears in this user's lists.
        server.addProject(account, "Secret", trackedBy = listOf(other))
        // Apollo was used at 8 and Boreas at 10 yesterday, so the recent section lists Boreas
        // first and then Apollo.
        server.addEntry(account, me, at(yesterday, 8), at(yesterday, 9), "", ids["Apollo"])
        server.addEntry(account, me, at(yesterday, 10), at(yesterday, 11), "", ids["Boreas"])
        val editor = newEntryEditor(email)

        tap(editor, R.id.projectContainer)
        val list = editor.findViewById<RecyclerView>(R.id.listView)
        // After the recent section, "No project" comes first, then the projects from Acme/Ceres to
        // Flora; Secret is absent.
        assertList(listOf("Recent projects", "Boreas", "Apollo", "All projects", "No project", "Acme", "Ceres", "Demeter", "Eos", "Flora"), list)
        editor.findViewById<SearchView>(R.id.search).setQuery("acme", false)
        // The search "acme" keeps the section header, "No project" and Ceres under its "Acme" row.
        assertList(listOf("All projects", "No project", "Acme", "Ceres"), list)
        clickItem(list, "Ceres")
        assertEquals("Ceres", text(editor, R.id.projectName))

        tap(editor, R.id.projectContainer)
        clickItem(editor.findViewById(R.id.listView), "No project")
        // Choosing "No project" shows the hint and hides the project data.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(R.id.projectHint, R.id.projectData).map { editor.findViewById<View>(it).visibility })
    }

    @Test
    fun descriptionPickerListsRecentDescriptionsFiltersAndTakesANewOne() {
        val email = newUser()
        val me = server.profileId(email)!!
        val account = server.profile(me)!!.activeAccountId
        val apollo = server.addProject(account, "Apollo")
        // The entries at 8, 10 and 12 come back newest first. Design sync (Apollo) is listed
        // first, then Daily standup ("No project"), then Design review (Apollo).
        server.addEntry(account, me, at(yesterday, 8), at(yesterday, 9), "Design review", apollo)
        server.addEntry(account, me, at(yesterday, 10), at(yesterday, 11), "Daily standup")
        server.addEntry(account, me, at(yesterday, 12), at(yesterday, 13), "Design sync", apollo)
        val editor = newEntryEditor(email)

        tap(editor, R.id.descriptionContainer)
        val list = editor.findViewById<RecyclerView>(R.id.recyclerView)
        assertList(listOf("Recent descriptions", "No description", "Apollo", "Design sync", "No project", "Daily standup", "Apollo", "Design review"), list)
        editor.findViewById<EditText>(R.id.search).setText("design")
        // The typed text heads a "New description" row. The lowercase "design" still matches both
        // Design entries, while Daily standup drops out.
        assertList(listOf("New description", "design", "Search results", "No description", "Apollo", "Design sync", "Apollo", "Design review"), list)
        clickItem(list, "Design review")
        // Picking a recent description also sets that entry's project.
        assertEquals(listOf("Design review", "Apollo"), listOf(text(editor, R.id.descriptionName), text(editor, R.id.projectName)))

        tap(editor, R.id.descriptionContainer)
        // The IME_NULL action takes the typed text as a new description, and the project stays
        // Apollo from the previous pick.
        editor.findViewById<EditText>(R.id.search).apply { setText("Retro"); onEditorAction(EditorInfo.IME_NULL) }
        settle()
        assertEquals(listOf("Retro", "Apollo"), listOf(text(editor, R.id.descriptionName), text(editor, R.id.projectName)))
    }

    @Test
    fun onlyTheNewDescriptionRowKeepsItsMarkerWhenTheListScrolls() {
        val email = newUser()
        val me = server.profileId(email)!!
        val account = server.profile(me)!!.activeAccountId
        (1..30).forEach { server.addEntry(account, me, at(yesterday, 8, it), at(yesterday, 8, it + 1), "Task $it") }
        val editor = newEntryEditor(email)

        tap(editor, R.id.descriptionContainer)
        val list = editor.findViewById<RecyclerView>(R.id.recyclerView)
        // The last text of each shown row whose idNewItem marker is visible.
        fun marked() = items(list).filter { it.findViewById<View>(R.id.idNewItem).isShown }.map { texts(it).last() }
        editor.findViewById<EditText>(R.id.search).setText("task")
        // Before scrolling, only the row carrying the typed "task" is marked.
        waitUntil { settle(50); marked() == listOf("task") }
        // rows scrolled in reuse those scrolled out, the new description's row among them
        assertEquals(setOf("task"), (1..40).flatMap { list.scrollBy(0, 50); settle(20); marked() }.toSet())
    }

    @Test
    fun tagsPickerFiltersCountsTheCheckedTagsAndSavesThem() {
        val email = newUser()
        val account = server.profile(server.profileId(email)!!)!!.activeAccountId
        listOf("urgent", "billing", "backend").forEach { server.addTag(account, it) }
        val editor = newEntryEditor(email)

        tap(editor, R.id.tagsContainer)
        val list = editor.findViewById<RecyclerView>(R.id.recyclerView)
        // The first text of each shown row whose check box is ticked.
        fun checked() = items(list).filter { it.findViewById<CheckBox>(R.id.isTagChecked).isChecked }.map { texts(it).first() }
        assertList(listOf("urgent", "billing", "backend"), list)
        assertEquals("0 selected", text(editor, R.id.selectedCount))
        // "b" keeps billing and backend and drops urgent.
        editor.findViewById<SearchView>(R.id.search).setQuery("b", false)
        assertList(listOf("billing", "backend"), list)
        clickItem(list, "backend")
        assertEquals("1 selected", text(editor, R.id.selectedCount))
        editor.findViewById<SearchView>(R.id.search).setQuery("", false)
        assertList(listOf("urgent", "billing", "backend"), list)
        // Clearing the search keeps the tick on backend, so a choice made under a filter survives
        // it.
        assertEquals(listOf("backend"), checked())
        clickItem(list, "urgent")
        assertEquals("2 selected", text(editor, R.id.selectedCount))

        tap(editor, R.id.saveButton)
        // Although backend was ticked first, the names follow the list's order: "urgent, backend".
        assertEquals("urgent, backend", text(editor, R.id.tagNames))
    }
}
