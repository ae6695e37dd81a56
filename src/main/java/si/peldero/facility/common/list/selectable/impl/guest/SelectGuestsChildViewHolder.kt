/*
 * Binds one guest row under a reservation group. Each bind fills in the name, shows the space,
 * address, email and phone lines only when they have a value, restores the checkbox state and
 * styles the details action as either edit or add. The adapter supplies two callbacks: tapping the
 * row or toggling the checkbox reports selection, and tapping the details area reports a click.
 * onDestroy undoes what onBind set, clearing texts, the icon and every listener, so a released
 * holder keeps no reference to an old item.
 */
package si.peldero.facility.common.list.selectable.impl.guest

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.helper.widget.Flow

import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.list.AbstractChildViewHolder
import si.peldero.facility.util.getFullName
import si.peldero.facility.util.setImageAndTint
import si.peldero.facility.util.setImageAndTintRes
import si.peldero.facility.util.setTextColorRes
import si.peldero.facility.util.showIf

class SelectGuestsChildViewHolder(
    view: View,
    private val onItemClickListener: (item: SelectGuestsChildDataItem) -> Unit,
    private val onItemSelectListener: (item: SelectGuestsChildDataItem) -> Unit
) : AbstractChildViewHolder<SelectGuestsChildDataItem>(view) {

    private val checkbox = view.findViewById<CheckBox>(R.id.select_guests_child_item_checkbox)
    private val title = view.findViewById<TextView>(R.id.select_guests_child_item_title)
    private val space = view.findViewById<TextView>(R.id.select_guests_child_item_space)
    private val address = view.findViewById<TextView>(R.id.select_guests_child_item_address)
    private val email = view.findViewById<TextView>(R.id.select_guests_child_item_email)
    private val phoneNumber = view.findViewById<TextView>(R.id.select_guests_child_item_phone_number)
    private val addHolder = view.findViewById<Flow>(R.id.select_guests_child_item_add_flow)
    private val addTitle = view.findViewById<TextView>(R.id.select_guests_child_item_add_title)
    private val addIcon = view.findViewById<ImageView>(R.id.select_guests_child_item_add_icon)

    override fun onBind(position: Int, item: SelectGuestsChildDataItem, payloads: List<Any>) {
        title.text = item.guest.getFullName(title.context)

        // Only a null spaceText hides this line, and a blank value is not checked, unlike the
        // three below. For example, prefix "Room" and text "12" give "Room: 12".
        space.showIf {
            item.guest.spaceText?.let {
                space.text = String.format("%s: %s", item.spacePrefix, it)
                return@showIf true
            } ?: return@showIf false
        }

        // A null or blank value makes the block return false, so the line is hidden rather than
        // left empty. Email and phone below follow the same rule.
        address.showIf {
            item.guest.address?.let {
                if (it.isBlank()) return@showIf false
                address.text = item.guest.address
                return@showIf true
            } ?: return@showIf false
        }

        email.showIf {
            item.guest.email?.let {
                if (it.isBlank()) return@showIf false
                email.text = item.guest.email
                return@showIf true
            } ?: return@showIf false
        }

        phoneNumber.showIf {
            item.guest.phoneNumber?.let {
                if (it.isBlank()) return@showIf false
                phoneNumber.text = item.guest.phoneNumber
                return@showIf true
            } ?: return@showIf false
        }

        // The listener is removed before isChecked is set, so restoring the stored state on a
        // reused holder does not fire onItemSelectListener. It is attached again afterwards to
        // catch user toggles.
        checkbox.setOnCheckedChangeListener(null)
        checkbox.isChecked = item.isSelected
        checkbox.setOnCheckedChangeListener { compoundButton, checked ->
            onItemSelectListener(item)
        }

        // Guests with custom data get the edit label and icon in silver_solid. Others get the
        // add_details label in primary_dark with the green plus icon.
        if (item.guest.hasCustomData()) {
            addTitle.text = TranslationUtil.getString(
                addTitle.context,
                R.string.edit
            )
            addTitle.setTextColorRes(R.color.silver_solid)
            addIcon.setImageAndTintRes(R.drawable.ic_edit, R.color.silver_solid)
        } else {
            addTitle.text = TranslationUtil.getString(
                addTitle.context,
                R.string.add_details
            )
            addTitle.setTextColorRes(R.color.primary_dark)
            addIcon.setImageAndTint(R.drawable.ic_plus_circle_green)
        }

        addHolder.setOnClickListener {
            onItemClickListener(item)
        }

        // A tap anywhere on the row reports selection, just as the checkbox does, but the checkbox
        // itself is not changed here.
        itemView.setOnClickListener {
            onItemSelectListener(item)
        }
    }

    override fun onDestroy() {
        title.text = null
        space.text = null
        address.text = null
        email.text = null
        phoneNumber.text = null
        checkbox.setOnCheckedChangeListener(null)
        addTitle.text = null
        addIcon.setImageDrawable(null)
        addHolder.setOnClickListener(null)
        itemView.setOnClickListener(null)
    }

}
