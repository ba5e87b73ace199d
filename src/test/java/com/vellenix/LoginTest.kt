/*
 * Exercises the login screen: the session kept between launches, field checks and their messages,
 * and the profile made on a first login. It also covers the forgotten-password link, the
 * credential hint picker and the logo that shrinks with the keyboard. Each test starts the screen
 * through launch or logIn, then checks views or the intents the activity starts. pickHint and
 * keyboard give the activity a picker result and a smaller display, as the host would.
 */
package com.vellenix

import android.app.Activity
import android.content.Intent
import android.view.View
import com.google.android.gms.auth.api.credentials.Credential
import com.vellenix.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class LoginTest : AppTestCase() {

    @Test
    fun startShowsTheLoginFormOrKeepsTheSession() {
        // Without a session the form shows and MainActivity is not started; after logIn, a new
        // launch goes straight on to MainActivity and finishes itself.
        val login = launch()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.loginButton).visibility)
        assertNull(started(login, MainActivity::class.java))

        logIn(newUser())
        val again = launch()
        assertNotNull(started(again, MainActivity::class.java))
        assertTrue(again.isFinishing)
    }

    @Test
    fun logInOpensMainWithTheUsersName() {
        val main = logIn(newUser("Ada Lovelace"))
        waitUntil { text(main, R.id.nameTextView) == "Ada Lovelace" }
    }

    @Test
    fun logInReportsAWrongPasswordAndEmptyFields() {
        val login = launch()
        type(login, R.id.email, newUser())
        type(login, R.id.password, "wrong")
        click(login, R.id.loginButton)
        waitUntil { shows(login, "Invalid email or password") }
        // A rejected password leaves the form visible for another try.
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.rootView).visibility)

        type(login, R.id.email, "")
        click(login, R.id.loginButton)
        assertEquals(login.getString(R.string.empty_email), error(login, R.id.emailTextInputLayout))

        type(login, R.id.email, "someone@example.com")
        type(login, R.id.password, "")
        click(login, R.id.loginButton)
        assertEquals(login.getString(R.string.empty_password), error(login, R.id.passwordTextInputLayout))
        // Once the email is filled in, its earlier message is cleared and only the password
        // message shows.
        assertNull(error(login, R.id.emailTextInputLayout))
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.rootView).visibility)
        assertNull(started(login, MainActivity::class.java))
    }

    @Test
    fun theEmailIsCheckedWhenThePasswordGetsFocus() {
        val login = launch()
        type(login, R.id.email, "not an email")
        // Moving focus to the password checks the email: an invalid address shows email_error and
        // disables the login button.
        login.findViewById<View>(R.id.password).requestFocus()
        assertEquals(login.getString(R.string.email_error), error(login, R.id.emailTextInputLayout))
        assertFalse(login.findViewById<View>(R.id.loginButton).isEnabled)

        login.findViewById<View>(R.id.email).requestFocus()
        // An address with a space on each side passes the check.
        type(login, R.id.email, " ada@example.com ")
        login.findViewById<View>(R.id.password).requestFocus()
        assertNull(error(login, R.id.emailTextInputLayout))
        assertTrue(login.findViewById<View>(R.id.loginButton).isEnabled)
    }

    @Test
    fun theFirstLoginCreatesTheProfileWithTheDeviceFormats() {
        val email = newUser(createProfile = false)
        // The default zone is saved here and restored in finally, so later tests run in the host's
        // zone.
        val zone = TimeZone.getDefault()
        try {
            // A half-hour zone, taken up by the app at its start as on a device set to it.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
            // onCreate runs again so the app reads the zone that was just set.
            app.onCreate()
            logIn(email)
        } finally {
            TimeZone.setDefault(zone)
        }
        val profile = server.profile(server.profileId(email)!!)!!
        // The host's date pattern is none of the six the app knows, so it sends its default.
        assertEquals("DD-MM-YYYY", profile.dateFormat)
        assertEquals("h:mm a", profile.timeFormat)
        // The zone sits at +05:30 with no daylight saving, so both offsets are 5.5 hours.
        assertEquals(5.5f, profile.winterOffset)
        assertEquals(5.5f, profile.summerOffset)
    }

    @Test
    fun forgotPasswordOpensItsPage() {
        val login = launch()
        click(login, R.id.forgotPassword)
        // nextStartedActivity takes the next intent off Robolectric's record of started
        // activities.
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://id.app.example/core/ForgotPassword", intent.dataString)
    }

    @Test
    fun thePickedEmailHintFillsTheEmailField() {
        val login = launch()
        assertEquals("com.google.android.gms.auth.api.credentials.PICKER", shadowOf(login).nextStartedActivity.action)
        pickHint(login, "picked@example.com")
        assertEquals("picked@example.com", text(login, R.id.email))

        // The first picker intent was already taken off the record above, so the one read below is
        // a new request made after createAccount.
        click(login, R.id.createAccount)
        shadowOf(login.mainLooper).idle()
        assertEquals("com.google.android.gms.auth.api.credentials.PICKER", shadowOf(login).nextStartedActivity.action)
        pickHint(login, "other@example.com")
        assertEquals("other@example.com", text(login, R.id.email))
    }

    @Test
    fun theLogoShrinksWhileTheKeyboardShows() {
        val login = launch()
        val logo = login.findViewById<View>(R.id.logoImage)
        val density = login.resources.displayMetrics.density
        keyboard(login, true)
        // 32 dp is converted to pixels and truncated, since layout params hold whole pixels.
        assertEquals((32 * density).toInt(), logo.layoutParams.width)
        assertEquals((32 * density).toInt(), logo.layoutParams.height)
        keyboard(login, false)
        assertEquals((140 * density).toInt(), logo.layoutParams.width)
        assertEquals((140 * density).toInt(), logo.layoutParams.height)
    }

    /** Returns the hint picker's pick to the activity, as the host does for the last intent sender request. */
    private fun pickHint(activity: Activity, id: String) {
        // The request code is the one the activity used when it started the picker.
        val request = shadowOf(activity).lastIntentSenderRequest
        val data = Intent().putExtra(Credential.EXTRA_KEY, Credential.Builder(id).build())
        // onActivityResult is protected on Activity, so it is called by reflection; Method.invoke
        // dispatches to the login activity's override.
        ReflectionHelpers.callInstanceMethod<Any>(Activity::class.java, activity, "onActivityResult",
                ClassParameter.from(Int::class.java, request.requestCode), ClassParameter.from(Int::class.java, Activity.RESULT_OK),
                ClassParameter.from(Intent::class.java, data))
    }

    /**
     * Shows or hides a soft keyboard as the host does: the window's visible display frame (the display, under
     * Robolectric) loses the keyboard's half of the window or gets it back, then the window lays out again.
     * Waits for the logo's 400 ms animation.
     */
    private fun keyboard(activity: Activity, shown: Boolean) {
        val decor = activity.window.decorView
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(if (shown) decor.height / 2 else decor.height)
        decor.requestLayout()
        // Idling 500 ms runs the layout pass and outlasts the logo's 400 ms animation by 100 ms.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
    }
}
