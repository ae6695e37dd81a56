/*
 * Shows the cleanness choices computed for a space and sends the one picked to the parent
 * fragment's statusSelected. generateArgs stores the space's attributes and the list from
 * getCleannessUIData in the arguments. onViewCreated reads both back, closes at once if there are
 * no choices, and builds one adapter item per choice in list order.
 */
package si.peldero.facility.spaces.details

import android.os.Bundle
import android.view.View
import si.peldero.common.models.Attributes
import si.peldero.common.models.Space
import si.peldero.facility.R
import si.peldero.facility.common.dialog.FlexDialogNew
import si.peldero.facility.common.dialog.base.BaseDialogAdapter
import si.peldero.facility.common.dialog.base.BaseDialogDataItem
import si.peldero.facility.util.getCleannessUIData

class CleannessDialog : FlexDialogNew() {

    override val titleResId = R.string.cleaning

    private val attributeList: List<String>?
        get() = requireArguments().getStringArrayList("attributes")

    /**
     * as? yields null when the stored value is not a List, and onViewCreated then dismisses. The
     * element type is not checked.
     */
    private val cleannessList: List<CleannessDialogUI.DataItem>?
        get() = requireArguments().getSerializable("cleanness_list") as? List<CleannessDialogUI.DataItem>

    private val itemListener: (BaseDialogDataItem) -> Unit = { item ->
        (parentFragment as? SpaceDetailsItemsClickListener)?.statusSelected(item.tag)
        onDismiss()
    }

    override val adapter = BaseDialogAdapter(itemListener)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val list = cleannessList
        // A null or empty option list closes the dialog before the adapter is filled.
        if (list.isNullOrEmpty()) {
            onDismiss()
            return
        }

        val selectedItems = attributeList ?: ArrayList()

        adapter.initDialogItems {
            list.map { item ->

                val secondTitle = when {
                    // No second title;
                    // shown also for cases when attribute is not added
                    item != CleannessDialogUI.DataItem.GUEST_DECLINED_CLEANING
                            && item != CleannessDialogUI.DataItem.DND -> item.title

                    // DND and guest declined cleaning show secondTitle only when the space already
                    // has that attribute. For example, DND with DO_NOT_DISTURB present shows
                    // secondTitle, and without it shows title.
                    item == CleannessDialogUI.DataItem.GUEST_DECLINED_CLEANING
                            && selectedItems.contains(Attributes.GUEST_DECLINED_CLEANING) -> item.secondTitle

                    item == CleannessDialogUI.DataItem.DND
                            && selectedItems.contains(Attributes.DO_NOT_DISTURB) -> item.secondTitle

                    else -> item.title
                }

                // Only guest declined cleaning gets a tint. Null leaves the item's default color.
                val color = when (item) {
                    CleannessDialogUI.DataItem.GUEST_DECLINED_CLEANING -> R.color.primary_dark
                    else -> null
                }

                // item.type becomes the tag passed to statusSelected. DIRTY and CHECKED_DENIED
                // therefore report the same value.
                BaseDialogDataItem.newItem(view.context, item.type, secondTitle, item.iconDrawable, color)
            }
        }
    } 

    companion object {
        fun generateArgs(space: Space): Bundle = Bundle().apply {
            // putStringArrayList takes an ArrayList, hence the copy.
            putStringArrayList("attributes", ArrayList(space.attributes))
            putSerializable("cleanness_list", ArrayList(space.getCleannessUIData()))
        }
    }
}
