/*
 * Read-only holder for everything the add-entry form displays, passed whole to showData: an
 * existing entry, guest info, two space lists, the input types to render and the selected
 * category. The init block only copies constructor arguments into properties, with no copying of
 * lists and no validation.
 */
package si.peldero.facility.lofo.add

import si.peldero.common.models.LoFoModel
import si.peldero.common.models.LofoInputType
import si.peldero.common.models.SpaceWrapper
import si.peldero.facility.common.list.saved_state.SelectedStateHandler
import si.peldero.facility.common.list.selectable.impl.guest.SelectGuestsFragment

class LofoData(lofo: LoFoModel?,
               guestInfo: SelectGuestsFragment.SavedDataItem?,
               spaceWrappers: List<SpaceWrapper>?,
               storageSpaceWrappers: List<SpaceWrapper>?,
               items: List<LofoInputType>,
               categoryItem: SelectedStateHandler.SavedState?) {

    val lofo: LoFoModel?
    val guestInfo: SelectGuestsFragment.SavedDataItem?
    val spaceWrappers: List<SpaceWrapper>?
    val storageSpaceWrappers: List<SpaceWrapper>?
    val items: List<LofoInputType>
    val categoryItem: SelectedStateHandler.SavedState?

    init {
        this.lofo = lofo
        this.guestInfo = guestInfo
        this.spaceWrappers = spaceWrappers
        this.storageSpaceWrappers = storageSpaceWrappers
        this.items = items
        this.categoryItem = categoryItem
    }
}
