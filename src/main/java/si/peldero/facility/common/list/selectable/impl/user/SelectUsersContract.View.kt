/*
 * Declares the view side of the user picker, which receives users grouped by user group together
 * with any saved selection state.
 */
package si.peldero.facility.common.list.selectable.impl.user

import android.os.Bundle
import si.peldero.common.models.FlexUser
import si.peldero.common.models.UserGroup
import si.peldero.network.mvp.MvpView

interface SelectUsersContract {
    interface View : MvpView {
        fun showData(data: Map<UserGroup, List<FlexUser>>, savedSelectedUsers: Bundle?)
    }
}
