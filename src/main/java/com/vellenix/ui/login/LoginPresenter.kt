/*
 * Chooses the first screen: main if the user service reports a login, otherwise the login form.
 */
package com.vellenix.ui.login

import com.vellenix.core.services.IUserService

class LoginPresenter(val userSvc: IUserService) {

    interface IView : ILoginRouter

    fun attachView(view: IView) {
        if (userSvc.isLoggedIn) {
            view.showMain()
        } else {
            view.showLogin()
        }
    }
}
