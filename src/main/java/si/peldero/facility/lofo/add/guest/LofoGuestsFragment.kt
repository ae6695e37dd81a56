/*
 * Specializes the shared guest picker for LofoGuestsActivity. Arguments come from
 * generateArguments, and confirmed guests go to the host's onGuestsConfirmed. Under any other
 * host, the confirmation is ignored.
 */
package si.peldero.facility.lofo.add.guest

import java.util.ArrayList

import si.peldero.facility.common.list.selectable.impl.guest.SelectGuestsFragment

class LofoGuestsFragment : SelectGuestsFragment() {

    override fun onItemsConfirmed(selectedGuests: ArrayList<SavedDataItem>) {
        (activity as? LofoGuestsActivity)?.onGuestsConfirmed(selectedGuests)
    }

    companion object {
        fun newInstance(spaceId: Long?, selectedGuests: ArrayList<SavedDataItem>?) = LofoGuestsFragment().apply {
            arguments = generateArguments(spaceId, selectedGuests)
        }
    }
}
