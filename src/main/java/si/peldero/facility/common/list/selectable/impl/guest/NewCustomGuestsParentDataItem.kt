/*
 * Holds a guest-list parent row that has a translated title and the selection, expansion, ordering
 * and view-type values required by the base parent item.
 */
package si.peldero.facility.common.list.selectable.impl.guest

import android.content.Context

import androidx.annotation.StringRes

import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.common.list.AbstractParentDataItem

data class NewCustomGuestsParentDataItem(
    val title: String,
    override var isSelected: Boolean,
    override var isExpanded: Boolean,
    val isAutoExpandable: Boolean,
    override val sortOrder: Int,
    override val viewType: Int
) : AbstractParentDataItem() {

    /**
     * The data-class copy is a new instance, so changing isSelected or isExpanded on the copy
     * leaves this item unchanged.
     */
    internal override fun copyData(): NewCustomGuestsParentDataItem = copy()

    /**
     * The list is always empty, so this row offers no values to search.
     */
    override fun getSearchValues() : List<String> = listOf()

    companion object {

        // The title is resolved from the string resource only once, when the item is created.
        fun new(
                context: Context,
                @StringRes titleRes: Int,
                isSelected: Boolean = false,
                isExpanded: Boolean = false,
                isAutoExpandable: Boolean = false,
                sortOrder: Int = 0,
                viewType: Int
        ) = NewCustomGuestsParentDataItem(
            title = TranslationUtil.getString(context, titleRes),
            isExpanded = isExpanded,
            isSelected = isSelected,
            isAutoExpandable = isAutoExpandable,
            sortOrder = sortOrder,
            viewType = viewType
        )
    }
}
