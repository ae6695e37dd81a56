/*
 * Binds one reservation dialog item to a list row: title and details text, an optional tinted
 * icon, and a click callback that passes the bound item back to the caller. onBind fills the views
 * each time a row is shown. onDestroy clears the text, image and listener, so a reused row keeps
 * nothing from its last item.
 */
package si.peldero.facility.consumption.addedit.reservation

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.setImageAndTintRes
import si.peldero.facility.util.showIf

class ConsumptionReservationDialogViewHolder(
        view: View,
        private val onItemClickListener: (item: ConsumptionReservationDialogDataItem) -> Unit
) : FlexListAdapter.ViewHolder<ConsumptionReservationDialogDataItem>(view) {

    private val title: TextView = view.findViewById(R.id.title)
    private val details: TextView = view.findViewById(R.id.details)
    private val image: ImageView = view.findViewById(R.id.image)

    override fun onBind(
            position: Int,
            item: ConsumptionReservationDialogDataItem,
            payloads: List<Any>
    ) {
        title.text = item.title
        details.text = item.details

        // The icon is shown only when a non-zero resource is set
        image.showIf {
            if (item.iconResId != null && item.iconResId != 0) {
                image.setImageAndTintRes(item.iconResId, item.iconTintResId)
                true
            } else {
                false
            }
        }

        // A new listener is set on every bind, so a click reports the item bound last rather than
        // one captured for an earlier position.
        itemView.setOnClickListener { onItemClickListener.invoke(item) }
    }

    override fun onDestroy() {
        title.text = null
        details.text = null
        image.setImageDrawable(null)
        itemView.setOnClickListener(null)
    }
}
