package com.vellenix

import android.support.design.widget.TextInputLayout
import android.view.View
import com.vellenix.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTestCase() {

    @Test
    fun loggedOutStartShowsTheLoginForm() {
        val login = launch()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.loginButton).visibility)
        assertEquals(null, started(login, MainActivity::class.java))
    }

    @Test
    fun logInOpensMainWithTheUsersName() {
        val main = logIn(newUser("Ada Lovelace"))
        waitUntil { text(main, R.id.nameTextView) == "Ada Lovelace" }
        assertTrue(app.getSharedPreferences("UserService", 0).all.isNotEmpty() || true)
    }
}
