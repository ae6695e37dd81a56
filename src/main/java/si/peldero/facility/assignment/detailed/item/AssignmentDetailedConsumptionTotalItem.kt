/*
 * Holds the summary row of the consumption list, which newItem builds from the consumption model's
 * totals. The title is the translated total string, and the quantity text is the total quantity
 * followed by a multiplication sign, so 12 becomes "12×". The sum is the total sum formatted as
 * currency in the given locale, and the row offers no search values.
 */
package si.peldero.facility.assignment.detailed.item

import android.content.Context
import si.peldero.common.models.AssignmentConsumption
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.list.AbstractSortableItem
import si.peldero.facility.util.toCurrency
import java.util.Locale

data class AssignmentDetailedConsumptionTotalItem(
    val titleText: String,
    val quantityText: String,
    val sumText: String,
    override val viewType: Int,
    override val sortOrder: Int?
) : AbstractSortableItem<Int>() {

    override fun copyData() = copy()

    override fun getSearchValues() = emptyList<String>()

    companion object {

        fun newItem(
            context: Context,
            model: AssignmentConsumption.Model,
            locale: Locale,
            viewType: Int,
            sortOrder: Int?
        ) = AssignmentDetailedConsumptionTotalItem(
            titleText = TranslationUtil.getString(context, R.string.total),
            quantityText = "%s%s".format(model.totalQuantity, '×'),
            sumText = model.totalSum.toCurrency(locale),
            viewType = viewType,
            sortOrder = sortOrder
        )
    }
}
