/*
 * Lets the user move one space's turn-down cleanup to another state or toggle its turn-down
 * do-not-disturb. generateArgs stores the space id, the current State name and the attributes;
 * onViewCreated lists every other State through turnDownItems, and a tap sends the chosen State to
 * the parent before dismissing.
 */
package si.peldero.facility.spaces

import android.os.Bundle
import android.view.View

import si.peldero.common.models.CleanupState
import si.peldero.common.models.Space
import si.peldero.common.models.SpaceAttribute
import si.peldero.common.models.SpacesType
import si.peldero.facility.R
import si.peldero.facility.common.dialog.FlexDialogNew
import si.peldero.facility.common.dialog.base.BaseDialogAdapter

/**
 * Turn-down dialog for one space: offers every turn-down state except the current one, plus the
 * turn-down do-not-disturb toggle. The choice goes to the parent's TurnDownListener.
 */
class TurnDownDialog : FlexDialogNew() {

    /**
     * Cleanup states and the do-not-disturb toggle share one enum, so one list and one callback
     * serve both.
     */
    enum class State(val titleResId: Int, val secondTitleResId: Int, val iconDrawable: Int) {
        UNCOMPLETED(R.string.cleanup_state_uncompleted, R.string.cleanup_state_uncompleted, R.drawable.ic_turndown_todo),
        IN_PROGRESS(R.string.cleanup_state_in_progress, R.string.cleanup_state_in_progress, R.drawable.ic_confirm),
        PAUSE(R.string.cleanup_state_on_pause, R.string.cleanup_state_on_pause, R.drawable.ic_on_hold),
        DONE(R.string.turndown_completed, R.string.turndown_completed, R.drawable.ic_turndown_done),
        /**
         * Shows secondTitleResId (remove) while the space has turn-down do-not-disturb.
         */
        TURN_DOWN_DND(
            SpaceAttribute.TURN_DOWN_DO_NOT_DISTURB.primaryTextResId ?: 0,
            SpaceAttribute.TURN_DOWN_DO_NOT_DISTURB.secondaryTextResId ?: 0,
            R.drawable.ic_minus
        );

        companion object {
            /** The dialog state of a turn-down cleanup state; approved reads as done. */
            fun of(state: CleanupState?): State? = when (state) {
                CleanupState.UNCOMPLETED -> UNCOMPLETED
                CleanupState.IN_PROGRESS -> IN_PROGRESS
                CleanupState.PAUSED -> PAUSE
                CleanupState.DONE, CleanupState.APPROVED -> DONE
                else -> null
            }
        }
    }

    override val titleResId: Int = R.string.turndown

    private val spaceId: Long
        get() = requireArguments().getLong(ARG_SPACE_ID)

    /**
     * Null when generateArgs stored no state.
     */
    private val currentState: State?
        get() = requireArguments().getString(ARG_STATE)?.let { State.valueOf(it) }

    private val attributeList: List<String?>
        get() = requireArguments().getStringArrayList(ARG_ATTRIBUTES) ?: emptyList()

    /**
     * The item tag is a State name, read back with valueOf.
     */
    override val adapter = BaseDialogAdapter { item ->
        (parentFragment as? TurnDownListener)?.turnDownState(spaceId, State.valueOf(item.tag))
        // Dismisses even when the parent is not a TurnDownListener.
        onDismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val current = currentState
        // State.of never returns TURN_DOWN_DND, so it is always offered.
        val states = State.values().filter { it != current }
        adapter.initDialogItems { turnDownItems(states, view, attributeList) }
    }

    companion object {
        private const val ARG_SPACE_ID = "space_id"
        private const val ARG_STATE = "turn_down_state"
        private const val ARG_ATTRIBUTES = "attributes"

        fun generateArgs(space: Space) = Bundle().apply {
            putLong(ARG_SPACE_ID, space.id)
            // A space without a turn-down cleanup stores a null name.
            putString(ARG_STATE, State.of(space.getCleanup(SpacesType.TurnDown)?.getCleanupState())?.name)
            putStringArrayList(ARG_ATTRIBUTES, ArrayList(space.attributes))
        }
    }
}
