/*
 * Renders one Notification as a FastAdapter row and uses the event id as the identifier, so
 * diffing matches rows by event. On each bind, the ViewHolder fills the icon, group title, time,
 * facility and message, reading the localized message through the item's languageId. A click
 * listener is attached only when onItemClicked was supplied.
 */
package si.peldero.facility.notification.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.ModelAbstractItem
import si.peldero.common.utils.toHTMLSpan
import si.peldero.facility.R
import si.peldero.facility.notification.NotificationUtil
import si.peldero.facility.util.formatDateTime
import si.peldero.facility.util.formatDateTimeShort
import si.peldero.facility.util.formatTime
import si.peldero.facility.util.isThisYear
import si.peldero.facility.util.isToday
import java.util.Locale

open class NotificationItem(
    notification: Notification,
    private val languageId: String,
    internal val userId: Long,
    private val locale: Locale,
    private val onItemClicked: ((Notification) -> Unit)? = null
) :
    ModelAbstractItem<Notification, NotificationItem.ViewHolder>(notification) {

    override var identifier: Long = notification.event.id

    override fun getViewHolder(v: View): ViewHolder = ViewHolder(v)

    override val layoutRes: Int
        get() = R.layout.item_notification

    override val type: Int
        get() = R.id.notification_item


    class ViewHolder(view: View) : FastAdapter.ViewHolder<NotificationItem>(view) {

        private val typeIcon: ImageView = view.findViewById(R.id.icon_notification_type)

        private val facility: TextView =
            view.findViewById(R.id.text_notification_facility)
        private val created: TextView =
            view.findViewById(R.id.text_notification_created)

        private val type: TextView =
            view.findViewById(R.id.text_notification_type)
        private val message: TextView =
            view.findViewById(R.id.text_notification_message)

        override fun bindView(item: NotificationItem, payloads: List<Any>) {

            // The space title is extracted from the localized message and is used only as input to
            // the group title below.
            val spaceTitle =
                NotificationUtil.getNotificationSpaceTitle(item.model.event.getMessage(item.languageId))


            // The handler receives the whole Notification model rather than this item.
            item.onItemClicked?.let { onItemClicked ->
                itemView.setOnClickListener {
                    onItemClicked.invoke(item.model)
                }
            }

            val assignment = item.model.assignment
            val consumption = item.model.consumption


            typeIcon.setImageResource(
                NotificationUtil.getNotificationIcon(
                    item.model.event.type,
                    assignment?.type,
                    consumption?.addonId
                )
            )

            val c = type.context
            type.text = NotificationUtil.getNotificationGroupTitle(
                c,
                item.model.event.type,
                item.model.assignment?.type,
                spaceTitle
            )

            val now = item.model.event.created

            // Picks the timestamp detail by age, always in the item's locale. Today shows only the
            // time, earlier this year shows the short date-time, and older events show the full
            // date-time.
            created.text = when {
                now.isToday() -> now.formatTime(item.locale)
                now.isThisYear() -> now.formatDateTimeShort(item.locale)
                else -> now.formatDateTime(item.locale)
            }

            facility.text = item.model.facility?.title
            // The facility row is set to GONE when there is no facility or no title, so it leaves
            // no empty gap.
            facility.visibility = if (item.model.facility?.title != null) View.VISIBLE else View.GONE

            // Falls back to the assignment's message when the event has no message in this
            // language. The result is rendered as HTML, and the text becomes null if both messages
            // are missing.
            message.text = (item.model.event.getMessage(item.languageId) ?: item.model.assignment?.message)?.toHTMLSpan()
        }

        override fun unbindView(item: NotificationItem) {
            // do nothing
        }
    }
}
