/*
 * Binds a BaseDialogDataItem onto one row view. It sets the card colour, the title text and
 * colour, an optional icon, and the horizontal position of the content through the Flow helper's
 * bias. The views are found once at construction and reused for each bind. onDestroy clears the
 * colour, text, image and click listener.
 */
package si.peldero.facility.common.dialog.base

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.helper.widget.Flow
import androidx.core.content.ContextCompat
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.setImageAndTintRes
import si.peldero.facility.util.setTextColorRes
import si.peldero.facility.util.showIf

class BaseDialogViewHolder(
    view: View,
    private val onItemClickListener: (BaseDialogDataItem) -> Unit
) : FlexListAdapter.ViewHolder<BaseDialogDataItem>(view) {
    private val card: CardView = view.findViewById(R.id.base_dialog_item_card)
    private val flow: Flow = view.findViewById(R.id.base_dialog_item_flow)
    private val title: TextView = view.findViewById(R.id.base_dialog_item_title)
    private val image: ImageView = view.findViewById(R.id.base_dialog_item_icon)

    override fun onBind(position: Int, item: BaseDialogDataItem, payloads: List<Any>) {
        card.setCardBackgroundColor(
            ContextCompat.getColor(card.context, item.cardBgResId)
        )
        title.text = item.title
        title.setTextColorRes(item.titleColorResId)

        // The block returns false for a null or 0 icon id. Only otherwise does it set the
        // drawable, tint and background, and then return true.
        image.showIf {
            if (item.iconResId == null || item.iconResId == 0)
                false
            else {
                image.setImageAndTintRes(item.iconResId, item.iconTintResId)
                if (item.iconBgResId != null && item.iconBgResId != 0)
                    image.setBackgroundResource(item.iconBgResId)
                else
                    image.background = null
                true
            }
        }

        // The gravity becomes a bias: 0 places the content at the left, 0.5 centres it and 1
        // places it at the right. START and END map like LEFT and RIGHT, and any other value falls
        // back to 0.
        flow.setHorizontalBias(when (item.textGravity) {
            Gravity.CENTER_HORIZONTAL -> 0.5f
            Gravity.LEFT -> 0f
            Gravity.RIGHT -> 1f
            Gravity.CENTER -> 0.5f
            Gravity.START -> 0f
            Gravity.END -> 1f
            else -> 0f
        })

        // The listener is replaced on every bind, so a click reports the item bound most recently.
        itemView.setOnClickListener {
            onItemClickListener(item)
        }
    }

    override fun onDestroy() {
        card.setCardBackgroundColor(null)
        title.text = null
        image.setImageDrawable(null)
        itemView.setOnClickListener(null)
    }
}
