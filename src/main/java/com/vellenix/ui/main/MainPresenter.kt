/*
 * Drives the drawer header and the account list from the user service. attachView fills in the
 * user name and the account state. onAccountSelected stores the new choice, refreshes the rows and
 * the header, and announces the change on rxBus. activeAccountId is shared by updateAccount,
 * selection and row binding, which colors the active row white.
 */
package com.vellenix.ui.main

import com.vellenix.R
import com.vellenix.core.Account
import com.vellenix.core.OnAccountChangedEvent
import com.vellenix.core.services.IUserService
import com.vellenix.ui.base.BasePresenter
import com.vellenix.utils.RxBus

class MainPresenter(private val userSvc: IUserService, private val rxBus: RxBus) : BasePresenter(userSvc) {

    private var view: IView? = null
    /**
     * Stays 0 until updateAccount copies the user's active account id.
     */
    var activeAccountId: Int = 0


    fun attachView(view: IView) {
        this.view = view
        this.view?.setName(userSvc.user.userName)
        updateAccount()
    }

    override fun detachView() {
        this.view = null
    }

    /**
     * Re-reads the user name in case it changed while the screen was away.
     */
    fun onResume() = view?.setName(userSvc.user.userName)

    fun onLogout() {
        userSvc.logout()
        view?.showLogin()
    }

    /**
     * position indexes userSvc.accounts directly; a null item skips the setters, but the list is
     * still read.
     */
    fun onBindAccountItem(item: IView.IItem?, position: Int) {
        item?.setName(userSvc.accounts[position].accountName)
        if (activeAccountId == userSvc.accounts[position].accountId) item?.setColor(android.R.color.white) else item?.setColor(R.color.navDrawerIconsColor)
    }

    /**
     * With fewer than two accounts the picker is disabled, the name is cleared and the arrow is
     * hidden. For example, one account gives a disabled picker. With two or more, the name is
     * shown only if the active account and its name are non-null.
     */
    fun updateAccount() {
        activeAccountId = userSvc.user.activeAccountId
        view?.updateAccounts(userSvc.accounts.size)
        if (userSvc.accounts.size < 2) {
            view?.setAccountsEnabled(false)
            view?.setAccountName("")
            view?.hideArrow()
        } else {
            view?.setAccountsEnabled(true)
            val activeAccount = userSvc.activeAccount
            activeAccount?.accountName?.let { view?.setAccountName(it) }
            view?.showArrow()
        }
    }

    /**
     * The id is updated locally and persisted before the list is refreshed, so the rebound rows
     * recolor the new active account. The bus event is sent last, for other subscribers.
     */
    fun onAccountSelected(position: Int) {
        val account = userSvc.accounts[position]
        activeAccountId = account.accountId
        userSvc.setActiveAccountId(activeAccountId)
        view?.setAccountName(account.accountName)
        view?.updateAccounts(userSvc.accounts.size)
        view?.hideAccounts()
        view?.onAccountChanged()
        rxBus.send(OnAccountChangedEvent())
    }

    interface IView : IMainRouter {
        fun setName(name: String)
        fun updateAccounts(size: Int)
        fun setAccountName(accountName: String)
        fun hideAccounts()
        fun showAccounts()
        fun setAccountsEnabled(enabled: Boolean)
        fun hideArrow()
        fun showArrow()
        fun onAccountChanged()

        interface IItem {
            fun setName(name: String)

            fun setColor(resColor: Int)
        }
    }
}
