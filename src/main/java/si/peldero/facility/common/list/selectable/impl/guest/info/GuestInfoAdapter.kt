/*
 * Supplies the five editable guest detail rows and binds each one to a GuestInfoViewHolder. Each
 * holder gets three callbacks so a row can ask whether its field type is enabled, read the current
 * value and write edits back to the owner of the guest data. The adapter itself stores no field
 * values, only descriptions of the rows.
 */
package si.peldero.facility.common.list.selectable.impl.guest.info

import android.content.Context
import android.text.InputType
import android.view.View
import androidx.annotation.LayoutRes
import si.peldero.common.utils.launchOnMain
import si.peldero.common.utils.with
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.common.list.selectable.impl.guest.info.GuestInfoDataItem.Type
import si.peldero.facility.common.list.selectable.impl.guest.info.GuestInfoDataItem.Type.*
import java.util.Comparator

class GuestInfoAdapter(
    private val isItemEnabled: (Type) -> Boolean,
    private val getItemValue: (Type) -> String?,
    private val setItemValue: (Type, String?) -> Unit
) : FlexListAdapter<GuestInfoDataItem, GuestInfoViewHolder>() {

    @LayoutRes
    override fun getLayoutRes(viewType: Int) = R.layout.guest_info_item

    override fun getViewHolder(view: View, viewType: Int) = GuestInfoViewHolder(
        view, isItemEnabled, getItemValue, setItemValue
    )

    /**
     * There is no filtering or sorting, so rows stay in the order initGuestInfoItems lists them.
     */
    override val filterPredicate: ((GuestInfoDataItem) -> Boolean)? = null

    override val sortComparator: Comparator<GuestInfoDataItem>? = null

    /**
     * Titles and hints are resolved through context when the list is built, which runs on the main
     * thread through launchOnMain. The email row gets a text input with the email-address
     * variation, and the phone row gets a phone input. The other three rows use the default text
     * type from GuestInfoDataItem.new.
     */
    fun initGuestInfoItems(context: Context) {
        launchOnMain {
            initItems {
                listOf(
                    GuestInfoDataItem.new(context, FIRST_NAME, R.string.firstname, R.string.enter_name),
                    GuestInfoDataItem.new(context, LAST_NAME, R.string.lastname, R.string.enter_last_name),
                    GuestInfoDataItem.new(context, EMAIL, R.string.email, R.string.enter_email, InputType.TYPE_CLASS_TEXT.with(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)),
                    GuestInfoDataItem.new(context, ADDRESS, R.string.address, R.string.enter_address),
                    GuestInfoDataItem.new(context, PHONE_NUMBER, R.string.phone, R.string.enter_phone, InputType.TYPE_CLASS_PHONE),
                )
            }
        }
    }
}
