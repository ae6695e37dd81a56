/*
 * Declares the view contract that receives the loaded user list.
 */
package si.peldero.facility.workallocation.addmaid

import si.peldero.common.models.FlexUser
import si.peldero.network.mvp.MvpView

interface AddMaidContract {
    interface View : MvpView {
        fun showData(data: List<FlexUser>)
    }
}
