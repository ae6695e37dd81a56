/*
 * A FastAdapter list row with a fixed layout and its own view type that binds no data. The
 * identifier is set by the caller, which keeps the row distinct from other items in the adapter.
 */
package si.peldero.facility.notificationhub

import android.view.View
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.ModelAbstractItem
import si.peldero.facility.R

class NotificationLoadingItem(override var identifier: Long) : ModelAbstractItem<Long, NotificationLoadingItem.ViewHolder>(identifier) {

    override val type get() = R.id.item_notification_loading

    override fun getViewHolder(v: View) = ViewHolder(v)

    override val layoutRes get() = R.layout.item_notification_loading

    class ViewHolder(view: View) : FastAdapter.ViewHolder<NotificationLoadingItem>(view) {
        /**
         * The layout is static, so there is nothing to bind or clear.
         */
        override fun bindView(item: NotificationLoadingItem, payloads: List<Any>) {
        }

        override fun unbindView(item: NotificationLoadingItem) {
        }
    }

}
