/*
 * Hosts the main screen: a navigation drawer with a profile and account header, a fragment
 * container whose root fragment switches between time tracking and team view, and launchers for
 * the time-entry, fix-timer, break, profile, settings and login screens. It serves as the view for
 * the application-wide MainPresenter, which is attached in onCreate after the header views are
 * wired and detached in onDestroy. The presenter then drives header text, the account list and
 * navigation through the IView callbacks. Edit screens are started for a result with one request
 * code per kind of launch. setToolbar decides on each call whether the drawer can be used or is
 * locked behind a back arrow.
 */
package com.vellenix.ui.main

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.graphics.drawable.DrawerArrowDrawable
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.vellenix.R
import com.vellenix.VelleNixApplication
import com.vellenix.core.TimeEntry
import com.vellenix.ui.addBreak.AddBreakActivity
import com.vellenix.ui.base.ControllerActivity
import com.vellenix.ui.fixTimer.FixTimerActivity
import com.vellenix.ui.login.LoginActivity
import com.vellenix.ui.main.fragments.main.MainFragment
import com.vellenix.ui.main.fragments.main.MainFragmentPresenter
import com.vellenix.ui.main.fragments.teamview.TeamViewFragment
import com.vellenix.ui.profile.ProfileActivity
import com.vellenix.ui.settings.SettingsActivity
import com.vellenix.ui.time.entry.TimeEntryActivity
import com.vellenix.ui.time.entry.fragments.edit.EditTimeEntryPresenter
import com.vellenix.ui.time.entry.fragments.edit.IEditTimeEntryPresenter
import com.vellenix.utils.AnimationHelper

import java.util.Timer

class MainActivity : ControllerActivity(), MainPresenter.IView, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Each kind of launch has its own code so results from the started activities can be told
     * apart; only showEditTimeEntry chooses between two of them.
     */
    companion object {
        val BULK_EDIT_REQUEST_CODE = 123
        val EDIT_REQUEST_CODE = 124
        val FIX_TIMER_REQUEST_CODE = 125
        val ADD_BREAK_REQUEST_CODE = 126
        val PROFILE_REQUEST_CODE = 127
        val START_TIMER_REQUEST_CODE = 128
    }

    /**
     * Shared application-level instance, attached to this activity in onCreate and detached in
     * onDestroy; being lateinit, it must not be touched before onCreate assigns it.
     */
    private lateinit var presenter: MainPresenter
    /**
     * First header of navigationView, set in initViews; every header setter below finds its child
     * views through it, so those setters work only after initViews has run.
     */
    private lateinit var headerView: View
    private lateinit var accountAdapter: AccountAdapter

    /**
     * Cancelled on pause through stopUpdateTimer; while it is null that call does nothing.
     */
    private var updateTimer: Timer? = null

    override val fragmentContainerId: Int
        get() = R.id.fragmentContainer

    override val contentView: Int
        get() = R.layout.activity_main

    /**
     * Built on first read and then cached for this activity instance, so withRouter(this) runs
     * once per activity rather than on every access.
     */
    val mainFragmentPresenter: MainFragmentPresenter by lazy { VelleNixApplication.mainFragmentPresenter.withRouter(this) }

    /**
     * Order matters: accountAdapter must exist before initViews hands it to the RecyclerView.
     * initViews must also set headerView before attachView, so presenter calls into setName,
     * setAccountName or the account setters find it initialized. showTimeTracking then puts
     * MainFragment in the container and checks its drawer item.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = VelleNixApplication.mainPresenter
        accountAdapter = AccountAdapter(presenter)
        initViews()
        presenter.attachView(this)
        showTimeTracking()
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    override fun onPause() {
        stopUpdateTimer()
        super.onPause()
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    /**
     * Back closes an open drawer first. Otherwise the root fragment gets the press, and the
     * activity finishes only when handleBackPress returns false or no root fragment is set.
     */
    override fun onBackPressed() {
        val navigationView = findViewById<NavigationView>(R.id.mainNavigationView)
        val drawer = findViewById<DrawerLayout>(R.id.drawerLayout)

        if (drawer.isDrawerOpen(navigationView)) {
            closeDrawer()
        } else {
            rootFragment?.let {
                if (!it.handleBackPress()) finish()
            } ?: finish()
        }
    }

    override fun showProfile() {
        startActivityForResult(Intent(this, ProfileActivity::class.java), PROFILE_REQUEST_CODE)
    }

    override fun showFixTimer(timeEntry: TimeEntry, userProfileId: Int) {
        startActivityForResult(Intent(this, FixTimerActivity::class.java)
                .putExtra(FixTimerActivity.TIME_ENTRY, timeEntry)
                .putExtra(FixTimerActivity.USER_PROFILE_ID, userProfileId),
                FIX_TIMER_REQUEST_CODE)
    }

    override fun showAddBreak(timeEntry: TimeEntry, userProfileId: Int) {
        startActivityForResult(Intent(this, AddBreakActivity::class.java)
                .putExtra(AddBreakActivity.TIME_ENTRY, timeEntry)
                .putExtra(AddBreakActivity.USER_PROFILE_ID, userProfileId),
                ADD_BREAK_REQUEST_CODE)
    }

    override fun showTeamView() {
        // Checking the item keeps the drawer highlight in step whether the switch comes from a
        // menu tap or from the presenter.
        findViewById<NavigationView>(R.id.navigationView).setCheckedItem(R.id.navTeamView)
        setRootFragment(TeamViewFragment())
    }

    override fun showTimeTracking() {
        findViewById<NavigationView>(R.id.navigationView).setCheckedItem(R.id.navTimeTracking)
        setRootFragment(MainFragment())
    }

    override fun showTimeEntries(userProfileId: Int) {
        // Unlike the two methods above, this one checks no drawer item.
        setRootFragment(MainFragment.newInstance(userProfileId), true)
    }

    override fun setName(name: String) {
        headerView.findViewById<AppCompatTextView>(R.id.nameTextView).text = name
    }

    override fun showEditTimeEntry(
            timeEntry: TimeEntry,
            timeEntryMode: EditTimeEntryPresenter.Mode,
            userProfileId: Int,
            fromTeamView: Boolean,
            editable: Boolean,
            dayTimeEntries: ArrayList<TimeEntry>
    ) {
        // Both branches build the same extras and differ only in request code: mode SAVE_TIMER
        // returns under START_TIMER_REQUEST_CODE (128), and any other mode under EDIT_REQUEST_CODE
        // (124). MODE is SINGLE either way, while the caller's mode travels separately as
        // TIME_ENTRY_MODE.
        if (timeEntryMode == EditTimeEntryPresenter.Mode.SAVE_TIMER) {
            startActivityForResult(Intent(this, TimeEntryActivity::class.java)
                    .putExtra(TimeEntryActivity.MODE, IEditTimeEntryPresenter.Mode.SINGLE)
                    .putExtra(TimeEntryActivity.TIME_ENTRY_KEY, timeEntry)
                    .putExtra(TimeEntryActivity.TIME_ENTRY_MODE, timeEntryMode)
                    .putExtra(TimeEntryActivity.USER_PROFILE_ID, userProfileId)
                    .putExtra(TimeEntryActivity.FROM_TEAM_VIEW, fromTeamView)
                    .putExtra(TimeEntryActivity.DAY_TIME_ENTRIES, dayTimeEntries)
                    .putExtra(TimeEntryActivity.EDITABLE, editable),
                    START_TIMER_REQUEST_CODE)
        } else {
            startActivityForResult(Intent(this, TimeEntryActivity::class.java)
                    .putExtra(TimeEntryActivity.MODE, IEditTimeEntryPresenter.Mode.SINGLE)
                    .putExtra(TimeEntryActivity.TIME_ENTRY_KEY, timeEntry)
                    .putExtra(TimeEntryActivity.TIME_ENTRY_MODE, timeEntryMode)
                    .putExtra(TimeEntryActivity.USER_PROFILE_ID, userProfileId)
                    .putExtra(TimeEntryActivity.FROM_TEAM_VIEW, fromTeamView)
                    .putExtra(TimeEntryActivity.DAY_TIME_ENTRIES, dayTimeEntries)
                    .putExtra(TimeEntryActivity.EDITABLE, editable),
                    EDIT_REQUEST_CODE)
        }
    }

    /**
     * Results come back under BULK_EDIT_REQUEST_CODE (123).
     */
    override fun showBulkEditTimeEntry(timeEntries: ArrayList<TimeEntry>, userProfileId: Int, fromTeamView: Boolean, editable: Boolean) {
        // Bulk mode sends the list under the same TIME_ENTRY_KEY as single mode, with no
        // TIME_ENTRY_MODE or DAY_TIME_ENTRIES.
        startActivityForResult(Intent(this, TimeEntryActivity::class.java)
                .putExtra(TimeEntryActivity.MODE, IEditTimeEntryPresenter.Mode.BULK)
                .putExtra(TimeEntryActivity.TIME_ENTRY_KEY, timeEntries)
                .putExtra(TimeEntryActivity.USER_PROFILE_ID, userProfileId)
                .putExtra(TimeEntryActivity.FROM_TEAM_VIEW, fromTeamView)
                .putExtra(TimeEntryActivity.EDITABLE, editable),
                BULK_EDIT_REQUEST_CODE)
    }

    override fun setAccountName(accountName: String) {
        headerView.findViewById<AppCompatTextView>(R.id.accountNameTextView).text = accountName
    }

    /**
     * Registered on both the drawer and bottom navigation views in initViews. Returning true for
     * the four handled ids tells NavigationView to show the item as selected; any other id returns
     * false and nothing else happens.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.navTimeTracking -> {
                showTimeTracking()
                closeDrawer()
                return true
            }
            R.id.navTeamView -> {
                showTeamView()
                closeDrawer()
                return true
            }
            R.id.navSettings -> {
                // Started without a request code, so no result is expected from settings.
                startActivity(Intent(this, SettingsActivity::class.java))
                closeDrawer()
                return true
            }
            R.id.navLogout -> {
                // Nothing happens until the user confirms; the negative button has no listener, so
                // it only dismisses the dialog and leaves the drawer open.
                AlertDialog.Builder(this)
                        .setTitle(R.string.log_out_title)
                        .setPositiveButton(R.string.btn_yes) { _, _ ->
                            closeDrawer()
                            // The presenter handles logout before this activity finishes.
                            presenter.onLogout()
                            finish()
                        }
                        .setNegativeButton(R.string.btn_no, null)
                        .create()
                        .show()
                return true
            }
        }
        return false
    }

    /**
     * Mirrors hideAccounts, which passes false to rotate and collapses the list. The header click
     * in initViews picks between the two by the list's visibility.
     */
    override fun showAccounts() {
        val accountArrow = headerView.findViewById<ImageView>(R.id.accountsArrow)
        AnimationHelper.rotate(accountArrow, true)

        val listView = headerView.findViewById<RecyclerView>(R.id.accountsListView)
        AnimationHelper.expand(listView)
    }

    override fun hideAccounts() {
        val accountArrow = headerView.findViewById<ImageView>(R.id.accountsArrow)
        AnimationHelper.rotate(accountArrow, false)

        val listView = headerView.findViewById<RecyclerView>(R.id.accountsListView)
        AnimationHelper.collapse(listView)
    }

    override fun showArrow() {
        // Unlike INVISIBLE, GONE also frees the arrow's layout space.
        headerView.findViewById<ImageView>(R.id.accountsArrow).visibility = View.VISIBLE
    }

    override fun hideArrow() {
        headerView.findViewById<ImageView>(R.id.accountsArrow).visibility = View.GONE
    }

    override fun setAccountsEnabled(enabled: Boolean) {
        // A disabled accountView ignores taps, so the expand/collapse toggle set in initViews
        // cannot fire.
        headerView.findViewById<LinearLayout>(R.id.accountView).isEnabled = enabled
    }

    /**
     * Each call makes toolbar the action bar and sets the drawer mode. With showBack true it shows
     * an up arrow and locks the drawer closed; with false it unlocks the drawer and installs a
     * drawer toggle on this toolbar. On API 23 and above the toolbar starts with the light status
     * bar flag.
     */
    fun setToolbar(toolbar: Toolbar, showBack: Boolean) {
        setSupportActionBar(toolbar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        if (showBack) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        } else {
            findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)

            val drawerToggle = object: ActionBarDrawerToggle(this, findViewById<DrawerLayout>(R.id.drawerLayout), toolbar, 0, 0) {
                override fun onDrawerSlide(drawerView: View?, slideOffset: Float) {
                    super.onDrawerSlide(drawerView, slideOffset)
                    // Light status bar icons only while the drawer is fully closed
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Worked case: starting from the light flag, the first slide event (offset
                        // such as 0.1) clears it to 0. Later events with an offset above 0 match
                        // neither branch. When the drawer is fully closed the offset is 0 again
                        // and the flag is restored. Because the tests use exact equality, any
                        // other flag combination is left as it is.
                        if (slideOffset == 0f && toolbar.systemUiVisibility == 0)
                            toolbar.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        else if (toolbar.systemUiVisibility == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                            toolbar.systemUiVisibility = 0
                    }
                }

                override fun onDrawerClosed(drawerView: View?) {
                    super.onDrawerClosed(drawerView)
                    // Closing the drawer also collapses the accounts list, so the drawer always
                    // reopens with the list folded.
                    hideAccounts()
                }
            }
            drawerToggle.drawerArrowDrawable = DrawerArrowDrawable(this)

            findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(drawerToggle)
            // Enables the hamburger indicator; syncState matches it to whether the drawer is
            // currently open or closed.
            drawerToggle.isDrawerIndicatorEnabled = true
            drawerToggle.syncState()

        }
    }

    /**
     * Unlocks a drawer that setToolbar(showBack = true) locked, so afterwards the start-edge lock
     * is never LOCKED_CLOSED. The close call runs only when the drawer is open, so on a closed
     * drawer this method changes only the lock.
     */
    private fun closeDrawer() {
        if (findViewById<DrawerLayout>(R.id.drawerLayout).getDrawerLockMode(Gravity.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
            findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        }
        if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(findViewById<NavigationView>(R.id.mainNavigationView))) {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(findViewById<NavigationView>(R.id.mainNavigationView))
        }
    }

    private fun initViews() {
        // getHeaderView(0) takes the first header of navigationView; the layout must provide one,
        // or headerView is never set.
        headerView = findViewById<NavigationView>(R.id.navigationView).getHeaderView(0)

        // The RecyclerView cannot lay out its rows without a layout manager; LinearLayoutManager
        // gives a vertical list.
        headerView.findViewById<RecyclerView>(R.id.accountsListView).layoutManager = LinearLayoutManager(this)
        headerView.findViewById<RecyclerView>(R.id.accountsListView).adapter = accountAdapter

        // Closes the drawer first, then opens ProfileActivity, whose result comes back under
        // PROFILE_REQUEST_CODE.
        headerView.findViewById<LinearLayout>(R.id.profileView).setOnClickListener {
            closeDrawer()
            showProfile()
        }
        headerView.findViewById<LinearLayout>(R.id.accountView).setOnClickListener {
            // Any visibility other than VISIBLE counts as collapsed, so the next tap expands the
            // list.
            if (headerView.findViewById<RecyclerView>(R.id.accountsListView).visibility != View.VISIBLE) {
                showAccounts()
            } else {
                hideAccounts()
            }
        }

        findViewById<NavigationView>(R.id.navigationView).setNavigationItemSelectedListener(this)
        findViewById<NavigationView>(R.id.bottomNavigationView).setNavigationItemSelectedListener(this)
    }

    private fun stopUpdateTimer() {
        updateTimer?.cancel()
    }

    override fun updateAccounts(size: Int) {
        // Only the count is passed on; the adapter already holds the presenter it was given in
        // onCreate.
        accountAdapter.setSize(size)
    }

    /**
     * Public entry point that forwards straight to the presenter.
     */
    fun updateAccount() = presenter.updateAccount()

    /**
     * Switching account closes the drawer, first unlocking it if setToolbar had locked it.
     */
    override fun onAccountChanged() = closeDrawer()

    override fun showLogin() = startActivity(Intent(this, LoginActivity::class.java))

}
