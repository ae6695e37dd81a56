/*
 * Maps each turn-down dialog state, in order, to a dialog item that has the state's title and
 * icon.
 */
package si.peldero.facility.spaces

import android.view.View
import si.peldero.common.models.Attributes
import si.peldero.facility.common.dialog.base.BaseDialogDataItem

suspend fun turnDownItems(
    stateList: List<TurnDownDialog.State>, view: View,
    attributeList: List<String?>
) = stateList.map {
    BaseDialogDataItem.newItem(
        view.context, it.name, when (it) {
            // The DND entry switches to its second title whenever the attribute list already holds
            // do-not-disturb.
            TurnDownDialog.State.TURN_DOWN_DND ->
                if (attributeList.contains(Attributes.TURN_DOWN_DO_NOT_DISTURB))
                    it.secondTitleResId else it.titleResId
            else -> it.titleResId
        },
        it.iconDrawable
    )
}
