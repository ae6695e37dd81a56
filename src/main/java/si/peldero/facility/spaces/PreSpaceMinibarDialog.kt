/*
 * Shows four fixed minibar options for one space and sends the tapped one, with the space id, to
 * the parent fragment before dismissing. The space id and attributes are read back from the
 * arguments on every access.
 */
package si.peldero.facility.spaces

import android.os.Bundle
import android.view.View

import si.peldero.common.models.Space
import si.peldero.facility.R
import si.peldero.facility.common.dialog.FlexDialogNew
import si.peldero.facility.common.dialog.base.BaseDialogDataItem

/**
 * Minibar action dialog for one space: consumption entry, no consumption, guest declined refill
 * and the room view. Its arguments must be built with generateArgs.
 */
class PreSpaceMinibarDialog : FlexDialogNew() {

    override val titleResId: Int = R.string.minibar

    /**
     * getLong gives 0 when the key is absent.
     */
    private val spaceId: Long
        get() = requireArguments().getLong(ARG_SPACE_ID)

    private val attributeList: List<String>
        get() = requireArguments().getStringArrayList(ARG_ATTRIBUTES) ?: emptyList()

    /**
     * Like PreSpaceDialog, the tag is the enum name and the choice goes to the parent's
     * CommonDialogListener.
     */
    override val adapter = PreSpaceAdapter { dataItem ->
        (parentFragment as? CommonDialogListener)
            ?.selectedAction(CommonItem.valueOf(dataItem.tag), spaceId)
        // Dismisses whether or not the parent implements CommonDialogListener.
        onDismiss()
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        val attributes = attributeList
        val options = listOf(
            CommonItem.CONSUMPTION_ENTRY,
            CommonItem.NO_CONSUMPTION_ENTRY,
            CommonItem.GUEST_DECLINED_REFILL,
            CommonItem.ROOM_VIEW
        )
        // Only GUEST_DECLINED_REFILL of these options has an attribute, so it alone can switch to
        // removeTextResId when the space already has that attribute; the other three always use
        // textResId.
        adapter.initDialogItems {
            options.map { commonItem ->
                BaseDialogDataItem.newItem(
                    context = view.context,
                    tag = commonItem.name,
                    titleResId = if (commonItem.attribute.isNotEmpty() && attributes.contains(commonItem.attribute))
                        commonItem.removeTextResId else commonItem.textResId,
                    iconResId = commonItem.iconResId,
                    iconTintResId = commonItem.iconTintResId
                )
            }
        }
    }

    companion object {
        private const val ARG_SPACE_ID = "space_id"
        private const val ARG_ATTRIBUTES = "attributes"

        fun generateArgs(space: Space) =
            Bundle().apply {
                putLong(ARG_SPACE_ID, space.id)
                // Copied into an ArrayList because putStringArrayList takes only that type.
                putStringArrayList(ARG_ATTRIBUTES, ArrayList(space.attributes))
            }
    }
}
