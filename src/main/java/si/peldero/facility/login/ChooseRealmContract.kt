/*
 * View callbacks for realm choice: success with token, or error.
 */
package si.peldero.facility.login

import si.peldero.common.models.AccessToken
import si.peldero.network.mvp.MvpView

interface ChooseRealmContract {
    interface View : MvpView {
        fun success(accessToken: AccessToken)

        fun showError(t: Throwable)
    }
}
