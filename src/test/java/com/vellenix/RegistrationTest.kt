/*
 * Exercises the registration form reached from the login screen. It covers a sign-up that opens
 * the main screen, the errors for mismatched passwords and for an email already on server, and the
 * terms and privacy links with Back. The form appears inside the login activity itself:
 * registration returns that activity, and register fills its three fields and taps registerButton.
 */
package com.vellenix

import android.app.Activity
import android.content.Intent
import android.view.View
import com.vellenix.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RegistrationTest : AppTestCase() {

    /** The registration form, reached from the login form's createAccount link. */
    private fun registration(): Activity {
        val login = launch()
        click(login, R.id.createAccount)
        // Runs the work posted by the click, so the form's views exist before typing.
        shadowOf(login.mainLooper).idle()
        return login
    }

    private fun register(activity: Activity, email: String, password: String, confirm: String) {
        type(activity, R.id.email, email)
        type(activity, R.id.password, password)
        type(activity, R.id.confirmPassword, confirm)
        click(activity, R.id.registerButton)
    }

    @Test
    fun registeringLogsInAndOpensMain() {
        // nanoTime keeps the email new for server on every run.
        val email = "new_${System.nanoTime()}@example.com"
        val activity = registration()
        register(activity, email, PASSWORD, PASSWORD)
        val main = follow(activity, MainActivity::class.java)
        assertNotNull(server.profileId(email))
        waitUntil { text(main, R.id.nameTextView) == email.substringBefore('@') }
    }

    @Test
    fun registrationReportsAMismatchAndATakenEmail() {
        val activity = registration()
        register(activity, "someone@example.com", PASSWORD, "other")
        assertEquals(activity.getString(R.string.passwords_do_not_match), error(activity, R.id.confirmPasswordTextInputLayout))

        // newUser() has already registered this email, so server refuses it.
        register(activity, newUser(), PASSWORD, PASSWORD)
        waitUntil { shows(activity, "Internal error") }
        // The earlier mismatch error is gone, the form stays visible and the main screen is never
        // started.
        assertNull(error(activity, R.id.confirmPasswordTextInputLayout))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rootView).visibility)
        assertNull(started(activity, MainActivity::class.java))
    }

    @Test
    fun linksOpenTheirPagesAndBackReturnsToLogin() {
        val activity = registration()
        click(activity, R.id.termsOfService)
        assertEquals("https://service.example/terms-of-service/", viewed(activity))
        click(activity, R.id.privacyPolicy)
        assertEquals("https://service.example/privacy-policy/", viewed(activity))

        // Back swaps the login form back in, and the activity does not finish.
        activity.onBackPressed()
        shadowOf(activity.mainLooper).idle()
        assertNotNull(activity.findViewById(R.id.loginButton))
        assertNull(activity.findViewById(R.id.registerButton))
        assertFalse(activity.isFinishing)
    }

    /** The page of the last VIEW intent [activity] started. */
    private fun viewed(activity: Activity): String? {
        var page: String? = null
        while (true) {
            // Drains every started intent and keeps the data of the last VIEW one, returning null
            // when none was started.
            val intent = shadowOf(activity).nextStartedActivity ?: return page
            if (intent.action == Intent.ACTION_VIEW) page = intent.dataString
        }
    }
}
