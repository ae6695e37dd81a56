/*
 * Shows one legend row that pairs a status name with its drawable. The constructor packs the two
 * into a Pair with the name first. bindView puts the first value into the text and the second into
 * the image.
 */
package si.peldero.facility.spaces.details

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.ModelAbstractItem
import kotlin.Pair
import si.peldero.facility.R

/**
 * The parameters come in the order icon then name, but the model pair stores the name first.
 */
class StatusIconInfoItem constructor(icon: Drawable, name: String) : ModelAbstractItem<Pair<String, Drawable>, StatusIconInfoItem.ViewHolder>(name to icon) {
    override val type: Int
        get() = R.id.status_icon_info_item


    override val layoutRes: Int
        get() = R.layout.icon_info_item


    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    class ViewHolder(view: View) : FastAdapter.ViewHolder<StatusIconInfoItem>(view) {
        private val icon = view.findViewById<ImageView>(R.id.status_icon)
        private val statusName = view.findViewById<TextView>(R.id.status_name)
        override fun bindView(item: StatusIconInfoItem, payloads: List<Any>) {

            statusName.text = item.model.first
            icon.setImageDrawable(item.model.second)


        }

        /**
         * Nothing is released here, because the next bindView overwrites both views.
         */
        override fun unbindView(item: StatusIconInfoItem) {
        }
    }
}
