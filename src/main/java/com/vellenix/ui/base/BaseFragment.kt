/*
 * Base for fragments that serve as a presenter's view. Errors from BasePresenter appear as a long
 * Snackbar on the view that the subclass supplies, and a logout opens LoginActivity.
 */
package com.vellenix.ui.base

import android.content.Intent
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.view.View

import com.vellenix.ui.login.LoginActivity

abstract class BaseFragment : Fragment(), BasePresenter.IBaseView {
    override fun showError(error: String) {
        // When getRootView() returns null, the error is dropped and nothing is shown.
        getRootView()?.let {
            Snackbar.make(it, error, Snackbar.LENGTH_LONG).show()
        }
    }

    override fun showError(errorMessageId: Int) {
        getRootView()?.let {
            Snackbar.make(it, errorMessageId, Snackbar.LENGTH_LONG).show()
        }
    }

    override fun showLogin() {
        // Starts LoginActivity over the current screen using the fragment's context; nothing here
        // finishes the host.
        startActivity(Intent(context, LoginActivity::class.java))
    }

    protected abstract fun getRootView(): View?

    /**
     * The fragment's view; throws when called before onCreateView or after onDestroyView.
     */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    open fun handleBackPress(): Boolean {
        return false
    }
}
