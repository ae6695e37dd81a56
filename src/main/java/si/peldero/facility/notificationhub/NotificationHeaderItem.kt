/*
 * Builds the header row of the notification hub list as a FastAdapter item whose model is one of
 * two section types, UNSEEN or SEEN. The view holder reads that model to pick a localized title
 * and a background for the count badge. It shows the read button only for UNSEEN, where a tap
 * invokes the item's onReadClicked callback if one was passed.
 */
package si.peldero.facility.notificationhub

import android.view.View
import android.widget.TextView

import androidx.annotation.DrawableRes

import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.ModelAbstractItem

import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R

class NotificationHeaderItem(
    override var identifier: Long,
    type: NotificationHeaderItem.Type,
    private val count: Int,
    val onReadClicked: (() -> Unit)? = null
) : ModelAbstractItem<NotificationHeaderItem.Type, NotificationHeaderItem.ViewHolder>(type) {

    enum class Type {
        UNSEEN,
        SEEN
    }

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    override val layoutRes: Int
        get() = R.layout.item_notification_hub_header
    /**
     * Every header returns the same view type whatever its model, so UNSEEN and SEEN rows share
     * one layout and can recycle each other's holders.
     */
    override val type: Int
        get() = R.id.label_item_id

    class ViewHolder(v: View) : FastAdapter.ViewHolder<NotificationHeaderItem>(v) {

        private val titleText: TextView = v.findViewById(R.id.text_title)
        private val countText: TextView = v.findViewById(R.id.text_count)
        private val readButton: View = v.findViewById(R.id.btn_read)

        override fun bindView(item: NotificationHeaderItem, payloads: List<Any>) {

            val title: String
            var shouldShowButton = true
            @DrawableRes val bgResId: Int
            when (item.model) {
                Type.UNSEEN -> {
                    title = TranslationUtil.getString(itemView.context, R.string.New_notifications)
                    bgResId = R.drawable.bg_notif_new
                    // The listener is replaced on every UNSEEN bind, so a recycled holder always
                    // calls the current item's callback; the SEEN branch leaves any old listener
                    // in place but hides the button.
                    readButton.setOnClickListener {
                        item.onReadClicked?.invoke()
                    }
                }
                Type.SEEN -> {
                    title = TranslationUtil.getString(itemView.context, R.string.read_notifications)
                    bgResId = R.drawable.bg_notif_read
                    shouldShowButton = false
                }
            }

            // The count is shown as a plain decimal string, for example 5 becomes "5" and zero
            // shows "0".
            countText.text = "${item.count}"
            titleText.text = title
            countText.setBackgroundResource(bgResId)
            readButton.visibility = if (shouldShowButton) View.VISIBLE else View.GONE
        }

        override fun unbindView(item: NotificationHeaderItem) {
        }
    }
}
