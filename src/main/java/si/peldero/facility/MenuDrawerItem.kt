/*
 * A drawer entry that adds two count badges and an optional switch to the library's badgeable
 * item. Its public fields are read on each bindView, so changing a field and rebinding updates the
 * row. Every bind sets both content and visibility, because recycled views keep whatever state the
 * previous item gave them.
 */
package si.peldero.facility

import android.view.View
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import androidx.core.view.isVisible
import com.mikepenz.materialdrawer.model.AbstractBadgeableDrawerItem
import si.peldero.facility.util.setBackgroundTintRes

class MenuDrawerItem(
    var primaryNotificationCount: String? = null,
    var secondaryNotificationCount: String? = null,
    var secondaryNotificationTintResId: Int? = null,
    var switchChecked: Boolean = false,
    var switchListener: CompoundButton.OnCheckedChangeListener? = null
) : AbstractBadgeableDrawerItem<MenuDrawerItem>() {

    class ViewHolder(view: View) : AbstractBadgeableDrawerItem.ViewHolder(view) {
        internal val primaryCount: TextView = view.findViewById(R.id.primary_navigation_notification)
        internal val secondaryCount: TextView = view.findViewById(R.id.secondary_navigation_notification)
        internal val switch_: Switch = view.findViewById(R.id.secondary_navigation_switch)
    }

    override fun getViewHolder(v: View) = ViewHolder(
        v
    )

    /**
     * Only this class's own ViewHolder gets the extra views; other holders get just the base
     * binding.
     */
    override fun bindView(holder: AbstractBadgeableDrawerItem.ViewHolder, payloads: MutableList<Any>) {
        super.bindView(holder, payloads)
        if (holder is ViewHolder) {
            holder.primaryCount.text = primaryNotificationCount
            // A null or empty count hides its badge, while a count such as "3" shows it.
            holder.primaryCount.isVisible = !primaryNotificationCount.isNullOrEmpty()

            holder.secondaryCount.text = secondaryNotificationCount
            // When no tint id is set, the badge background tint is left untouched.
            secondaryNotificationTintResId?.let { holder.secondaryCount.setBackgroundTintRes(it) }
            holder.secondaryCount.isVisible = !secondaryNotificationCount.isNullOrEmpty()

            switchListener?.let {
                // The old listener is cleared before isChecked is set, so that the programmatic
                // change does not fire the caller's listener; the listener is attached again
                // afterwards.
                holder.switch_.setOnCheckedChangeListener(null)
                holder.switch_.isChecked = switchChecked
                holder.switch_.setOnCheckedChangeListener { buttonView, isChecked ->  it.onCheckedChanged(buttonView, isChecked)}
            }
            // The switch is shown only when a listener was supplied, so a switch without a
            // listener stays hidden.
            holder.switch_.isVisible = switchListener!=null
        }
    }

    override fun getLayoutRes() = R.layout.menu_drawer_item_layout

    override fun getType() = R.id.menu_drawer_item
}
