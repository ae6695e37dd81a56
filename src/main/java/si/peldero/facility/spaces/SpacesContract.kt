/*
 * Pairs the spaces list view with a presenter that changes a space's turn-down state, attributes
 * and consumptions.
 */
package si.peldero.facility.spaces

import si.peldero.common.models.CleanupState
import si.peldero.common.models.Space
import si.peldero.common.models.common.AddonType
import si.peldero.network.mvp.MvpPresenter

interface SpacesContract {
    /**
     * Nothing beyond AbstractSpacesContract.View.
     */
    interface View : AbstractSpacesContract.View

    interface Presenter : MvpPresenter<View> {
        /**
         * A null attributes list starts from the space's own attributes.
         */
        fun changeTurnDownState(space: Space, state: CleanupState, attributes: List<String>? = null)

        /**
         * Toggles the attribute; with send false nothing is written and onSuccess gets the local
         * copy.
         */
        fun changeAttribute(space: Space, attribute: String, send: Boolean = true, onSuccess: (Space) -> Unit = {})
        /**
         * reservationId defaults to null, so the call works without a reservation.
         */
        fun createEmptySpaceConsumption(addonType: AddonType, space: Space, reservationId: Long? = null)
    }
}
