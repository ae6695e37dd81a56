/*
 * Gives presenters a shared view lifecycle and a logout flow. The view, Rx subscriptions and
 * coroutine jobs live here, and detachView cancels both kinds of work before dropping the view.
 * logout sends the access token and a user agent built from the device id and app version. It runs
 * the call off the main thread and reports success, an HTTP 401, any other HTTP failure or a
 * transport error through different view callbacks.
 */
package si.peldero.network.mvp

import android.content.Context
import android.content.SharedPreferences
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Job
import si.peldero.common.preferences.getAccessToken
import si.peldero.common.preferences.getAppVersion
import si.peldero.common.preferences.getDeviceId
import si.peldero.common.throwable.FlexAPIException
import si.peldero.common.throwable.FlexAPIInvalidCredentialsException
import si.peldero.common.throwable.FlexException
import si.peldero.common.utils.addCause
import si.peldero.network.getNetworkStatus
import si.peldero.network.api.FacilityApi

open class BasePresenter<T : MvpView>(
    val facilityApi: FacilityApi,
    val sharedPreferences: SharedPreferences
) :
    MvpPresenter<T> {

    /**
     * Only attachView and detachView change it. Every callback reads it with a safe call because
     * it may already be null when a response arrives.
     */
    var mvpView: T? = null
        private set
    val subscriptions = CompositeDisposable()
    val jobs = mutableListOf<Job>()

    /**
     * Return true if the view is attached, otherwise false
     */
    fun isViewAttached(): Boolean {
        return mvpView != null
    }

    open fun attachView(mvpView: T) {
        this.mvpView = mvpView
    }

    open fun detachView() {
        // clear disposes current subscriptions but keeps the container usable, so a view attached
        // later can add new ones.
        subscriptions.clear()
        jobs.forEach { it.cancel() }
        jobs.clear()
        mvpView = null
    }

    /**
     * If there is no view attached, it throws an MvpViewNotAttachedException
     */
    fun checkViewAttached() {
        if (!isViewAttached()) throw MvpViewNotAttachedException()
    }

    class MvpViewNotAttachedException :
        RuntimeException("Please call Presenter.attachView(MvpView) before requesting data to the Presenter")


    /**
     * Try to notify the FLEX server that we are logging out.
     * @param context used to check the state of network connectivity in order to give a more useful message
     * when the API call fails.
     * @param cause if not null then something went wrong and this argument carries a non-fatal exception.
     */
    override fun logout(context: Context, cause: Throwable?, isRealmChangeLogout: Boolean) {
        val subscription = facilityApi.logout(
            getAccessToken(sharedPreferences),
            FacilityApi.getUserAgent(getDeviceId(sharedPreferences), getAppVersion(sharedPreferences))
        )
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    if (it.isSuccessful) {
                        mvpView?.onLogout(cause, isRealmChangeLogout)
                    } else {
                        // A 401 still ends in onLogout. With no earlier cause, the credentials
                        // error is only recorded as non-fatal; otherwise it is passed on in place
                        // of the cause.
                        if (it.code() == 401) {
                            FlexAPIInvalidCredentialsException(it, cause).let { error ->
                                if (cause == null) {
                                    mvpView?.recordNonFatalException(error)
                                    mvpView?.onLogout(null, isRealmChangeLogout)
                                } else {
                                    mvpView?.onLogout(error, isRealmChangeLogout)
                                }
                            }
                        } else {
                            // Any other unsuccessful code does not call onLogout; it shows the
                            // error instead, with the original cause kept inside.
                            mvpView?.showLogoutError(FlexAPIException(it, cause))
                        }
                    }
                },
                {
                    // A transport failure also ends in onLogout. When an earlier cause exists, the
                    // reported FlexException wraps that cause and adds a message with the current
                    // network status.
                    if (cause == null) {
                        mvpView?.onLogout(it, isRealmChangeLogout)
                    } else {
                        it.addCause(cause)
                        mvpView?.onLogout(
                            FlexException(
                                String.format(
                                    "Can't execute 'logout' API after exception '%s' was thrown.\nNetwork status: %s.",
                                    cause.localizedMessage,
                                    getNetworkStatus(context)
                                ),
                                cause
                            ), isRealmChangeLogout
                        )
                    }
                }
            )
        /**
         * Tracked so that detachView disposes it and a pending call cannot reach a detached view.
         */
        subscriptions.add(subscription)
    }
}
