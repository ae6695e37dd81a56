/*
 * MVP contract whose view receives a map of spaces keyed by Long, plus an optional Bundle.
 */
package si.peldero.facility.common.list.selectable.impl.space

import android.os.Bundle

import si.peldero.common.models.Space
import si.peldero.network.mvp.MvpView

interface SelectSpacesContract {

    interface View : MvpView {

        fun showData(data: Map<Long, Space>, extras: Bundle?)
    }
}
