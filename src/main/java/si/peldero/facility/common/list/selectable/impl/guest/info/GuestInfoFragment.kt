/*
 * Shows one guest's first name, last name, address, email and phone number as editable rows,
 * working on a copy of the guest passed in the arguments. The adapter callbacks read and write
 * that copy. Each edit re-evaluates the activity's Confirm button. The copy survives recreation
 * through saved state under the same key as the arguments.
 */
package si.peldero.facility.common.list.selectable.impl.guest.info

import android.content.Context
import android.os.Bundle

import si.peldero.facility.R
import si.peldero.facility.common.BaseConfirmActivity
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.common.list.FlexListFragment
import si.peldero.facility.common.list.selectable.impl.guest.SelectGuestsFragment

class GuestInfoFragment : FlexListFragment() {

    /**
     * Working copy read and changed by the adapter callbacks; it is assigned in initUI, so any
     * callback run before then hits an uninitialized lateinit.
     */
    private lateinit var guestInfo: SelectGuestsFragment.SavedDataItem

    /**
     * Reads the unchanged argument on every call and throws if it is absent, so the fragment must
     * be created with newInstance.
     */
    private fun getInitialGuestInfo() =
            arguments?.getParcelable<SelectGuestsFragment.SavedDataItem>("EXTRA_GUEST_INFO")!!

    override val adapter = GuestInfoAdapter(
            isItemEnabled = { type ->
                when (type) {
                    // Name rows are editable only for CustomGuest; contact rows are editable for
                    // every variant.
                    GuestInfoDataItem.Type.FIRST_NAME -> guestInfo is SelectGuestsFragment.SavedDataItem.CustomGuest
                    GuestInfoDataItem.Type.LAST_NAME -> guestInfo is SelectGuestsFragment.SavedDataItem.CustomGuest
                    GuestInfoDataItem.Type.ADDRESS -> true
                    GuestInfoDataItem.Type.EMAIL -> true
                    GuestInfoDataItem.Type.PHONE_NUMBER -> true
                }
            },
            getItemValue = { type ->
                when (type) {
                    GuestInfoDataItem.Type.FIRST_NAME -> guestInfo.firstName
                    GuestInfoDataItem.Type.LAST_NAME -> guestInfo.lastName
                    GuestInfoDataItem.Type.ADDRESS -> guestInfo.address
                    GuestInfoDataItem.Type.EMAIL -> guestInfo.email
                    GuestInfoDataItem.Type.PHONE_NUMBER -> guestInfo.phoneNumber
                }
            },
            setItemValue = { type, value ->
                guestInfo.apply {
                    when (type) {
                        GuestInfoDataItem.Type.FIRST_NAME -> firstName = value
                        GuestInfoDataItem.Type.LAST_NAME -> lastName = value
                        GuestInfoDataItem.Type.ADDRESS -> address = value
                        GuestInfoDataItem.Type.EMAIL -> email = value
                        GuestInfoDataItem.Type.PHONE_NUMBER -> phoneNumber = value
                    }
                }
                notifyConfirmButton()
            })

    override fun getLayoutId(): Int = R.layout.fragment_flex_list_simple

    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        // Saved state takes priority; on first creation a copy is taken so edits never alter the
        // argument that the confirm check compares against.
        guestInfo = (savedInstanceState?.getParcelable<SelectGuestsFragment.SavedDataItem>("EXTRA_GUEST_INFO")
                ?: getInitialGuestInfo().copyData())
        // Must come after the assignment above, since the callbacks read guestInfo.
        adapter.initGuestInfoItems(context)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("EXTRA_GUEST_INFO", guestInfo)
        super.onSaveInstanceState(outState)
    }

    override suspend fun onAdapterDataChanged(id: Int, items: List<FlexListAdapter.DataItem>) {
        super.onAdapterDataChanged(id, items)

        notifyConfirmButton()
    }

    /**
     * Determines if the Confirm button should be shown or not based on the current data.
     */
    private fun notifyConfirmButton() {
        if (isResumed) {
            // Confirm shows only with a non-blank first name and data unequal to the arguments, so
            // reverting every edit hides it again; nothing is sent while the fragment is not
            // resumed.
            val showConfirmButton = !guestInfo.firstName.isNullOrBlank() && guestInfo != getInitialGuestInfo()

            (activity as? BaseConfirmActivity)?.notifyConfirmButton(showConfirmButton) {
                (activity as? GuestInfoActivity)?.onGuestInfoConfirmed(guestInfo)
            }
        }
    }

    companion object {

        fun newInstance(guestInfo: SelectGuestsFragment.SavedDataItem) = GuestInfoFragment().apply {
            arguments = Bundle().apply {
                putParcelable("EXTRA_GUEST_INFO", guestInfo)
            }
        }
    }
}
