/*
 * Shows the email and password form and sends user input to a presenter borrowed from the host
 * LoginActivity. The presenter answers through the view methods, which toggle the button, the
 * field errors and a progress state. The presenter is attached in onResume and detached in
 * onPause. Once the view exists, the fragment animates the logo on keyboard changes and asks the
 * Credentials API for an email hint to fill in.
 */
package com.vellenix.ui.login.fragments.login

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.common.api.GoogleApiClient
import com.vellenix.R
import com.vellenix.ui.base.BaseFragment
import com.vellenix.ui.login.LoginActivity
import com.vellenix.ui.utils.AnimationUtils
import com.vellenix.utils.closeKeyboard
import kotlinx.android.synthetic.main.fragment_login.*
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar

class LoginFragment : BaseFragment(), LoginFragmentPresenter.ILoginFragmentView {

    private lateinit var googleApiClient: GoogleApiClient
    private lateinit var loginActivity: LoginActivity
    private lateinit var presenter: LoginFragmentPresenter
    /**
     * Kept so onDestroyView can unregister the keyboard listener; it stays null until
     * onViewCreated runs.
     */
    private var keyboardListener: Unregistrar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast requires LoginActivity as the host; any other activity throws
        // ClassCastException here.
        loginActivity = activity as LoginActivity
        presenter = loginActivity.loginFragmentPresenter
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater!!.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {

        // Validates the email when focus moves to the password field, so an email error can show
        // before login is pressed.
        password.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                presenter.validateEmail(email.text.toString().trim())
            }
        }

        loginButton.setOnClickListener { presenter.login(email.text.toString(), password.text.toString()) }
        forgotPassword.setOnClickListener { presenter.forgotPassword() }
        createAccount.setOnClickListener { presenter.register() }

        val hostActivity = activity

        val animator = AnimationUtils(logoImage, 140f, 140f, 32f, 32f, 400,
                DecelerateInterpolator(), AccelerateInterpolator()).animator
        // The logo animates when the keyboard shows or hides.
        keyboardListener = KeyboardVisibilityEvent.registerEventListener(hostActivity, animator)

        // Used only by requestHint to build the hint picker intent.
        googleApiClient = GoogleApiClient.Builder(hostActivity).addApi(Auth.CREDENTIALS_API).build()

        // Runs on every view creation, so the picker opens again whenever the view is rebuilt.
        requestHint()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // This is the result of the hint picker started in requestHint, and cred.id is the chosen
        // email address; a missing credential sets null, which empties the field.
        if (resultCode == Activity.RESULT_OK && requestCode == HINT) {
            val cred = data?.getParcelableExtra<Credential>(Credential.EXTRA_KEY)
            email.setText(cred?.id)
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.attachView(this)
    }

    override fun enableLogin(enabled: Boolean) {
        loginButton.isEnabled = enabled
    }

    /**
     * Swaps the whole form for the progress bar; hideProgress restores the form.
     */
    override fun showProgress() {
        closeKeyboard(activity)
        rootView.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        progressBar.visibility = View.GONE
        rootView.visibility = View.VISIBLE
    }

    override fun showEmailError(resId: Int) {
        emailTextInputLayout.isErrorEnabled = true
        emailTextInputLayout.error = getString(resId)
    }

    override fun hideEmailError() {
        emailTextInputLayout.isErrorEnabled = false
    }

    override fun showPasswordError(resId: Int) {
        passwordTextInputLayout.isErrorEnabled = true
        passwordTextInputLayout.error = getString(resId)
    }

    override fun hidePasswordError() {
        passwordTextInputLayout.isErrorEnabled = false
    }

    /**
     * Looked up by id on each call; view!! throws if this is called before onCreateView or after
     * onDestroyView.
     */
    override fun getRootView(): View = view!!.findViewById<LinearLayout>(R.id.rootView)

    /**
     * Empty, because this fragment already is the login screen.
     */
    override fun showLogin() {}

    override fun onPause() {
        closeKeyboard(activity)
        presenter.detachView()
        super.onPause()
    }

    override fun onDestroyView() {
        // The listener is null if onViewCreated never ran, and then the call is skipped.
        keyboardListener?.unregister()
        super.onDestroyView()
    }

    /**
     * Asks Google Play services for an email-address hint; the chosen result comes back in
     * onActivityResult under request code HINT.
     */
    private fun requestHint() {
        val hintRequest = HintRequest.Builder().setEmailAddressIdentifierSupported(true).build()
        val hintPickerIntent = Auth.CredentialsApi.getHintPickerIntent(googleApiClient, hintRequest)

        try {
            startIntentSenderForResult(hintPickerIntent.intentSender, HINT, null, 0, 0, 0, null)
        } catch (e: IntentSender.SendIntentException) { }
    }

    companion object {
        /**
         * Request code that links the hint picker result to onActivityResult.
         */
        private var HINT = 123
    }
}
