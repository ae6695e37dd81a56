/*
 * Builds the display text for an assignment's message row. A translation for the given language is
 * preferred over the original message. When both exist, the original is added as a labelled
 * secondary line, and a code text is resolved as well. newItem creates an instance with only the
 * view type set and fills it through updateItem. updateItem changes the same instance and returns
 * it, so it can also refresh an existing item in place. Blank values are stored as null, which is
 * what the view holder checks before showing a row.
 */
package si.peldero.facility.assignment.detailed.item

import android.content.Context
import si.peldero.common.models.AssignmentCodes
import si.peldero.common.models.Assignment
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.list.AbstractSortableItem

data class AssignmentDetailedMessageItem(
    var primaryMessageText: String? = null,
    var secondaryMessageText: String? = null,
    var codeText: String? = null,
    override val viewType: Int,
    override var sortOrder: Int? = SORT_ORDER_DEFAULT
) : AbstractSortableItem<Int>() {

    companion object {
        fun newItem(
            context: Context,
            assignment: Assignment,
            assignmentCodes: List<AssignmentCodes>,
            languageId: String,
            unknownText:String,
            viewType: Int,
            sortOrder: Int?
        ) = AssignmentDetailedMessageItem(
            viewType = viewType
        ).updateItem(context, assignment, assignmentCodes, languageId, unknownText, sortOrder)
    }

    /**
     * Returns a new instance with the same field values, so later updateItem calls on this item do
     * not change the copy.
     */
    override fun copyData() = copy()

    /**
     * This row adds nothing to list searches.
     */
    override fun getSearchValues(): List<String> = emptyList()

    /**
     * Omitting sortOrder keeps the current value, so a refresh only replaces the texts.
     */
    fun updateItem(
        context: Context,
        assignment: Assignment,
        assignmentCodes: List<AssignmentCodes>,
        languageId: String,
        unknownText: String,
        sortOrder: Int? = this.sortOrder
    ): AssignmentDetailedMessageItem {
        // Each link in the chain may be null, so a missing translation map or language entry
        // yields null instead of failing.
        val translatedMessage = assignment.additionalData?.translations?.get(languageId)?.translation
        val message = assignment.message

        // Prefer the translation, fall back to the original message
        val primaryMessageText = when {
            !translatedMessage.isNullOrBlank() -> translatedMessage
            !message.isNullOrBlank() -> message
            else -> null
        }

        // The original message is shown separately only when a translation is displayed
        val secondaryMessageText = if (!translatedMessage.isNullOrBlank() && !message.isNullOrBlank()) {
            // The label comes from a string resource and is joined as "label: message", so the
            // user can compare the original with the translation shown above it.
            String.format("%s: %s", TranslationUtil.getString(context, R.string.original), message)
        } else null

        val assignmentCode = assignment.getAssignmentCode(languageId, assignmentCodes, unknownText)

        return apply {
            this.primaryMessageText = primaryMessageText
            this.secondaryMessageText = secondaryMessageText
            // A blank code is stored as null, the same as a missing one, so its row is treated
            // alike.
            this.codeText = if (assignmentCode.isNotBlank()) assignmentCode else null
            this.sortOrder = sortOrder
        }
    }


}
