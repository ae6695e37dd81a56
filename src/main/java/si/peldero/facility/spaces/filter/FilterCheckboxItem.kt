/*
 * Renders one selectable filter option in a FastAdapter list. The item holds a facility id, a
 * Filter.Item model and resource ids, and its ViewHolder binds the icon, translated title and
 * check state on each bind. The checked state is never stored in the item: bindView reads it from
 * SpaceFilterUtil.isSelected, and a row tap writes it through SpaceFilterUtil.toggle, whose return
 * value becomes the box's new state. A recycled or rebound row therefore always shows the shared
 * selection for that facility.
 */
package si.peldero.facility.spaces.filter

import android.content.res.ColorStateList
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.ModelAbstractItem

import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R

/**
 * One filter row with icon, title and check box for one facility. Selection is read from and
 * written to SpaceFilterUtil, so a rebind shows the current state.
 */
class FilterCheckboxItem(
    private val facilityId: Long,
    filter: Filter.Item,
    private val titleResId: Int,
    private val iconResId: Int,
    private val iconTintResId: Int? = null
) : ModelAbstractItem<Filter.Item, FilterCheckboxItem.ViewHolder>(filter) {

    override fun getViewHolder(v: View) = ViewHolder(v)
    override val layoutRes: Int get() = R.layout.spaces_filter_checkbox_item
    /**
     * The adapter uses this type id to tell these rows from other item kinds, so holders are only
     * reused with this layout.
     */
    override val type: Int get() = R.id.spaces_filter_checkbox

    class ViewHolder(view: View) : FastAdapter.ViewHolder<FilterCheckboxItem>(view) {
        private val icon: ImageView = view.findViewById(R.id.spaces_filter_checkbox_icon)
        private val title: TextView = view.findViewById(R.id.spaces_filter_checkbox_title)
        private val checkBox: CheckBox = view.findViewById(R.id.spaces_filter_checkbox_box)

        override fun bindView(item: FilterCheckboxItem, payloads: List<Any>) {
            val context = itemView.context
            icon.setImageResource(item.iconResId)
            // A null tint resource sets the tint list to null, which clears a tint left on a
            // recycled view.
            icon.imageTintList = item.iconTintResId?.let { ColorStateList.valueOf(ContextCompat.getColor(context, it)) }
            title.text = TranslationUtil.getString(context, item.titleResId)
            checkBox.isChecked = SpaceFilterUtil.isSelected(item.facilityId, item.model)
            // The whole row toggles; the box only shows the state.
            checkBox.isClickable = false
            // The listener captures this item. unbindView removes it, so a recycled row cannot
            // toggle the filter of the item it showed before.
            itemView.setOnClickListener {
                checkBox.isChecked = SpaceFilterUtil.toggle(item.facilityId, item.model)
            }
        }

        override fun unbindView(item: FilterCheckboxItem) {
            itemView.setOnClickListener(null)
        }
    }
}
