/*
 * Validates the registration form in a fixed order and reports only the first problem through the
 * attached view. When every check passes, it submits the registration with the configured date
 * format, a time pattern picked by the 24-hour flag, and the two offsets. The router must be set
 * with withRouter before a registration succeeds, because the success callback reads the lateinit
 * router. The view is held only between attachView and detachView, and every view call is
 * null-safe.
 */
package com.vellenix.ui.login.fragments.registration

import com.vellenix.R
import com.vellenix.VelleNixApplication
import com.vellenix.core.services.IUserService
import com.vellenix.ui.base.BasePresenter
import com.vellenix.ui.login.ILoginRouter
import com.vellenix.utils.DateUtils
import com.vellenix.utils.isEmailValid

class RegistrationFragmentPresenter(
        val userSvc : IUserService,
        val dateFormat: String,
        val is24HourFormat: Boolean,
        val winterOffset: Float,
        val summerOffset: Float) : BasePresenter(userSvc) {

    /**
     * Both outcomes are tracked under this one event name and told apart by the second argument.
     */
    private val REGISTERED_ACTION = "Registered"

    /**
     * Reading this before withRouter has run throws UninitializedPropertyAccessException.
     */
    lateinit var router: ILoginRouter
    private var view: IRegisterFragmentView? = null

    /**
     * Returns this so the router can be set in the same expression that creates the presenter.
     */
    fun withRouter(router: ILoginRouter): RegistrationFragmentPresenter {
        this.router = router
        return this
    }

    fun attachView(view: IRegisterFragmentView) {
        super.attachView(view)
        this.view = view
    }

    fun register(email: String, password: String, confirmPassword: String) {
        when {
            email.isEmpty() -> view?.showEmailError(R.string.empty_email)
            password.isEmpty() -> {
                view?.hideEmailError()
                view?.showPasswordError(R.string.empty_password)
            }
            confirmPassword.isEmpty() -> {
                view?.hideEmailError()
                view?.hidePasswordError()
                view?.showConfirmPasswordError(R.string.empty_confirm_password)
            }
            // The mismatch is reported in the confirm-password error slot, using its own message.
            password != confirmPassword -> {
                view?.hideEmailError()
                view?.hidePasswordError()
                view?.showConfirmPasswordError(R.string.passwords_do_not_match)
            }
            else -> {
                view?.hideEmailError()
                view?.hidePasswordError()
                view?.hideConfirmError()
                view?.showProgress()
                // The pattern comes from the same DateUtils formatter the app uses for display, in
                // 24-hour or AM/PM form.
                val timeFormat = if (is24HourFormat)
                    DateUtils.toTime().toLocalizedPattern()
                else
                    DateUtils.toAmPmTime().toLocalizedPattern()

                // On success the app navigates to main and then tracks the event. On failure it
                // tracks the event and hides the progress indicator so the user can retry.
                async(userSvc.register(email, password, dateFormat, timeFormat, winterOffset, summerOffset),
                        success = {
                            router.showMain()
                            VelleNixApplication.trackEvent(REGISTERED_ACTION, "success")
                        },
                        fail = {
                            VelleNixApplication.trackEvent(REGISTERED_ACTION, "failed")
                            view?.hideProgress()
                        })
            }
        }
    }

    /**
     * The register button is enabled only while the email passes isEmailValid.
     */
    fun validateEmail(email: String) {
        if (email.isEmailValid()) {
            view?.hideEmailError()
            view?.enableRegister(true)
        } else {
            view?.showEmailError(R.string.email_error)
            view?.enableRegister(false)
        }
    }

    /**
     * The reference is dropped after the base class detaches, so later callbacks reach no view.
     */
    override fun detachView() {
        super.detachView()
        this.view = null
    }

    interface IRegisterFragmentView : IBaseView {
        fun showEmailError(resId: Int)
        fun hideEmailError()
        fun showPasswordError(resId: Int)
        fun hidePasswordError()
        fun showConfirmPasswordError(resId: Int)
        fun hideConfirmError()
        fun enableRegister(enabled: Boolean)
        fun showProgress()
        fun hideProgress()
    }
}
