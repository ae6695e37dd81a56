/*
 * Sets the shared space-selection list to single or multi choice and forwards the confirmed
 * selection to AssignmentSpacesActivity. newInstance adds the multi-select flag to the arguments
 * built by the base class, and initUI reads the flag back.
 */
package si.peldero.facility.tasks.add.space

import android.content.Context
import android.os.Bundle

import si.peldero.common.models.SpaceWrapper
import si.peldero.facility.common.list.selectable.impl.space.SelectSpacesFragment
import si.peldero.facility.tasks.add.space.AssignmentSpacesActivity.Companion.EXTRA_MULTI_SELECT_ENABLED

class AssignmentSpacesFragment: SelectSpacesFragment() {

    private val multiSelectEnabled get() =
        requireArguments().getBoolean(EXTRA_MULTI_SELECT_ENABLED)

    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        // Both flags are set before the base initUI runs, so its setup sees the chosen mode. With
        // multi-select off, a picked space cannot be deselected.
        adapter.selectExtension.multiSelectEnabled = multiSelectEnabled
        adapter.selectExtension.allowDeselection = multiSelectEnabled

        super.initUI(context, savedInstanceState)
    }

    /**
     * Forwards the items held by the adapter's savedSateHandler. Under any other host activity
     * nothing happens.
     */
    override fun onSpacesConfirmed(spaces: ArrayList<SpaceWrapper>) {
        (activity as? AssignmentSpacesActivity)?.onSpacesConfirmed(adapter.savedSateHandler.changedItems)
    }

    companion object {
        fun newInstance(selectedSpaces: ArrayList<SpaceWrapper>?, multiSelectEnabled: Boolean): AssignmentSpacesFragment
        {
            val args = generateArguments(selectedSpaces)
            args.putBoolean(EXTRA_MULTI_SELECT_ENABLED, multiSelectEnabled)
            return AssignmentSpacesFragment().apply {
                arguments = args
            }
        }
    }

}
