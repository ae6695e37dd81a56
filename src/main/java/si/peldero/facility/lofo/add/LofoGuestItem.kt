/*
 * Shows a guest row: a title, the guest's full name, and address, email and phone lines that
 * appear only when filled in. `guestInfo` is a mutable, Parcelable guest record; it is saved to
 * and restored from a Bundle under its own key. Binding reads the fields straight from
 * `guestInfo`, so replacing it takes effect on the next bind. Unbinding clears the texts it set,
 * apart from the name, which every bind assigns again.
 */
package si.peldero.facility.lofo.add

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.mikepenz.fastadapter.FastAdapter
import si.peldero.common.models.LofoInputType
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.fastadapter.AbstractSortableItem
import si.peldero.facility.common.list.selectable.impl.guest.SelectGuestsFragment
import si.peldero.facility.util.getFullName
import si.peldero.facility.util.showIf

class LofoGuestItem(
    inputType: LofoInputType,
    var guestInfo: SelectGuestsFragment.SavedDataItem? = null,
    val title: String
) : AbstractSortableItem<LofoGuestItem.ViewHolder>() {
    override val type = R.id.adapter_item_lofo_guest
    override val layoutRes = R.layout.lofo_guests_item

    override val savedInstanceStateKey: String = "add_lost_and_found_guest_item"
    override val sortOrder: Int = inputType.ordinal
    override fun getViewHolder(v: View) = ViewHolder(v)

    override fun onSaveInstanceState(outState: Bundle) {
        // A null guest is stored as null, and restoring it gives back null.
        outState.putParcelable("guest", guestInfo)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        guestInfo = savedInstanceState.getParcelable("guest")
    }

    class ViewHolder(view: View) : FastAdapter.ViewHolder<LofoGuestItem>(view) {
        private val title: TextView = view.findViewById(R.id.item_title)
        private val guestTitle: TextView = view.findViewById(R.id.item_guest_title)

        private val address: TextView = view.findViewById(R.id.item_guest_address)
        private val email: TextView = view.findViewById(R.id.item_guest_email)
        private val phoneNumber: TextView = view.findViewById(R.id.item_guest_phone_number)

        override fun bindView(item: LofoGuestItem, payloads: List<Any>) {
            title.text = item.title
            // With no guest, or no name from `getFullName`, the translated "unknown" string is
            // shown instead.
            guestTitle.text = item.guestInfo?.getFullName(guestTitle.context)
                ?: TranslationUtil.getString(guestTitle.context, R.string.unknown)
            // Each contact line is shown only when its value is present and not blank
            address.showIf { item.guestInfo?.address?.takeIf { it.isNotBlank() }?.also { address.text = it } != null }
            // The text is assigned inside the visibility check, only when the value passes
            // `takeIf`. For example, an email of "  " leaves the view hidden and its text as
            // cleared by `unbindView`.
            email.showIf { item.guestInfo?.email?.takeIf { it.isNotBlank() }?.also { email.text = it } != null }
            phoneNumber.showIf { item.guestInfo?.phoneNumber?.takeIf { it.isNotBlank() }?.also { phoneNumber.text = it } != null }
        }

        override fun unbindView(item: LofoGuestItem) {
            // `guestTitle` is not cleared here because `bindView` always sets it.
            title.text = null
            address.text = null
            email.text = null
            phoneNumber.text = null
        }
    }
}
