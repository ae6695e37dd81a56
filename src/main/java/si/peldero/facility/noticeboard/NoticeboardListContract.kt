/*
 * Defines what the noticeboard list view must accept: a full list of row items, batches of
 * per-document changes each with a change type and an optional prebuilt item, and errors.
 */
package si.peldero.facility.noticeboard

import si.peldero.common.models.Event
import si.peldero.network.api.ChangeType
import si.peldero.network.mvp.MvpView

interface NoticeboardListContract {

    data class NoticeDataChange(
            val changeType: ChangeType,
            val documentReferenceId: String,
            private val event: Event?,
            val dataItem: NoticeDataItem?
    )

    interface View : MvpView {
        fun showData(items: List<NoticeDataItem>)
        fun batchItemChanges(changes: List<NoticeDataChange>)
        fun showError(error: Throwable)
    }

}
