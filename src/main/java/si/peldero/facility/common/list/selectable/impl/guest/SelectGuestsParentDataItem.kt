/*
 * Models a collapsible group header in the guest selection list. A header is either one
 * reservation, titled by its stay duration, or a custom entry, titled by a translated string. Both
 * factories fill the constructor with sortOrder 0. copyData returns a copy that carries the child
 * items over in a fresh list.
 */
package si.peldero.facility.common.list.selectable.impl.guest

import android.content.Context
import androidx.annotation.StringRes
import java.util.Locale

import si.peldero.common.models.Reservation
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.common.list.AbstractParentDataItem
import si.peldero.facility.util.getStayDurationText

data class SelectGuestsParentDataItem(
    val id: Long,
    val title: String,
    val documentReferenceId: String = id.toString(),
    override var isSelected: Boolean = false,
    override var isExpanded: Boolean = false,
    var isAutoExpandable: Boolean = true,
    override var isChecked: Boolean? = false,
    override val sortOrder: Int = 0,
    override val viewType: Int = 1
) : AbstractParentDataItem() {

    /**
     * copy() duplicates the field values, including the mutable selection and expansion flags; the
     * children are not a constructor field, so they are carried over here.
     */
    override fun copyData(): SelectGuestsParentDataItem {
        // toMutableList makes a new list, so adding or removing children on the copy leaves the
        // original's list unchanged. The child items themselves are shared.
        return copy().also { it.childList = childList.toMutableList() }
    }

    override fun getSearchValues(): List<String> {
        // title is non-null, so search always matches against exactly one value, the header text.
        return listOfNotNull(title)
    }

    companion object {

        fun new(
            reservation: Reservation,
            locale: Locale,
            isSelected: Boolean = false,
            isExpanded: Boolean = false,
            isAutoExpandable: Boolean = true,
            isChecked: Boolean? = false,
            viewType: Int = 1
        ): SelectGuestsParentDataItem {
            // sortOrder is fixed at 0 here and in newCustom, so every header built by these
            // factories has the same sort key.
            return SelectGuestsParentDataItem(
                id = reservation.id,
                title = reservation.getStayDurationText(locale),
                documentReferenceId = reservation.documentReferenceId,
                isSelected = isSelected,
                isExpanded = isExpanded,
                isAutoExpandable = isAutoExpandable,
                isChecked = isChecked,
                sortOrder = 0,
                viewType = viewType
            )
        }

        fun newCustom(
            context: Context,
            @StringRes resId: Int,
            isSelected: Boolean = false,
            isExpanded: Boolean = false,
            isAutoExpandable: Boolean = true,
            isChecked: Boolean? = false,
            viewType: Int = 1
        ): SelectGuestsParentDataItem {
            // No documentReferenceId is passed, so it defaults to the id as text. Every custom
            // item shares the id Long.MIN_VALUE and therefore the same reference string.
            return SelectGuestsParentDataItem(
                id = Long.MIN_VALUE,
                title = TranslationUtil.getString(context, resId),
                isSelected = isSelected,
                isExpanded = isExpanded,
                isAutoExpandable = isAutoExpandable,
                isChecked = isChecked,
                sortOrder = 0,
                viewType = viewType
            )
        }

    }

}
