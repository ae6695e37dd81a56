/*
 * Declares the callbacks a view implements to receive a loaded access token, a password hand-off,
 * or an error.
 */
package si.peldero.network

import si.peldero.common.models.AccessToken
import si.peldero.network.mvp.MvpView

interface AccessTokenContract {

    interface View : MvpView {
        fun loadedAccessToken(accessToken: AccessToken)

        fun takeUserToInputPassword(password: String)

        fun showError(error: Throwable)
    }
}
