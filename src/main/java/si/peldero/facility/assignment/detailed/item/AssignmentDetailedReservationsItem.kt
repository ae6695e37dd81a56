/*
 * Builds the list row that shows a translated "guests" title and the full names of every guest
 * across the given reservations. newItem creates the row with only its view type and then lets
 * updateItem fill every field. updateItem rewrites this same object and returns it, so the same
 * call both fills a new row and refreshes an existing one. copyData returns a data-class copy, and
 * the row adds no search terms.
 */
package si.peldero.facility.assignment.detailed.item

import android.content.Context
import si.peldero.common.models.Reservation
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.list.AbstractSortableItem
import si.peldero.facility.util.getFullName

/**
 * The text fields are var because updateItem overwrites them in place instead of building a new
 * item.
 */
data class AssignmentDetailedReservationsItem(
    var titleText: String? = null,
    var guestText: String? = null,
    override val viewType: Int,
    override var sortOrder: Int? = SORT_ORDER_DEFAULT
) : AbstractSortableItem<Int>() {
    companion object {
        fun newItem(
            context: Context,
            reservations: List<Reservation>,
            unknownGuestName: String,
            viewType: Int,
            sortOrder: Int?
        ): AssignmentDetailedReservationsItem {
            // The view type is fixed here, and everything else comes from updateItem.
            return AssignmentDetailedReservationsItem(viewType = viewType)
                .updateItem(context, reservations, unknownGuestName, sortOrder)
        }
    }

    /**
     * sortOrder defaults to the current value, so a call such as updateItem(ctx, list, name) on an
     * item with order 3 keeps 3.
     */
    fun updateItem(
        context: Context,
        reservations: List<Reservation>,
        unknownGuestName: String,
        sortOrder: Int? = this.sortOrder
    ): AssignmentDetailedReservationsItem {
        // Names are flattened in reservation order, then guest order, so reservations [A, B] and
        // [C] give "A, B, C".
        titleText = TranslationUtil.getString(context, R.string.guests)

        // null when there are no guests at all
        guestText = reservations
            .map { it.guests.map { it.getFullName(unknownGuestName) } }
            .toList().flatten()
            .takeIf { it.isNotEmpty() }
            ?.joinToString(", ")

        // Any sortOrder passed in, including null, replaces the stored one.
        this.sortOrder = sortOrder
        return this
    }

    override fun copyData(): AssignmentDetailedReservationsItem = copy()
    public override fun getSearchValues(): List<String> = emptyList()
}
