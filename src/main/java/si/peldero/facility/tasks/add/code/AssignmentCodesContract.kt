/*
 * Declares the view side the presenter uses to hand over filtered codes with saved state.
 */
package si.peldero.facility.tasks.add.code

import android.os.Bundle
import si.peldero.common.models.AssignmentCodes
import si.peldero.network.mvp.MvpView

interface AssignmentCodesContract {
    interface View : MvpView {
        fun showData(codes: List<AssignmentCodes>, savedInstanceState: Bundle?)
    }
}
