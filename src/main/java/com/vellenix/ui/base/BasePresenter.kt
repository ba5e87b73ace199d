/*
 * Base presenter that holds a nullable view and subscribes RxJava Singles for subclasses. Each
 * subscription passes its error through getError, which maps low-level network exceptions to the
 * app's own types. It then either logs the user out through IUserService and asks the view to show
 * login, or shows the error message on the view. attachView sets the view and detachView clears
 * it; every call on it goes through a null check, so results that arrive after detach reach no
 * view.
 */
package com.vellenix.ui.base

import com.vellenix.core.net.exceptions.InternalException
import com.vellenix.core.net.exceptions.NoInternetException
import com.vellenix.core.net.exceptions.UnauthorizedException
import com.vellenix.core.services.IUserService

import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.exceptions.CompositeException

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLHandshakeException

abstract class BasePresenter(private val userSvc: IUserService) {
    private var view: IBaseView? = null

    fun attachView(view: IBaseView) {
        this.view = view
    }

    open fun detachView() {
        view = null
    }

    /**
     * The caller keeps the returned Disposable to cancel the subscription. For a
     * CompositeException only the last inner exception's message is shown, and that exception is
     * not passed through getError. A null message shows as the text "null".
     */
    protected fun <T> Single<T>.async(data: ((T) -> Unit)?): Disposable {
        return subscribe({ data?.invoke(it) }, {
            val e = getError(it)
            when (e) {
                is UnauthorizedException -> logout()
                is CompositeException -> view?.showError(e.exceptions.last().message.toString())
                else -> view?.showError(getError(it).message.toString())
            }
        })
    }

    protected fun <T> Single<T>.async(data: ((T) -> Unit)?, error: ((Throwable) -> Unit)?): Disposable {
        return subscribe({ data?.invoke(it) }, {
            val e = getError(it)
            when (e) {
                is UnauthorizedException -> logout()
                is CompositeException -> {
                    // The error callback runs before the message is shown, and is never called for
                    // an UnauthorizedException.
                    error?.invoke(e.exceptions.last())
                    view?.showError(e.exceptions.last().message.toString())
                }
                else -> {
                    error?.invoke(getError(it))
                    view?.showError(getError(it).message.toString())
                }
            }
        })
    }

    /**
     * Call forms of the two extensions above; the JVM names differ from theirs, which take the same
     * parameter types.
     */
    @JvmName("asyncSingle")
    protected fun <T> async(single: Single<T>, success: ((T) -> Unit)?): Disposable = single.async(success)

    @JvmName("asyncSingle")
    protected fun <T> async(single: Single<T>, success: ((T) -> Unit)?, fail: ((Throwable) -> Unit)?): Disposable = single.async(success, fail)

    /*
    Fix exceptions during network failed (case then wifi or mobile traffic disabled)
     */
    private fun getError(throwable: Throwable) = when (throwable){
        is UnknownHostException -> NoInternetException()
        is SocketTimeoutException, is SSLHandshakeException -> InternalException()
        else -> throwable
    }

    /**
     * Clears the session in the user service first, then asks the view, if one is attached, to
     * open login.
     */
    private fun logout() {
        userSvc.logout()
        view?.showLogin()
    }

    interface IBaseView {
        fun showError(errorMessageId: Int)
        fun showError(error: String)
        fun showLogin()
    }
}
