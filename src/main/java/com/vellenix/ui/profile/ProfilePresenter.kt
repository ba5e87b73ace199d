/*
 * Drives the profile screen: attaching pushes the stored user's email and name to the view, each
 * name check toggles Save and the error, and saving runs the service call, then closes the screen
 * through the router.
 */
package com.vellenix.ui.profile

import com.vellenix.R
import com.vellenix.core.services.IUserService
import com.vellenix.ui.base.BasePresenter

class ProfilePresenter(val userService: IUserService) : BasePresenter(userService) {
    private var view: IView? = null
    private var router: IProfileRouter? = null

    fun attachView(view: IView, router: IProfileRouter) {
        super.attachView(view)
        this.view = view
        this.router = router
        this.view?.setEmail(userService.user.email)
        this.view?.setName(userService.user.userName)
    }

    override fun detachView() {
        super.detachView()
        view = null
        router = null
    }

    fun onSave(userName: String) {
        // The router is read only when the save callback fires, so a presenter detached by then
        // skips finish.
        async(userService.saveProfile(userName)) { router?.finish() }
    }

    fun validateName(name: String) {
        // Only the empty string fails; a name made of spaces counts as valid and enables Save.
        if(name.isEmpty()){
            view?.enableSave(false)
            view?.setNameError(R.string.name_error)
        }
        else {
            view?.enableSave(true)
            view?.setNameOk()
        }
    }

    interface IView : BasePresenter.IBaseView {
        fun setEmail(email:String)
        fun setName(name: String)
        fun setNameOk()
        fun setNameError(resId: Int)
        fun enableSave(enable: Boolean)
    }
}
