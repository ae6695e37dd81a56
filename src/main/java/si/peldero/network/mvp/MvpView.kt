package si.peldero.network.mvp

/**
 * When driven by BasePresenter, these run on the main thread, and each logout ends in at most one
 * onLogout or showLogoutError call.
 */
interface MvpView {

    /**
     * Callback to indicate to the app component that the logout process finished.
     *
     * @param cause if not null then something went wrong and this argument carries a non-fatal exception.
     */
    fun onLogout(cause: Throwable? = null, isRealmChangeLogout: Boolean)

    /**
     * Notify the UI that there is a non-fatal error that needs to be recorded.
     * @param throwable the error.
     */
    fun recordNonFatalException(throwable: Throwable)

    /**
     * Callback to inform about logout API call error (HTTP response isn't successful).
     * @param cause is a [si.peldero.common.throwable.FlexAPIException]
     */
    fun showLogoutError(cause: Throwable)
}
