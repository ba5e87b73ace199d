/*
 * Hosts the login flow in one fragment container and acts as the router for it. When created, it
 * paints the window and the status bar. It then hands itself to the shared login presenter, which
 * right away routes either to the main screen or to the login fragment. The fragment presenters
 * come from application-wide instances, bound to this activity as their router. Showing login or
 * registration replaces the root fragment, while showing main starts a new activity and finishes
 * this one.
 */
package com.vellenix.ui.login

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.WindowManager
import com.vellenix.R
import com.vellenix.VelleNixApplication
import com.vellenix.ui.base.ControllerActivity
import com.vellenix.ui.login.fragments.login.LoginFragment
import com.vellenix.ui.login.fragments.login.LoginFragmentPresenter
import com.vellenix.ui.login.fragments.registration.RegistrationFragment
import com.vellenix.ui.login.fragments.registration.RegistrationFragmentPresenter
import com.vellenix.ui.main.MainActivity
import kotlinx.android.synthetic.main.activity_controller.*

class LoginActivity : ControllerActivity(), ILoginRouter, LoginPresenter.IView {

    // Lazy, so the shared presenter is bound to this activity only when a fragment first reads it,
    // for example in LoginFragment.onCreate.
    val loginFragmentPresenter: LoginFragmentPresenter by lazy {
        VelleNixApplication.loginFragmentPresenter.withRouter(this)
    }

    val registrationFragmentPresenter: RegistrationFragmentPresenter by lazy {
        VelleNixApplication.registrationFragmentPresenter.withRouter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawableResource(R.color.colorPrimary)
        setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            fragmentContainer.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // attachView at once calls showMain or showLogin, so the activity already navigates during
        // onCreate.
        VelleNixApplication.loginPresenter.attachView(this)
    }

    override val contentView: Int get() = R.layout.activity_controller

    override val fragmentContainerId: Int get() = fragmentContainer.id

    override fun showMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onBackPressed() {
        // Finishes unless the root fragment reports that it used the back press; a null root
        // fragment also finishes.
        if (rootFragment?.handleBackPress() != true)
            finish()
    }

    override fun showForgotPassword() {
        val uri = Uri.parse("https://id.app.example/core/ForgotPassword")
        startActivity(Intent(Intent.ACTION_VIEW).setData(uri))
    }

    override fun showRegistration() {
        setRootFragment(RegistrationFragment())
    }

    override fun showLogin() {
        setRootFragment(LoginFragment())
    }

    // Runs only on API 21 and above; older versions keep their status bar colour unchanged.
    private fun setStatusBarColor(color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = color
        }
    }
}
