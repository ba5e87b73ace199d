/*
 * Builds the app's shared services and locale facts once in onCreate and keeps them in private
 * fields of the single Application object. The shared services are Gson, two preference stores,
 * the Retrofit provider, ApiService, UserService and RxBus; the locale facts are the 24-hour clock
 * setting, the date pattern and the winter and summer UTC offsets. The companion object reaches
 * these through the lateinit instance, and its presenter getters build a fresh presenter from them
 * on each read. It also routes analytics: a lazily created tracker, Answers events and Crashlytics
 * log lines are fed by trackState and trackEvent. setTrackedUserId tags the tracker with the
 * subject of the stored access token. onCreate must have run before any companion member is used.
 */
package com.vellenix

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.support.v7.app.AppCompatDelegate
import android.text.format.DateFormat
import com.auth0.android.jwt.JWT
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.crashlytics.android.core.CrashlyticsCore
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.gson.Gson
import com.vellenix.core.net.ICredentials
import com.vellenix.core.net.RequestCredentialsHelper
import com.vellenix.core.net.RetrofitProvider
import com.vellenix.core.receivers.TimeChangedReceiver
import com.vellenix.core.services.ApiService
import com.vellenix.core.services.IApiService
import com.vellenix.core.services.IPreferencesService
import com.vellenix.core.services.PreferencesService
import com.vellenix.core.services.UserService
import com.vellenix.ui.addBreak.AddBreakPresenter
import com.vellenix.ui.base.BaseFragment
import com.vellenix.ui.fixTimer.FixTimerPresenter
import com.vellenix.ui.login.LoginPresenter
import com.vellenix.ui.login.fragments.login.LoginFragmentPresenter
import com.vellenix.ui.login.fragments.registration.RegistrationFragmentPresenter
import com.vellenix.ui.main.MainPresenter
import com.vellenix.ui.main.fragments.main.MainFragmentPresenter
import com.vellenix.ui.main.fragments.teamview.TeamViewPresenter
import com.vellenix.ui.profile.ProfilePresenter
import com.vellenix.ui.time.entry.fragments.edit.BulkEditTimeEntryPresenter
import com.vellenix.ui.time.entry.fragments.edit.EditTimeEntryPresenter
import com.vellenix.ui.time.entry.fragments.project.ProjectPresenter
import com.vellenix.ui.time.entry.fragments.tags.TagsPresenter
import com.vellenix.ui.time.entry.fragments.task.TaskPresenter
import com.vellenix.utils.RxBus
import io.fabric.sdk.android.Fabric
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone
import net.danlew.android.joda.JodaTimeAndroid

class VelleNixApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // Lets AppCompat load vector drawables from resources on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // Crash reporting starts first, so the rest of onCreate already runs with it active;
        // disabled(false) keeps it switched on.
        Fabric.with(this, Crashlytics.Builder()
                .core(CrashlyticsCore.Builder()
                        .disabled(false)
                        .build())
                .build())
        // Adds BuildConfig.GIT_SHA as a custom key on every crash report.
        Crashlytics.setString("git_sha", BuildConfig.GIT_SHA)
        // Must be assigned before setTrackedUserId, which creates the tracker through analytics.
        analytics = GoogleAnalytics.getInstance(this)

        // Joda-Time needs this context-based setup before any of its time-zone code runs.
        JodaTimeAndroid.init(this)

        // Must be set before setTrackedUserId below and before any companion getter runs. Those
        // read this lateinit property and throw if it is unset.
        instance = this

        // Read once, so presenters only see a change to the device's 24-hour setting after the
        // process restarts.
        is24HourFormat = DateFormat.is24HourFormat(instance.applicationContext)

        // The cast gives access to toLocalizedPattern, and upper-casing turns a pattern such as
        // dd/MM/yyyy into DD/MM/YYYY so it can match the list below.
        val dateFormat = DateFormat.getDateFormat(applicationContext) as SimpleDateFormat
        val pattern = dateFormat.toLocalizedPattern().toUpperCase()
        val supportedFormats = arrayOf("MM/DD/YYYY", "DD/MM/YYYY", "DD.MM.YYYY", "DD-MM-YYYY", "MM-DD-YYYY", "YYYY-MM-DD")
        // Only exact matches are kept; a pattern such as M/d/yy becomes M/D/YY, matches nothing
        // and leaves the DD-MM-YYYY default.
        if (supportedFormats.contains(pattern)) {
            systemDateFormat = pattern
        }

        // UTC offsets in hours of next January 1st and June 1st
        val nowDate = Calendar.getInstance()
        // Calendar months are zero-based, so 0 is January and 5 is June.
        val winterDate = GregorianCalendar(nowDate.get(Calendar.YEAR) + 1, 0, 1)
        val summerDate = GregorianCalendar(nowDate.get(Calendar.YEAR) + 1, 5, 1)

        // The device zone at startup; a later zone change does not update the two offsets.
        var tz = TimeZone.getDefault()

        // The fraction is kept, so a +5:30 zone (19,800,000 ms) gives 5.5. The 2.0 and 3.0 defaults
        // are always replaced here.
        winterOffset = tz.getOffset(winterDate.timeInMillis) / (60 * 60 * 1000f)
        // In a southern-hemisphere zone with daylight saving, the January value is the larger one,
        // so winterOffset holds the daylight-saving offset there.
        summerOffset = tz.getOffset(summerDate.timeInMillis) / (60 * 60 * 1000f)

        // One bus is created here and passed to every presenter that takes a bus, so they all
        // share the same instance.
        rxBus = RxBus()

        gson = Gson()
        // The store is named after the class's simple name, so user data and credentials live in
        // separate stores named UserService and ICredentials, both using the same Gson.
        var userPreferencesService: IPreferencesService = PreferencesService(UserService::class.java.simpleName, this, gson)

        // The same helper instance goes to both ApiService and UserService.
        requestCredentialsHelper = RequestCredentialsHelper()
        var credentialsPreferencesService: IPreferencesService = PreferencesService(ICredentials::class.java.simpleName, this, gson)

        // Must be built before ApiService and UserService, which take its loginService,
        // coreService and credentials.
        retrofitProvider = RetrofitProvider(credentialsPreferencesService, gson)

        apiService = ApiService(retrofitProvider.loginService, retrofitProvider.coreService, requestCredentialsHelper)
        userService = UserService(apiService, userPreferencesService, retrofitProvider.credentials, requestCredentialsHelper)

        // Whatever this returns goes to setTrackedUserId, which clears the user id when the value
        // is null or empty.
        val accessToken = credentialsPreferencesService.getString(retrofitProvider.credentials.ACCESS_TOKEN)
        setTrackedUserId(accessToken)

        val timeChangedReceiver = TimeChangedReceiver()
        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_TICK)
        }
        // ACTION_TIME_TICK arrives each minute and is only delivered to receivers registered at
        // runtime; nothing unregisters this one, so it keeps receiving for the life of the
        // process.
        registerReceiver(timeChangedReceiver, intentFilter)
    }

    private lateinit var apiService: IApiService
    private lateinit var userService: UserService
    /**
     * Stays false until onCreate reads the device setting.
     */
    private var is24HourFormat = false
    /**
     * Fallback used when the device pattern is not among the supported ones.
     */
    private var systemDateFormat = "DD-MM-YYYY"

    private var winterOffset = 2.0f
    private var summerOffset = 3.0f

    private lateinit var rxBus: RxBus
    private lateinit var gson: Gson
    private lateinit var retrofitProvider: RetrofitProvider
    private lateinit var requestCredentialsHelper: RequestCredentialsHelper

    /**
     * Null until getDefaultTracker first runs, then reused.
     */
    private var tracker: Tracker? = null
    private lateinit var analytics: GoogleAnalytics

    companion object {

        lateinit var instance: VelleNixApplication

        val rxBus: RxBus get() {
            return instance.rxBus
        }

        /**
         * Each presenter getter makes a new object on every read, so reading it twice gives two
         * presenters that share the same userService and bus.
         */
        val mainPresenter: MainPresenter get() {
            return MainPresenter(instance.userService, instance.rxBus)
        }

        val mainFragmentPresenter: MainFragmentPresenter get() {
            return MainFragmentPresenter(instance.userService, instance.rxBus, instance.is24HourFormat)
        }

        val loginPresenter: LoginPresenter get() {
            return LoginPresenter(instance.userService)
        }

        val loginFragmentPresenter: LoginFragmentPresenter get() {
            // Login and registration presenters also take the date pattern and both UTC offsets
            // computed in onCreate.
            return LoginFragmentPresenter(instance.userService, instance.systemDateFormat, instance.is24HourFormat, instance.winterOffset, instance.summerOffset)
        }

        val registrationFragmentPresenter: RegistrationFragmentPresenter get() {
            return RegistrationFragmentPresenter(instance.userService, instance.systemDateFormat, instance.is24HourFormat, instance.winterOffset, instance.summerOffset)
        }

        val profilePresenter: ProfilePresenter get() {
            return ProfilePresenter(instance.userService)
        }

        val editSingleTimeEntryPresenter: EditTimeEntryPresenter get() {
            return EditTimeEntryPresenter(instance.userService, instance.rxBus, instance.is24HourFormat)
        }

        val editBulkTimeEntryPresenter: BulkEditTimeEntryPresenter get() {
            return BulkEditTimeEntryPresenter(instance.userService)
        }

        val projectPresenter: ProjectPresenter get() {
            return ProjectPresenter(instance.userService)
        }

        val tagsPresenter: TagsPresenter get() {
            return TagsPresenter(instance.userService)
        }

        val taskPresenter: TaskPresenter get() {
            return TaskPresenter(instance.userService)
        }

        val fixTimerPresenter: FixTimerPresenter get() {
            return FixTimerPresenter(instance.userService, instance.rxBus, instance.is24HourFormat)
        }

        val addBreakPresenter: AddBreakPresenter get() {
            return AddBreakPresenter(instance.userService, instance.is24HourFormat)
        }

        val teamViewPresenter: TeamViewPresenter get() {
            return TeamViewPresenter(instance.userService, instance.rxBus)

        }

        /**
         * Synchronized on the companion, so concurrent first calls create only one tracker from
         * R.xml.global_tracker and cache it in instance.tracker.
         */
        @Synchronized private fun getDefaultTracker(): Tracker {
            return instance.tracker ?: instance.analytics.newTracker(R.xml.global_tracker).also {
                instance.tracker = it
            }
        }

        /**
         * The fragment's class simple name is sent three ways: as a screen view on page
         * MobileScreen, as an Answers SCREEN event and as a Crashlytics log line.
         */
        fun trackState(fragment: BaseFragment) {
            getDefaultTracker().run {
                setScreenName(fragment.javaClass.simpleName)
                setPage("MobileScreen")

                send(HitBuilders.ScreenViewBuilder().build())
            }

            Answers.getInstance().logCustom(CustomEvent("SCREEN")
                    .putCustomAttribute("FRAGMENT", fragment.javaClass.simpleName))

            Crashlytics.log(fragment.javaClass.simpleName)
        }

        fun setTrackedUserId(token: String?) {
            // Clearing &uid makes later hits carry no user id, for example after sign-out.
            if (token == null || token.isEmpty()) {
                getDefaultTracker().set("&uid", null)
            } else {
                val jwt = JWT(token)
                // The token's sub claim becomes the user id on every later hit from the tracker.
                val id = jwt.subject

                getDefaultTracker().set("&uid", id)
            }
        }

        fun trackEvent(action: String, label: String?) {
            // The category is always Application, and the label may be null.
            val categoryName = "Application"

            getDefaultTracker().send(HitBuilders.EventBuilder()
                    .setCategory(categoryName)
                    .setAction(action)
                    .setLabel(label)
                    .build())

            Answers.getInstance().logCustom(CustomEvent("EVENT")
                    .putCustomAttribute("CATEGORY", categoryName)
                    .putCustomAttribute("ACTION", action)
                    .putCustomAttribute("LABEL", label))

            // A null label is formatted as the text null, so action login without a label logs
            // Application|login|null.
            val message = String.format("%s|%s|%s", categoryName, action, label)
            Crashlytics.log(message)
        }
    }
}
