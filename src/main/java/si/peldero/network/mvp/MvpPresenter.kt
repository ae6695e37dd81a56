/*
 * Contract for presenters offering logout; cause and the realm-change flag default to null and
 * false.
 */
package si.peldero.network.mvp

import android.content.Context

interface MvpPresenter<in V : MvpView> {
    fun logout(context: Context, cause: Throwable? = null, isRealmChangeLogout: Boolean = false)
}
