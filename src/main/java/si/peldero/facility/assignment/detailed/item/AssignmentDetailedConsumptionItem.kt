/*
 * Models consumption rows for the detailed assignment list as one sealed base whose rows carry
 * ready-made display strings. The companion factories turn consumption models into CustomAddon
 * rows. They replace blank titles with a translated fallback, show quantity as a count followed by
 * a multiplication sign, and format money in the given locale.
 */
package si.peldero.facility.assignment.detailed.item

import android.content.Context
import si.peldero.common.models.AssignmentConsumption
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.list.AbstractSortableItem
import si.peldero.facility.util.toCurrency
import java.util.Locale

sealed class AssignmentDetailedConsumptionItem : AbstractSortableItem<Int>() {

    /**
     * Each row keeps quantity both as a number and as text ready to show.
     */
    abstract val titleText: String
    abstract val quantity: Int
    abstract val quantityText: String
    abstract val priceText: String
    abstract val sumText: String
    abstract val commentText: String?

    abstract val sortOrderTitle: String

    override fun getSearchValues() = emptyList<String>()

    /**
     * The sort title defaults to the lowercased title text, so title sorting ignores case.
     */
    data class CustomAddon(
        override val titleText: String,
        override val quantity: Int,
        override val quantityText: String,
        override val priceText: String,
        override val sumText: String,
        override val commentText: String?,
        override val viewType: Int,
        override val sortOrder: Int? = AbstractSortableItem.SORT_ORDER_DEFAULT,
        override val sortOrderTitle: String = titleText.lowercase(),
    ) : AssignmentDetailedConsumptionItem() {

        override fun copyData() = copy()

        companion object {

            // Builds a row from a custom addon. A blank title becomes the translated unknown
            // string, a quantity of 3 gives the text "3×", price and sum are both formatted from
            // zero, and a blank comment becomes null.
            fun new(
                context: Context,
                customAddon: AssignmentConsumption.CustomAddonItem,
                locale: Locale,
                viewType: Int,
                sortOrder: Int?
            ) = CustomAddon(
                titleText = customAddon.title.takeUnless(String::isBlank)
                    ?: TranslationUtil.getString(context, R.string.unknown),
                quantity = customAddon.quantity,
                quantityText = "%s%s".format(customAddon.quantity, '×'),
                priceText = 0.toCurrency(locale),
                sumText = 0.toCurrency(locale),
                commentText = customAddon.comment.takeUnless(String::isBlank),
                viewType = viewType,
                sortOrder = sortOrder,
            )
        }
    }

    sealed class Addon : AssignmentDetailedConsumptionItem() {

        companion object {

            /**
             * Builds the same CustomAddon row type from an addon model, but takes price and sum
             * from the model and treats a null title or comment the same as a blank one.
             */
            fun new(
                context: Context,
                addon: AssignmentConsumption.AddonItem.Model,
                locale: Locale,
                viewType: Int,
                sortOrder: Int?
            ) = CustomAddon(
                titleText = addon.title?.takeUnless(String::isBlank)
                    ?: TranslationUtil.getString(context, R.string.unknown),
                quantity = addon.quantity,
                quantityText = "%s%s".format(addon.quantity, '×'),
                priceText = addon.price.toCurrency(locale),
                sumText = addon.sum.toCurrency(locale),
                commentText = addon.comment?.takeUnless(String::isBlank),
                viewType = viewType,
                sortOrder = sortOrder,
            )
        }
    }
}
