/*
 * Builds the list row for one assignment comment. It shows the translation for the requested
 * language when there is one and keeps the original text as a secondary line. It labels the
 * comment with the author's name and a creation time whose detail depends on the comment's age.
 * newItem sets only the identity fields, then hands off to updateItem. updateItem fills every
 * display field in place and returns the same instance, so new and refreshed rows are built the
 * same way.
 */
package si.peldero.facility.assignment.detailed.item

import android.content.Context
import androidx.annotation.LayoutRes
import com.google.firebase.Timestamp
import java.util.Locale
import si.peldero.common.models.AssignmentComment
import si.peldero.common.models.FlexUser
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.list.AbstractSortableItem
import si.peldero.facility.util.formatDateTime
import si.peldero.facility.util.formatDateTimeShort
import si.peldero.facility.util.formatTime
import si.peldero.facility.util.getFullName
import si.peldero.facility.util.isThisYear
import si.peldero.facility.util.isToday

/**
 * fireId and viewType are fixed at construction; the text fields are vars because updateItem
 * rewrites them on an existing instance.
 */
data class AssignmentDetailedCommentItem(
    val fireId: String,

    var primaryCommentText: String? = null,
    var secondaryCommentText: String? = null,
    var createdByText: String? = null,
    var created: Timestamp? = null,
    val isSeen: Boolean = false,

    @param:LayoutRes override val viewType: Int,
    override var sortOrder: Int? = SORT_ORDER_DEFAULT,
) : AbstractSortableItem<Int>() {

    /**
     * Data class copy is shallow, so the copy shares the same Timestamp reference.
     */
    override fun copyData(): AssignmentDetailedCommentItem {
        return copy()
    }

    override fun getSearchValues(): List<String> {
        return emptyList()
    }

    fun updateItem(
        context: Context,
        assignmentComment: AssignmentComment,
        users: List<FlexUser>,
        languageId: String,
        locale: Locale,
        sortOrder: Int? = this.sortOrder,
    ): AssignmentDetailedCommentItem {
        // A null at any step of this chain falls back to the untranslated comment on the next
        // line.
        val translated = assignmentComment.additionalData?.translations?.get(languageId)?.translation
        primaryCommentText = translated ?: assignmentComment.comment
        // The secondary line appears only when a non-blank translation replaced a non-blank
        // original. For example, translation "Hello" of "Zdravo" gives the localized original
        // label, then ": Zdravo".
        secondaryCommentText = if (!translated.isNullOrBlank() && assignmentComment.comment.isNotBlank()) {
            String.format("%s: %s", TranslationUtil.getString(context, R.string.original), assignmentComment.comment)
        } else {
            null
        }
        val created = assignmentComment.created
        val userId = assignmentComment.userId
        // This is null when the author is missing from users, and getFullName is then called on
        // that nullable value.
        val user = users.firstOrNull { it.id == userId }
        val name = user.getFullName(context)
        // isToday must come first because a timestamp from today also counts as this year. Today
        // gets time only, earlier this year gets a short date-time, and older gets a full
        // date-time.
        val time = when {
            created.isToday() -> created.formatTime(locale)
            created.isThisYear() -> created.formatDateTimeShort(locale)
            else -> created.formatDateTime(locale)
        }
        createdByText = String.format("%s %s", name, time)
        // The parameter defaults to the current sortOrder, so callers that omit it keep the row's
        // position.
        this.sortOrder = sortOrder
        return this
    }

    companion object {

        fun newItem(
            context: Context,
            assignmentComment: AssignmentComment,
            users: List<FlexUser>,
            languageId: String,
            locale: Locale,
            viewType: Int,
            sortOrder: Int?,
        ): AssignmentDetailedCommentItem {
            return AssignmentDetailedCommentItem(
                fireId = assignmentComment.fireId,
                viewType = viewType,
            ).updateItem(context, assignmentComment, users, languageId, locale, sortOrder)
        }

    }

}
