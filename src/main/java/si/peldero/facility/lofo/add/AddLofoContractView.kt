/*
 * View side of an MVP contract for adding a lofo entry: the presenter pushes form data, analytics
 * events, completion, errors (string resources or throwables) and restored items through these
 * calls.
 */
package si.peldero.facility.lofo.add

import android.os.Bundle

import androidx.annotation.StringRes

import si.peldero.common.models.LoFoModel
import si.peldero.common.models.LofoType
import si.peldero.common.models.common.AnalyticsKeys
import si.peldero.network.mvp.MvpView

interface AddLofoContractView : MvpView {

    fun showData(data: LofoData)

    fun logAnalyticsEvent(action: AnalyticsKeys.Action, type: LofoType)

    fun entryCompleted()

    fun showEntryError(@StringRes resId: Int)

    fun showError(throwable: Throwable)

    fun restoreItems(lofo: LoFoModel?, savedInstanceState: Bundle)

}
