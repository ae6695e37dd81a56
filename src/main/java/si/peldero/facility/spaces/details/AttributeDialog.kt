/*
 * Shows the space attributes the current user may edit or see, with each one marked by whether the
 * space already has it. generateArgs puts the space's current attribute values into the arguments
 * under "attributes". onViewCreated reads them back, keeps only the SpaceAttribute entries that
 * UserSettings allows, and fills the adapter. Tapping an entry passes its tag to the parent
 * fragment's attributeChanged and closes the dialog.
 */
package si.peldero.facility.spaces.details

import android.os.Bundle
import android.view.View
import si.peldero.common.models.SpaceAttribute
import si.peldero.common.utils.UserSettings
import si.peldero.facility.R
import si.peldero.facility.common.dialog.FlexDialogNew
import si.peldero.facility.common.dialog.base.BaseDialogAdapter
import si.peldero.facility.common.dialog.base.BaseDialogDataItem

class AttributeDialog : FlexDialogNew() {

    override var titleResId = R.string.common_attributes

    private val attributeList: List<String>?
        get() = requireArguments().getStringArrayList("attributes")

    /**
     * The parent fragment only hears about the tap if it implements
     * SpaceDetailsItemsClickListener. Otherwise the tap only dismisses the dialog.
     */
    private val itemListener: (BaseDialogDataItem) -> Unit = { item ->
        (parentFragment as? SpaceDetailsItemsClickListener)?.attributeChanged(item.tag)
        onDismiss()
    }

    override val adapter = BaseDialogAdapter(itemListener)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // When the "attributes" argument is missing, no entry counts as already set.
        val selectedItems = attributeList ?: ArrayList()
        val allowedItems = arrayListOf<SpaceAttribute>()

        // Entries keep the enum order. Attributes that fall to the else branch are never offered.
        SpaceAttribute.values().forEach { attribute ->
            val isAllowedAccess = when (attribute) {
                SpaceAttribute.ABSENCE -> UserSettings.canEditSpaceAttributes()
                SpaceAttribute.WASH_NEEDED -> UserSettings.canEditSpaceAttributeWashNeeded()
                SpaceAttribute.ARRIVAL -> UserSettings.canEditSpaceAttributes()
                SpaceAttribute.ECO -> UserSettings.canSeeSpaceAttributeECO()
                else -> false
            }

            if (isAllowedAccess) allowedItems.add(attribute)
        }

        adapter.initDialogItems {
            allowedItems.map { attribute ->
                val secondaryText = if (selectedItems.contains(attribute.value)) attribute.secondaryTextResId else attribute.primaryTextResId
                BaseDialogDataItem.newItem(view.context, attribute.value, secondaryText, attribute.iconResId, attribute.iconTintResId)
            }
        }
    } 

    companion object {
        fun generateArgs(list: List<String>?): Bundle = Bundle().apply {
            // A null list leaves the key out, so attributeList reads back null.
            list?.let { putStringArrayList("attributes", ArrayList(it)) }
        }
    }
}
