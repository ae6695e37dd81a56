/*
 * Expandable parent row that shows one sector's name with its empty, departure, stay-over and
 * out-of-order counts. The item holds the sector, the language and the counts. The nested holder
 * reads them on each bind, swaps text and background colours by expanded state, and calls
 * animateOnClick to rotate the expand indicator. The counts are mutable vars, so callers can
 * change them and rebind to refresh the text.
 */
package si.peldero.facility.workallocation.items

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.mikepenz.fastadapter.FastAdapter

import si.peldero.common.models.Sector
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R

class WorkAllocationSectorItem constructor(val sector: Sector, val languageId: String, l: Long, var stayOverCount: Int = 0, var departureCount: Int = 0, var emptyCount: Int = 0, var outOfOrderCount: Int = 0) : AbstractParentItem(AbstractHolder(l)) {

    init {
        // Set explicitly because the parent base leaves the identifier unset; it matches the
        // holder's value.
        identifier = l
    }

    companion object;

    override val type: Int get() = R.id.sector_item_layout

    override val layoutRes: Int get() = R.layout.sector_item

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    class ViewHolder(view: View) : FastAdapter.ViewHolder<WorkAllocationSectorItem>(view) {
        private val sectorItemLayout: ConstraintLayout = view.findViewById(R.id.sector_item_layout)
        private val sectorName: TextView = view.findViewById(R.id.sector_name)
        private val emptyCount: TextView = view.findViewById(R.id.sector_empty_count)

        private val departureCount: TextView = view.findViewById(R.id.sector_departure_count)
        private val stayOverCount: TextView = view.findViewById(R.id.sector_stay_over_count)
        private val outOfOrderCount: TextView = view.findViewById(R.id.sector_out_of_order_count)
        private val expendableIcon: ImageView = view.findViewById(R.id.expendable_indicator)

        override fun bindView(item: WorkAllocationSectorItem, payloads: List<Any>) {
            val context = itemView.context
            // Each count shows as a translated short label, an equals sign and the number. For
            // example, an empty count of 3 becomes the label followed by "=3".
            emptyCount.text = String.format("%s=%s", TranslationUtil.getString(context, R.string.short_empty), item.emptyCount)
            departureCount.text = String.format("%s=%s", TranslationUtil.getString(context, R.string.short_departure), item.departureCount)
            stayOverCount.text = String.format("%s=%s", TranslationUtil.getString(context, R.string.short_stayover), item.stayOverCount)
            outOfOrderCount.text = String.format("%s=%s", TranslationUtil.getString(context, R.string.short_outoforder), item.outOfOrderCount)
            // Falls back to the sector id in braces, e.g. "{7}", when there is no title map or no
            // entry for the language.
            sectorName.text = item.sector.lang_title?.get(item.languageId) ?: "{${item.sector.id}}"
            changeColors(item.isExpanded)
            item.animateOnClick(itemView)
        }

        private fun changeColors(z: Boolean) {
            // Expanded rows get a white foreground on a primary background, and collapsed rows get
            // the reverse, because the two colours are picked by opposite conditions.
            val primaryColor = ContextCompat.getColor(itemView.context, if (z) R.color.bg_white else R.color.primary)
            val primaryContrastColor = ContextCompat.getColor(itemView.context, if (z) R.color.primary else R.color.bg_white)
            sectorName.setTextColor(primaryColor)
            emptyCount.setTextColor(primaryColor)
            departureCount.setTextColor(primaryColor)
            stayOverCount.setTextColor(primaryColor)
            outOfOrderCount.setTextColor(primaryColor)
            expendableIcon.imageTintList = ColorStateList.valueOf(primaryColor)
            sectorItemLayout.backgroundTintList = ColorStateList.valueOf(primaryContrastColor)
        }

        override fun unbindView(item: WorkAllocationSectorItem) {
        }

    }

    /**
     * Rotates the indicator to 180 degrees when expanded, or back to 0 otherwise, after a 100 ms
     * delay. Because bindView calls this, every rebind animates to the current state.
     */
    fun animateOnClick(v: View) {
        ViewCompat.animate(v.findViewById<View>(R.id.expendable_indicator))
            .rotation((if (isExpanded) 180 else 0).toFloat())
            .setStartDelay(100L)
            .start()
    }
}
