/*
 * Registration screen that implements the presenter's view interface and gets its presenter from
 * the hosting LoginActivity. Its inputs feed the presenter: focus on the password field triggers
 * an email check, and the register button sends all three fields. A listener animates the logo as
 * the soft keyboard shows or hides. A credentials hint picker is opened to prefill the email, and
 * its result returns through onActivityResult. The presenter is attached in onResume and detached
 * in onPause, so view updates reach this fragment only while it is resumed, and the keyboard
 * listener lives from onViewCreated to onDestroyView.
 */
package com.vellenix.ui.login.fragments.registration

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator

import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.common.api.GoogleApiClient
import com.vellenix.R
import com.vellenix.ui.base.BaseFragment
import com.vellenix.ui.login.LoginActivity
import com.vellenix.ui.utils.AnimationUtils
import com.vellenix.utils.closeKeyboard

import kotlinx.android.synthetic.main.fragment_registration.*

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar

class RegistrationFragment : BaseFragment(), RegistrationFragmentPresenter.IRegisterFragmentView {

    private lateinit var loginActivity: LoginActivity
    private lateinit var googleApiClient: GoogleApiClient
    private lateinit var presenter: RegistrationFragmentPresenter
    private var keyboardListener: Unregistrar? = null

    companion object {
        /**
         * Request code for the hint picker; onActivityResult acts only on results that carry this
         * same code.
         */
        private var HINT = 123
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the fragment is hosted by any activity other than LoginActivity, and
        // the presenter is shared through that activity.
        loginActivity = activity as LoginActivity
        presenter = loginActivity.registrationFragmentPresenter
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater!!.inflate(R.layout.fragment_registration, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {

        // Moving focus into the password field validates the trimmed email, which updates its
        // error and the register button.
        password.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                presenter.validateEmail(email.text.toString().trim())
            }
        }

        registerButton.setOnClickListener {
            // Fields are sent as typed, untrimmed, unlike the focus check above.
            presenter.register(email.text.toString(), password.text.toString(), confirmPassword.text.toString())
        }

        termsOfService.setOnClickListener {
            val url = "https://service.example/terms-of-service/"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }

        privacyPolicy.setOnClickListener {
            val url = "https://service.example/privacy-policy/"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }

        val hostActivity = activity
        val animator = AnimationUtils(logoImage, 140f, 140f, 32f, 32f, 400,
                DecelerateInterpolator(), AccelerateInterpolator()).animator
        // The returned Unregistrar is kept so onDestroyView can remove the listener before the
        // view goes away.
        keyboardListener = KeyboardVisibilityEvent.registerEventListener(hostActivity, animator)

        googleApiClient = GoogleApiClient.Builder(hostActivity)
                .addApi(Auth.CREDENTIALS_API).build()

        // Runs on each view creation, so the picker opens again whenever the view is rebuilt.
        requestHint()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled picker or a different request code leaves the email field untouched.
        if (resultCode == Activity.RESULT_OK && requestCode == HINT) {
            val credential: Credential? = data?.getParcelableExtra(Credential.EXTRA_KEY)
            // If no credential came back, the id is null and is passed to setText as null.
            email.setText(credential?.id)
        }
    }

    override fun onResume() {
        super.onResume()
        // Attached here and detached in onPause, matching the presenter's null-safe view calls.
        presenter.attachView(this)
    }

    override fun enableRegister(enabled : Boolean) {
        registerButton.isEnabled = enabled
    }

    override fun showProgress() {
        // The whole form is hidden while progress shows, so no field can be edited during the
        // request.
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

    override fun showPasswordError(resId: Int) {
        passwordTextInputLayout.isErrorEnabled = true
        passwordTextInputLayout.error = getString(resId)
    }

    override fun hideEmailError() {
        // Turning the error off hides the message, and the next show call sets the text again.
        emailTextInputLayout.isErrorEnabled = false
    }

    override fun hidePasswordError() {
        passwordTextInputLayout.isErrorEnabled = false
    }

    override fun showConfirmPasswordError(resId: Int) {
        confirmPasswordTextInputLayout.isErrorEnabled = true
        confirmPasswordTextInputLayout.error = getString(resId)
    }

    override fun hideConfirmError() {
        confirmPasswordTextInputLayout.isErrorEnabled = false
    }

    override fun showLogin() {
    }

    override fun getRootView(): View = rootView


    override fun onPause() {
        // The keyboard is closed before the view is detached, so any animation it triggers still
        // has a live host.
        closeKeyboard(activity)
        presenter.detachView()
        super.onPause()
    }

    override fun onDestroyView() {
        keyboardListener?.unregister()
        super.onDestroyView()
    }

    private fun requestHint() {
        val hintRequest = HintRequest.Builder()
                .setEmailAddressIdentifierSupported(true)
                .build()

        val intent = Auth.CredentialsApi.getHintPickerIntent(googleApiClient, hintRequest)

        try {
            // If the picker intent cannot be sent, the exception is caught and the form is left
            // for manual entry.
            startIntentSenderForResult(intent.intentSender, HINT, null, 0, 0, 0, null)
        } catch (e: IntentSender.SendIntentException) {
        }
    }

    override fun handleBackPress(): Boolean {
        // Back press always leaves for the login screen, and returning true marks the press as
        // handled.
        presenter.router.showLogin()
        return true
    }
}
