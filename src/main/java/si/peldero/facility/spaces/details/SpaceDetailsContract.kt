/*
 * Sets out the MVP contract for the space details screen. The presenter takes a view through
 * attachView and releases it through detachView. It loads a room through getRoomDetails and sends
 * space, turndown, attribute and audit changes. The view first gets a full SpaceData snapshot
 * through showData, then smaller updates for the space, its reservations and the count of each
 * category.
 */
package si.peldero.facility.spaces.details

import android.content.Context

import com.google.firebase.Timestamp

import si.peldero.common.models.CleanupState
import si.peldero.common.models.Reservation
import si.peldero.common.models.Space
import si.peldero.common.models.WorkOrderAudit
import si.peldero.common.models.common.DataChanges
import si.peldero.network.mvp.MvpPresenter
import si.peldero.network.mvp.MvpView

class SpaceDetailsContract {

    interface View : MvpView {
        fun showData(data: SpaceData)
        fun updateSpace(space: Space, changes: DataChanges)
        fun showError(throwable: Throwable)
        /**
         * Each reservation callback passes the affected reservation together with the full current
         * list.
         */
        fun addReservation(reservation: Reservation, allReservations: MutableList<Reservation>)
        fun removeReservation(reservation: Reservation, allReservations: MutableList<Reservation>)
        fun updateReservation(reservation: Reservation, changes: DataChanges, allReservations: MutableList<Reservation>)
        /**
         * The completed count may be null while the total is always given.
         */
        fun updateTaskCount(allTasksCount: Int, completeTasksCount: Int?)
        fun updateRepairCount(allRepairsCount: Int, completeRepairsCount: Int?)
        fun updateFlawCleaningCount(allFlawCleaningCount: Int, completeFlawCleaningCount: Int?)
        /**
         * Both counts default to 0 when the caller leaves them out.
         */
        fun updateQuestionnaireCount(isDraft: Boolean, draftCount: Int = 0, completedCount: Int = 0)
        override fun onLogout(throwable: Throwable?, forced: Boolean)
        override fun recordNonFatalException(throwable: Throwable)
        override fun showLogoutError(throwable: Throwable)
    }

    interface Presenter : MvpPresenter<View> {
        fun attachView(view: View)
        fun detachView()
        fun sendWorkOrderAudit(model: WorkOrderAudit)
        fun getRoomDetails(propertyId: Long, spaceId: Long, reservationId: Long, roomName: String, occupancyStatus: String?)
        /**
         * If no notes are passed, notes defaults to null.
         */
        fun changeTurnDownState(state: CleanupState, attrId: Long, notes: List<String>? = null)
        fun changeTurnDownDND()
        /**
         * Returns a nullable Space and also reports the outcome through onSuccess or onError.
         */
        fun sendUpdatedSpace(status: String, reservationId: Long, onSuccess: () -> Unit, onError: () -> Unit): Space?
        fun sendUpdatedAttributes(status: String, reservationId: Long, changedAt: Timestamp, isPrivate: Boolean = true): List<String>?
        fun completeUrgentAssignment()
        override fun logout(context: Context, throwable: Throwable?, forced: Boolean)
    }
}
