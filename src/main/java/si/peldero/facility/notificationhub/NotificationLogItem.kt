/*
 * Shows one notification log entry as a FastAdapter list row, using a NotificationLog as the
 * model. The ViewHolder fills the row from the model's event: the message is rendered as
 * HTML-styled text, the creation time is formatted according to how recent it is, and a tinted
 * divider separates this row from the next one.
 */
package si.peldero.facility.notificationhub

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.ModelAbstractItem
import si.peldero.common.utils.toHTMLSpan
import si.peldero.facility.R
import si.peldero.facility.util.formatDateTime
import si.peldero.facility.util.formatDateTimeShort
import si.peldero.facility.util.formatTime
import si.peldero.facility.util.isThisYear
import si.peldero.facility.util.isToday
import si.peldero.facility.util.mutateAndTint
import java.util.Locale

class NotificationLogItem(log: NotificationLog, private val locale: Locale, private val isLast: Boolean) : ModelAbstractItem<NotificationLog, NotificationLogItem.ViewHolder>(log) {
    override val type: Int
        get() = R.id.item_notification_log_adapter_id

    override fun getViewHolder(v: View): NotificationLogItem.ViewHolder {
        return ViewHolder(v);
    }

    override val layoutRes: Int
        get() = R.layout.item_notification_log

    /**
     * The adapter's identifier is the event id, so two logs with the same event id count as the
     * same item.
     */
    override var identifier: Long = log.event.id

    class ViewHolder(view: View) : FastAdapter.ViewHolder<NotificationLogItem>(view) {
        private val content: TextView = view.findViewById(R.id.text_log_content)
        private val date: TextView = view.findViewById(R.id.text_log_date)
        private val divider: View = view.findViewById(R.id.view_log_divider)

        override fun bindView(item: NotificationLogItem, payloads: List<Any>) {
            val dividerColor = ContextCompat.getColor(itemView.context, R.color.gray_bright)

            // getMessage can return null for the model's language, which leaves the text view
            // empty.
            content.text = item.model.event.getMessage(item.model.languageId)?.toHTMLSpan()
            // Recent events show less detail. An event from today shows only the time, an earlier
            // event from this year shows the short date and time, and anything older shows the
            // full date and time, all in the item's locale.
            date.text = when {
                item.model.event.created.isToday() -> item.model.event.created.formatTime(item.locale)
                item.model.event.created.isThisYear() -> item.model.event.created.formatDateTimeShort(item.locale)
                else -> item.model.event.created.formatDateTime(item.locale)
            }

            // The row built with isLast set to true hides its divider, so nothing is drawn below
            // the final entry.
            divider.isVisible = !item.isLast

            // The tinted drawable passed to the callback becomes the divider's new background.
            divider.background.mutateAndTint(dividerColor) {
                divider.background = it
            }
        }

        /**
         * Nothing is released here, and the next bindView overwrites all three views.
         */
        override fun unbindView(item: NotificationLogItem) {
        }
    }
}
