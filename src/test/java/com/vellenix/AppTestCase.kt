package com.vellenix

import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.design.widget.NavigationView
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.vellenix.stubserver.OWNER
import com.vellenix.stubserver.StubServer
import com.vellenix.ui.login.LoginActivity
import com.vellenix.ui.main.MainActivity
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs the app as its host starts it: VelleNixApplication from the manifest, the launcher activity, and the
 * replacement server on this machine at the port the build sets (stub.port, the same as the app's server URLs).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestCase {

    companion object {
        val server: StubServer by lazy { StubServer().apply { start(Integer.getInteger("stub.port")) } }
        private val users = AtomicInteger()
        const val PASSWORD = "secret12"
    }

    /** Errors that reached RxJava's global handler, e.g. a crash inside a success callback. */
    private val rxErrors = mutableListOf<Throwable>()

    @Before
    fun catchRxErrors() {
        RxJavaPlugins.setErrorHandler { synchronized(rxErrors) { rxErrors += it } }
    }

    @After
    fun noRxErrors() {
        synchronized(rxErrors) { rxErrors.firstOrNull()?.let { throw AssertionError("uncaught in RxJava", it) } }
    }

    val app: VelleNixApplication get() = RuntimeEnvironment.getApplication() as VelleNixApplication

    /** A new user on the server, with a profile unless [createProfile] is false. Returns the email. */
    fun newUser(name: String = "User", createProfile: Boolean = true): String {
        val email = "user${users.incrementAndGet()}_${System.nanoTime()}@example.com"
        server.addUser(email, PASSWORD, name, createProfile)
        return email
    }

    /**
     * Runs the main looper, letting its clock run (layout passes, pager scrolls), until [condition] holds, while the
     * app's network calls run on their threads.
     */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            settle(20)
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting")
            Thread.sleep(10)
        }
    }

    /** Starts the launcher activity, as the home screen does. */
    fun launch(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    /** The next intent that [from] started for an activity of [type], skipping others (e.g. the hint picker). */
    fun started(from: Activity, type: Class<*>): Intent? {
        while (true) {
            val intent: Intent = shadowOf(from).nextStartedActivity ?: return null
            if (intent.component?.className == type.name) return intent
        }
    }

    /** Waits until [from] starts an activity of [type], then starts and returns it. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        var intent: Intent? = null
        waitUntil { started(from, type)?.also { intent = it } != null }
        return Robolectric.buildActivity(type, intent).setup().also { controllers[it.get()] = it }.get()
    }

    /** The controllers of the activities [follow] started, to move them through their lifecycle. */
    val controllers = HashMap<Activity, ActivityController<*>>()

    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    fun click(activity: Activity, id: Int) = check(activity.findViewById<View>(id).performClick())

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Logs [email] in through the login form and returns the main screen that opens. */
    fun logIn(email: String, password: String = PASSWORD): MainActivity {
        val login = launch()
        type(login, R.id.email, email)
        type(login, R.id.password, password)
        click(login, R.id.loginButton)
        return follow(login, MainActivity::class.java)
    }

    /** The error a TextInputLayout shows, or null. */
    fun error(activity: Activity, id: Int) = activity.findViewById<TextInputLayout>(id).error?.toString()

    /** Whether a text view in [activity]'s window shows [text], e.g. a Snackbar's message. */
    fun shows(activity: Activity, text: String) = text in texts(activity.window.decorView)

    /** The texts of the shown TextViews under [root] (list rows once laid out), in tree order. */
    fun texts(root: View): List<String> = when {
        !root.isShown -> emptyList()
        root is TextView -> listOf(root.text.toString())
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    /** Picks a drawer item of the main screen as a tap does (from the drawer's menu or its bottom menu). */
    fun drawer(main: MainActivity, itemId: Int) {
        val menus = listOf(R.id.navigationView, R.id.bottomNavigationView).map { main.findViewById<NavigationView>(it).menu }
        check(menus.first { it.findItem(itemId) != null }.performIdentifierAction(itemId, 0))
    }

    /** The drawer header of the main screen (profile, account name, account list). */
    fun header(main: MainActivity): View = main.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0)

    /** Runs the main looper for [ms] of its clock (animations, smooth scrolls, debounces on the main thread). */
    fun settle(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    val yesterday: LocalDate get() = LocalDate.now().minusDays(1)

    /** [hour]:[minute] of [day], in the machine's zone. */
    fun at(day: LocalDate, hour: Int, minute: Int = 0): Instant = day.atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant()

    /**
     * Gives [email] a new active account (OWNER) whose week starts yesterday, so yesterday and today share the
     * main screen's first week strip. Returns the account id.
     */
    fun accountFromYesterday(email: String, editableDays: Int = -1): Int {
        val profileId = server.profileId(email)!!
        val account = server.addAccount("Team", LocalDate.now().minusDays(1).dayOfWeek.value % 7, editableDays)
        server.addMember(account, profileId, OWNER)
        server.setActiveAccount(profileId, account)
        return account
    }

    /** Taps day [position] (0 = today, 1 = yesterday) in the main screen's current week strip. */
    fun selectDay(main: MainActivity, position: Int) {
        waitUntil { main.findViewById<View>(R.id.progress).visibility == View.GONE }
        val week = main.findViewById<RecyclerView>(R.id.weeksPager).findViewHolderForAdapterPosition(0)!!.itemView
        listOf(R.id.day1Layout, R.id.day2Layout, R.id.day3Layout, R.id.day4Layout, R.id.day5Layout, R.id.day6Layout, R.id.day7Layout)
                .map { week.findViewById<View>(it) }.first { it.tag == position }.performClick()
        settle()
    }

    /** The laid-out rows of day [position] on the main screen, once that day has loaded. */
    fun rows(main: MainActivity, position: Int): List<View> {
        var page: View? = null
        waitUntil {
            settle(50)
            page = main.findViewById<RecyclerView>(R.id.daysPager).findViewHolderForAdapterPosition(position)?.itemView
            val list = page?.findViewById<RecyclerView>(R.id.timeEntriesList)
            page?.findViewById<View>(R.id.progress)?.visibility == View.GONE && list!!.childCount == list.adapter!!.itemCount
        }
        return items(page!!.findViewById(R.id.timeEntriesList))
    }

    /** "description|project|times|duration" of each row of day [position] on the main screen, top first. */
    fun rowTexts(main: MainActivity, position: Int): List<String> = rows(main, position).map { row ->
        listOf(R.id.descriptionTextView, R.id.projectNameTextView, R.id.startEndTimeTextView, R.id.durationTextView)
                .joinToString("|") { row.findViewById<TextView>(it).text }
    }

    /** The shown description of each row of day [position] on the main screen, top first. */
    fun descriptions(main: MainActivity, position: Int) = rows(main, position).map { texts(it.findViewById(R.id.descriptionTextView)).single() }

    fun items(list: RecyclerView): List<View> = (0 until list.childCount).map { list.getChildAt(it) }

    /** Taps [id] and lets the screen settle (e.g. a fragment transaction). */
    fun tap(activity: Activity, id: Int) {
        click(activity, id)
        settle()
    }

    /** Waits for the item of [list] showing [text] and taps it. */
    fun clickItem(list: RecyclerView, text: String) {
        var item: View? = null
        waitUntil { settle(50); items(list).find { text in texts(it) }?.also { item = it } != null }
        check(item!!.performClick())
        settle()
    }

    /** Taps [id], then sets [hour]:[minute] on the time picker that opens and presses its OK button. */
    fun pickTime(activity: Activity, id: Int, hour: Int, minute: Int) {
        click(activity, id)
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(hour, minute)
        check(picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick())
        waitUntil { !picker.isShowing }
    }

    /** Hands the result of the finished [child] back to [main] as the host does: pause, result, resume. */
    fun returnResult(main: Activity, child: Activity) {
        check(child.isFinishing)
        val controller = controllers[main]!!
        controller.pause()
        shadowOf(main).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        controller.resume()
    }
}
