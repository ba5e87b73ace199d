/*
 * Presenter for the login screen: it checks the typed email and password, shows or clears field
 * errors on the attached view, then starts an asynchronous login through the user service. The
 * login call also carries the date format, a time pattern chosen by the 24-hour flag, and the two
 * offsets given at construction. The router is lateinit, so withRouter must be called before
 * login, register or forgotPassword reach it. The view is attached and detached by the hosting
 * screen, and every view call is null-safe, so results that arrive after detachView update
 * nothing.
 */
package com.vellenix.ui.login.fragments.login

import com.vellenix.R
import com.vellenix.core.services.IUserService
import com.vellenix.ui.base.BasePresenter
import com.vellenix.ui.login.ILoginRouter
import com.vellenix.utils.DateUtils
import com.vellenix.utils.isEmailValid

class LoginFragmentPresenter(val userSvc: IUserService,
                             val dateFormat: String,
                             val is24HourFormat: Boolean,
                             val winterOffset: Float,
                             val summerOffset: Float) : BasePresenter(userSvc) {

    /**
     * Nullable so that callbacks from an async login that finish after detachView do nothing.
     */
    private var view : ILoginFragmentView? = null
    lateinit var router: ILoginRouter

    fun withRouter(router: ILoginRouter): LoginFragmentPresenter {
        this.router = router
        return this
    }

    fun attachView(view: ILoginFragmentView) {
        super.attachView(view)
        this.view = view
    }

    /**
     * Empty email is checked first, so a password error is shown only once the email is non-empty;
     * the email format is not checked here, only in validateEmail.
     */
    fun login(email: String, password: String) {
        if (email.isEmpty()) {
            view?.showEmailError(R.string.empty_email)
            return
        }
        if (password.isEmpty()) {
            view?.hideEmailError()
            view?.showPasswordError(R.string.empty_password)
            return
        }
        view?.hideEmailError()
        view?.hidePasswordError()
        view?.showProgress()

        // For example, with is24HourFormat true the service receives the localized 24-hour pattern
        // from DateUtils.toTime(), otherwise the AM/PM one.
        val timeFormat = if(is24HourFormat) {
            DateUtils.toTime().toLocalizedPattern()
        } else {
            DateUtils.toAmPmTime().toLocalizedPattern()
        }

        // Two callbacks are passed: one routes to the main screen, the other hides the progress
        // indicator shown above.
        with(userSvc) {
            async(login(email, password, dateFormat, timeFormat, winterOffset, summerOffset),
                    { router.showMain() },
                    { view?.hideProgress() })
        }
    }

    /**
     * The login button's enabled state follows each result, so an invalid address disables it
     * until a valid one is checked.
     */
    fun validateEmail(email: String) {
        if(isEmailValid(email)) {
            view?.hideEmailError()
            view?.enableLogin(true)
        } else {
            view?.showEmailError(R.string.email_error)
            view?.enableLogin(false)
        }
    }

    fun register() {
        router.showRegistration()
    }

    fun forgotPassword() {
        router.showForgotPassword()
    }

    override fun detachView() {
        super.detachView()
        view = null
    }

    interface ILoginFragmentView : BasePresenter.IBaseView {
        fun showProgress()
        fun hideProgress()
        fun showEmailError(resId: Int)
        fun showPasswordError(resId: Int)
        fun hideEmailError()
        fun hidePasswordError()
        fun enableLogin(enabled : Boolean)
    }
}
