/*
 * Renders one comment row inside the comments card: the comment text, a fixed "translation
 * missing" line, and the author's full name followed by the creation time. The time is formatted
 * more briefly the more recent it is. The parent list supplies the author, the date locale and
 * whether this row is last. The last-row flag hides the divider under the final comment, and a
 * custom outline provider shapes the row's shadow.
 */
package si.peldero.facility.lofo.details.items

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.LinearLayout
import android.widget.TextView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.ModelAbstractItem
import java.util.Locale
import si.peldero.common.models.FlexUser
import si.peldero.common.models.LofoComment
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.util.dimenPixelSize
import si.peldero.facility.util.formatDateTime
import si.peldero.facility.util.formatDateTimeShort
import si.peldero.facility.util.formatTime
import si.peldero.facility.util.getFullName
import si.peldero.facility.util.isThisYear
import si.peldero.facility.util.isToday

/**
 * The item takes the comment as its model plus its author, the locale used for date formatting and
 * whether it is the final row in the list.
 */
class LofoCommentItem(comment: LofoComment, private val user: FlexUser, private val locale: Locale, private val isLast: Boolean) :
    ModelAbstractItem<LofoComment, LofoCommentItem.ViewHolder>(comment) {

    override val layoutRes: Int
        get() = R.layout.item_lofo_comment

    override val type: Int
        get() = R.id.item_lofo_comment

    override fun getViewHolder(v: View): LofoCommentItem.ViewHolder {
        return ViewHolder(v)
    }

    class ViewHolder(view: View) : FastAdapter.ViewHolder<LofoCommentItem>(view) {
        private val contentHolder: LinearLayout = view.findViewById(R.id.item_lofo_comment)
        private val contentText: TextView = view.findViewById(R.id.text_comment_content)
        private val translationText: TextView = view.findViewById(R.id.text_comment_content_translation)
        private val authorText: TextView = view.findViewById(R.id.text_comment_author)
        private val contentDivider: View = view.findViewById(R.id.text_comment_divider)
        private val seenIndicator: View = view.findViewById(R.id.text_comment_seen_indicator)

        override fun bindView(item: LofoCommentItem, payloads: List<Any>) {
            contentText.text = item.model.comment
            // The translation line is always set to the "translation missing" string, whatever the
            // comment says.
            translationText.text = TranslationUtil.getString(
                itemView.context,
                R.string.translation_missing
            )
            val context = authorText.context
            val date = item.model.created
            val dateStr: String
            // The isToday branch must come before isThisYear, because a date from today also
            // passes the this-year check. A comment from today shows only its time, one from
            // earlier this year shows the short date-time, and older ones show the full date-time.
            when {
                date.isToday() -> dateStr = date.formatTime(item.locale)
                date.isThisYear() -> dateStr = date.formatDateTimeShort(item.locale)
                else -> dateStr = date.formatDateTime(item.locale)
            }
            // Author name and date are joined by one space, for example the full name, a space,
            // then just the time for a comment posted today.
            authorText.text = String.format("%s %s", item.user.getFullName(context), dateStr)
            // A fresh provider is set on every bind, so the outline always uses the current view
            // size and the current elevation dimension.
            contentHolder.outlineProvider = OutlineProvider()
            // The seen indicator is hidden on every bind, whatever the comment's state.
            seenIndicator.visibility = View.GONE
            // Hiding the divider on the last row leaves no separator under the final comment.
            contentDivider.visibility = if (item.isLast) View.GONE else View.VISIBLE

        }

        override fun unbindView(item: LofoCommentItem) {

        }

        inner class OutlineProvider : ViewOutlineProvider() {
            /**
             * The outline is only set when both the view and the outline are non-null. Otherwise
             * the outline is left as the framework passed it.
             */
            override fun getOutline(view: View?, outline: Outline?) {
                if (view != null && outline != null) {
                    // Outline top is offset by the card elevation
                    outline.setRect(
                        0,
                        view.context.dimenPixelSize(R.dimen.card_elevation),
                        view.width,
                        view.height
                    )
                }
            }
        }

    }


}
