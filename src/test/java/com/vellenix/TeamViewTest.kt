/*
 * Checks the team view opened from the main screen's drawer. It covers member rows with running
 * timers and durations, filtering by a group from a popup menu and by search, and opening a
 * member's entries. It also checks which members a manager or a regular member can see. team seeds
 * an account whose manager has three regular members, entries timed against one fixed now, and a
 * two-member group, optionally with a narrower managed list. The tests log in and read the list
 * through rows, which keys the shown rows by name.
 */
package com.vellenix

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.vellenix.stubserver.OWNER
import com.vellenix.stubserver.REGULAR
import com.vellenix.ui.main.MainActivity
import com.vellenix.ui.time.entry.TimeEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class TeamViewTest : AppTestCase() {

    /**
     * Fixed once per test, so the seeded entries and the expected durations use the same instant.
     */
    private val now = Instant.now()

    /** [max], cut to the time since midnight so the span stays inside today. */
    private fun today(max: Duration) = minOf(max, Duration.between(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant(), now))

    /** The member rows shown in the team view, by name. */
    private fun rows(main: MainActivity): Map<String, View> {
        val list = main.findViewById<RecyclerView>(R.id.listView)
        // associateBy keeps the list's order, which the name order checked in the first test
        // relies on. Rows not shown are left out.
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.isShown }
                .associateBy { it.findViewById<TextView>(R.id.nameTextView).text.toString() }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Checks only this view's own visibility, not its parents'.
     */
    private fun View.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** Taps [title] in the popup menu that is showing (the groups menu). */
    private fun pickFromPopup(title: String) {
        // Reads the root views of all windows through WindowManagerGlobal's private mViews.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val roots = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<*>
        fun lists(v: View): List<ListView> = if (v is ListView) listOf(v) else if (v is android.view.ViewGroup)
            (0 until v.childCount).flatMap { lists(v.getChildAt(it)) } else emptyList()
        // The last ListView among those roots is taken as the popup's list.
        val list = roots.filterIsInstance<View>().flatMap { lists(it) }.last()
        // first throws if no item carries the title, which fails the test.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).title == title }
        list.performItemClick(null, position, 0)
    }

    /** A manager (OWNER of an account with members, a group, entries today and a long timer). Returns the manager's email. */
    private fun team(managed: Boolean = true): String {
        val email = newUser("Mia Manager")
        val mia = server.profileId(email)!!
        val account = server.profile(mia)!!.activeAccountId
        val (alice, bob, carl) = listOf("Alice Active", "Bob Busy", "Carl Long").map { name ->
            server.profileId(newUser(name))!!.also { server.addMember(account, it, REGULAR) }
        }
        // Alice has a running entry (no end) that started five minutes ago, or at midnight if
        // today is younger.
        server.addEntry(account, alice, now - today(Duration.ofMinutes(5)), null, "Coding")
        // Bob has a finished entry of 95 minutes ending at now, cut to today. Just after 00:30,
        // for example, it spans 30 minutes.
        server.addEntry(account, bob, now - today(Duration.ofMinutes(95)), now, "Report")
        // Carl's running entry started 13 hours ago without the cut, which gives him the
        // long-timer marker.
        server.addEntry(account, carl, now - Duration.ofHours(13), null)
        server.addGroup(account, "Backend", listOf(bob, carl))
        // Narrows Mia's managed members to Alice alone.
        if (!managed) server.setManaged(mia, account, listOf(alice))
        return email
    }

    @Test
    fun teamViewListsMembersFiltersByGroupAndSearchAndOpensAMembersEntries() {
        val main = logIn(team())
        drawer(main, R.id.navTeamView)
        // Carl's long marker appearing shows that the entries have loaded, not just the names.
        waitUntil { rows(main).size == 4 && rows(main)["Carl Long"]?.shows(R.id.longImageView) == true }
        val rows = rows(main)
        // Mia, the manager, is listed among the members in name order.
        assertEquals(listOf("Alice Active", "Bob Busy", "Carl Long", "Mia Manager"), rows.keys.toList())
        assertTrue(rows.values.all { it.width == main.findViewById<View>(R.id.listView).width })
        val bobTime = today(Duration.ofMinutes(95))
        // For the full 95 minutes this expects "1:35".
        assertEquals("%d:%02d".format(bobTime.toHours(), bobTime.toMinutes() % 60), rows["Bob Busy"]!!.text(R.id.durationTextView))
        assertEquals(listOf(true, "Coding"), rows["Alice Active"]!!.run { listOf(shows(R.id.activeImageView), text(R.id.taskTextView)) })
        // Carl's running row shows the warning instead of a task and has no duration.
        assertEquals(listOf(false, "Timer running too long", ""),
                rows["Carl Long"]!!.run { listOf(shows(R.id.activeImageView), text(R.id.taskTextView), text(R.id.durationTextView)) })
        // Mia has no entries, so her row shows no marks or texts.
        assertEquals(listOf(false, false, "", ""),
                rows["Mia Manager"]!!.run { listOf(shows(R.id.activeImageView), shows(R.id.longImageView), text(R.id.taskTextView), text(R.id.durationTextView)) })

        click(main, R.id.groupsView)
        pickFromPopup("Backend")
        // Backend holds only Bob and Carl.
        waitUntil { rows(main).keys == setOf("Bob Busy", "Carl Long") }
        assertEquals("Backend", text(main, R.id.teamNameTextView))
        click(main, R.id.cancelGroupSelection)
        waitUntil { rows(main).size == 4 }

        // The query's words match in another order and case, and only Bob Busy matches both.
        main.findViewById<SearchView>(R.id.search).run { isIconified = false; setQuery("busy BO", false) }
        waitUntil { rows(main).keys == setOf("Bob Busy") }
        rows(main).getValue("Bob Busy").performClick()
        // The member's entries are open once "Report", Bob's entry, is shown.
        waitUntil { main.findViewById<View>(R.id.memberContainer)?.isShown == true && shows(main, "Report") }
        assertEquals("Bob Busy", text(main, R.id.memberNameTextView))

        // Back returns to the team view; Back there closes the main screen, as before a member was opened
        main.onBackPressed()
        waitUntil { main.findViewById<View>(R.id.memberContainer)?.isShown != true && rows(main).isNotEmpty() }
        // a group picked while the search is on is searched too
        click(main, R.id.groupsView)
        pickFromPopup("Backend")
        // With the search still "busy BO", Backend leaves only Bob.
        waitUntil { text(main, R.id.teamNameTextView) == "Backend" && rows(main).keys == setOf("Bob Busy") }
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun addOnAMembersDayThatFailedToLoadOpensTheEditor() {
        val email = team()
        val main = logIn(email)
        rows(main, 0)
        drawer(main, R.id.navTeamView)
        waitUntil { rows(main).size == 4 }
        // Mia may no longer read the others' entries
        val mia = server.profileId(email)!!
        // The list has already loaded, so Alice's row remains clickable while her day then fails
        // to load.
        server.addMember(server.profile(mia)!!.activeAccountId, mia, REGULAR)
        rows(main).getValue("Alice Active").performClick()
        waitUntil { shows(main, main.getString(R.string.load_error)) }
        // The add button still leads to the editor after the load error.
        click(main, R.id.addTimeEntry)
        follow(main, TimeEntryActivity::class.java)
    }

    @Test
    fun onlyMembersAndGroupsManagedByTeamAndTheUserAreListed() {
        val main = logIn(team(managed = false))
        drawer(main, R.id.navTeamView)
        // Bob and Carl are not managed here, so they are missing.
        waitUntil { rows(main).keys == setOf("Alice Active", "Mia Manager") }
        // Backend holds only Bob and Carl, and the groups control is hidden.
        assertEquals(View.GONE, main.findViewById<View>(R.id.groupsView).visibility)
    }

    @Test
    fun aRegularMemberWhoManagesNobodySeesThemself() {
        val email = newUser("Rita Regular")
        val rita = server.profileId(email)!!
        // Olga owns the Crew account, Rita joins it as REGULAR with no managed members, and Crew
        // is made her active account.
        val account = server.addAccount("Crew")
        server.addMember(account, server.profileId(newUser("Olga Owner"))!!, OWNER)
        server.addMember(account, rita, REGULAR)
        server.setActiveAccount(rita, account)
        val main = logIn(email)
        drawer(main, R.id.navTeamView)
        // Rita sees only her own row.
        waitUntil { rows(main).keys == setOf("Rita Regular") }
    }
}
