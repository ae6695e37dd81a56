/*
 * Builds the selection fragment from the activity's extras through
 * SelectSpacesFragment.generateArguments. On confirmation it sends the adapter's
 * savedSateHandler.changedItems to the host activity rather than the spaces argument.
 */
package si.peldero.facility.lofo.add.spaces

import si.peldero.common.models.SpaceWrapper
import si.peldero.facility.common.list.selectable.impl.space.SelectSpacesFragment

class LofoSpacesFragment : SelectSpacesFragment() {

    companion object {
        fun newInstance(selectedSpaces: ArrayList<SpaceWrapper>?, isTypeStorage: Boolean) = LofoSpacesFragment().apply {
            arguments = SelectSpacesFragment.generateArguments(selectedSpaces, isTypeStorage)
        }
    }

    /**
     * The safe cast makes this a no-op when the fragment is hosted by any other activity.
     */
    override fun onSpacesConfirmed(spaces: ArrayList<SpaceWrapper>) {
        (activity as? LofoSpacesActivity)?.onSpacesConfirmed(selectedSpaces = adapter.savedSateHandler
                .changedItems)
    }
}
