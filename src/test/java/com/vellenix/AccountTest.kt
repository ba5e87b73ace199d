/*
 * Drives the whole app through its screens against the shared server: profile editing, settings,
 * switching accounts, logging out, token refresh and analytics. Each test makes fresh users with
 * newUser, so it sees only its own data. Waiting goes through waitUntil, because network calls
 * finish on other threads.
 */
package com.vellenix

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.support.v4.graphics.ColorUtils
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.gson.Gson
import com.vellenix.stubserver.ADMIN
import com.vellenix.ui.login.LoginActivity
import com.vellenix.ui.main.MainActivity
import com.vellenix.ui.profile.ProfileActivity
import com.vellenix.ui.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64

class AccountTest : AppTestCase() {

    /**
     * One fixed instant per test, since JUnit builds a new instance for each test method; ago
     * measures back from it.
     */
    private val now = Instant.now()

    /** Seconds ago, but never before midnight, so an entry starting then is today's. */
    private fun ago(seconds: Long) = maxOf(now - Duration.ofSeconds(seconds), LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant())

    /** The names in the team view's member list. */
    private fun members(main: MainActivity) = main.findViewById<View>(R.id.listView)?.let { texts(it) }.orEmpty()

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The dialog appears only after the looper runs, so the code waits for it before pressing the
     * positive button.
     */
    private fun logOut(main: MainActivity) {
        drawer(main, R.id.navLogout)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { main.isFinishing }
    }

    /**
     * Reads the preference the credentials store writes, under a key made of the interface name
     * and its access token key; null would mean never written, whereas logout is expected to leave
     * "".
     */
    private val storedAccessToken get() = app.getSharedPreferences("VelleNixApplication", 0).getString("ICredentials|access_token", null)

    @Test
    fun profileChangesTheNameOnTheServerAndInTheDrawerAndRefusesAnEmptyName() {
        val email = newUser("Ada Lovelace")
        val main = logIn(email)
        // While only one account exists the switcher is disabled and its arrow gone; the
        // account-switching test expects it enabled with two.
        assertFalse(header(main).findViewById<View>(R.id.accountView).isEnabled)
        assertEquals(View.GONE, header(main).findViewById<View>(R.id.accountsArrow).visibility)
        header(main).findViewById<View>(R.id.profileView).performClick()
        // Pausing the main screen here lets the later resume rebuild the drawer header, which is
        // where the saved name is expected to appear.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main)
        val profile = follow(main, ProfileActivity::class.java)
        assertEquals(listOf(email, "Ada Lovelace"), listOf(text(profile, R.id.emailTextView), text(profile, R.id.name)))

        // An empty name must at once disable save and show the name error, through the text
        // watcher.
        type(profile, R.id.name, "")
        assertFalse(profile.findViewById<View>(R.id.saveButton).isEnabled)
        assertEquals(profile.getString(R.string.name_error), profile.findViewById<TextInputLayout>(R.id.nameTextInputLayout).error)
        type(profile, R.id.name, "Ada King")
        click(profile, R.id.saveButton)
        waitUntil { profile.isFinishing }
        assertEquals("Ada King", server.profile(server.profileId(email)!!)!!.userName)

        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main)
        assertEquals("Ada King", header(main).findViewById<TextView>(R.id.nameTextView).text.toString())
    }

    @Test
    fun settingsShowVersionCheckForUpdateAndOpenHelpAndRating() {
        val main = logIn(newUser())
        drawer(main, R.id.navSettings)
        val settings = follow(main, SettingsActivity::class.java)
        assertEquals("Version 1.5.0", text(settings, R.id.version))
        // The server is shared by all tests, so the finally block restores latestVersion even when
        // an assertion fails.
        try {
            server.latestVersion = "1.6.0"
            click(settings, R.id.checkForUpdate)
            waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            assertTrue("Version 1.6.0 is available" in texts(dialog().window!!.decorView))
            dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            server.latestVersion = "1.5.0"
            click(settings, R.id.checkForUpdate)
            waitUntil { shows(settings, "You have the latest version") }
        } finally {
            server.latestVersion = "1.5.0"
        }
        // Each tap is followed by reading the next started intent, so the help and rating pages
        // pair with their buttons in order.
        val pages = listOf(R.id.getHelp, R.id.rateUs).map { click(settings, it); shadowOf(settings).nextStartedActivity }
        assertEquals(listOf(Intent.ACTION_VIEW, Intent.ACTION_VIEW), pages.map { it.action })
        assertEquals("https://support.example/help", pages[0].dataString)
        assertTrue(pages[1].dataString!!.endsWith("details?id=" + app.packageName))
    }

    @Test
    fun choosingTheOtherAccountReloadsTheMainScreenAndTheTeamView() {
        val email = newUser("Uma")
        val uma = server.profileId(email)!!
        val own = server.profile(uma)!!.activeAccountId
        val other = server.addAccount("Second Co")
        server.addMember(other, uma, ADMIN)
        // A second admin in the other account gives the team view a member the own account lacks.
        server.addMember(other, server.profileId(newUser("Zed Other"))!!, ADMIN)
        // Both entries run from ten to five minutes ago, clamped to today, so each shows on
        // today's list.
        server.addEntry(own, uma, ago(600), ago(300), "Own work")
        server.addEntry(other, uma, ago(600), ago(300), "Team work")
        val main = logIn(email)
        waitUntil { shows(main, "Own work") }
        // Two accounts enable the switcher, and the header shows the own account's name, expected
        // here to equal the user's name.
        assertEquals(listOf(true, "Uma"), listOf(header(main).findViewById<View>(R.id.accountView).isEnabled, text(main, R.id.accountNameTextView)))

        fun choose(name: String) {
            click(main, R.id.accountView)
            val list = header(main).findViewById<RecyclerView>(R.id.accountsListView)
            waitUntil { list.childCount == 2 }
            // the active account and the other one both read on the list's background
            val colors = items(list).map { it.findViewById<TextView>(R.id.nameTextView).currentTextColor }
            // The two rows must differ in text color, and each must reach a contrast ratio of at
            // least 3 against the list background.
            assertTrue(colors.distinct().size == 2 && colors.all { ColorUtils.calculateContrast(it, (list.background as ColorDrawable).color) >= 3 })
            items(list).first { it.findViewById<TextView>(R.id.nameTextView).text == name }.performClick()
        }
        choose("Second Co")
        // Both conditions matter: the other account's entry appears and the own one is gone, which
        // shows a reload rather than an addition.
        waitUntil { shows(main, "Team work") && !shows(main, "Own work") }
        assertEquals("Second Co", text(main, R.id.accountNameTextView))

        drawer(main, R.id.navTeamView)
        waitUntil { "Zed Other" in members(main) }
        choose("Uma")
        // Switching back while on the team view must drop the other account's member from the
        // list.
        waitUntil { members(main).let { "Uma" in it && "Zed Other" !in it } }
    }

    @Test
    fun logOutClearsTheSessionAndShowsLoginAlsoAfterARestart() {
        val main = logIn(newUser())
        logOut(main)
        assertEquals(View.VISIBLE, follow(main, LoginActivity::class.java).findViewById<View>(R.id.loginButton).visibility)
        // Logout leaves the token as an empty string rather than removing it.
        assertEquals("", storedAccessToken)
        // Running onCreate again repeats application startup, as after a process restart.
        app.onCreate()
        val login = launch()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.loginButton).visibility)
        assertNull(started(login, MainActivity::class.java))
    }

    @Test
    fun anExpiredTokenIsRefreshedUnnoticedAndAFailedRefreshLogsOut() {
        val main = logIn(newUser("Tia"))
        val refreshes = server.refreshCount
        server.expireAccessTokens()
        drawer(main, R.id.navTeamView)
        // The team view's call goes out with an expired token; members appearing together with a
        // higher refresh count show it was refreshed and retried.
        waitUntil { "Tia" in members(main) && server.refreshCount > refreshes }
        assertNull(started(main, LoginActivity::class.java))

        server.expireAccessTokens()
        server.forgetRefreshTokens()
        // With access and refresh tokens both refused, this navigation's call cannot recover, so
        // the app must open login and clear the token.
        drawer(main, R.id.navTimeTracking)
        follow(main, LoginActivity::class.java)
        assertEquals("", storedAccessToken)
    }

    @Test
    fun screensAndEventsReachAnalyticsWithTheUserIdFromTheToken() {
        val email = newUser()
        val id = server.profileId(email)!!
        // An entry with no end is a running timer, so the time tracking screen later offers the
        // stop button.
        server.addEntry(server.profile(id)!!.activeAccountId, id, ago(60), null)
        val main = logIn(email)
        // The token is split on dots, and its middle part, the payload, is base64url-decoded to
        // JSON.
        val payload = String(Base64.getUrlDecoder().decode(storedAccessToken!!.split('.')[1]))
        val sub = Gson().fromJson(payload, Map::class.java)["sub"]
        val tracker = GoogleAnalytics.getInstance(app).trackers.single()
        assertEquals(sub, tracker.fields["&uid"])

        drawer(main, R.id.navTeamView)
        // The team view's screen hit must be the latest hit and carry the same user id.
        assertEquals(listOf("screenview", "TeamViewFragment", sub), tracker.hits.last().run { listOf(get("type"), get("screen"), get("&uid")) })
        waitUntil { members(main).isNotEmpty() }
        assertEquals(mapOf("FRAGMENT" to "TeamViewFragment"), Answers.getInstance().events.last { it.eventName == "SCREEN" }.attributes)
        drawer(main, R.id.navTimeTracking)
        waitUntil { main.findViewById<View>(R.id.stopTimer)?.isShown == true }
        click(main, R.id.stopTimer)
        // The stop event is logged as category, action and an empty label joined by bars; waiting
        // on that log means the event went out.
        waitUntil { "Application|Timer Stopped|" in Crashlytics.logs }
        assertEquals(listOf("event", "Application", "Timer Stopped", sub),
                tracker.hits.last { it["type"] == "event" }.run { listOf(get("type"), get("category"), get("action"), get("&uid")) })
        assertEquals("Timer Stopped", Answers.getInstance().events.last().attributes["ACTION"])
        assertTrue("TeamViewFragment" in Crashlytics.logs)

        logOut(main)
        assertNull(tracker.fields["&uid"])
    }
}
