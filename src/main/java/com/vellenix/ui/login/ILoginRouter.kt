/*
 * Declares the navigation actions that a login screen can ask its host to perform.
 */
package com.vellenix.ui.login

interface ILoginRouter {

    fun finish()

    fun showMain()

    fun showForgotPassword()

    fun showRegistration()

    fun showLogin()
}
