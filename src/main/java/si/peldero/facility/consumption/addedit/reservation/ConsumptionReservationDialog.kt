/*
 * Shows a picker dialog whose first row posts to the space and whose remaining rows are the
 * reservations passed in through its arguments. Callers build those arguments with generateArgs.
 * The getters below read them back from requireArguments on every access. A click reaches the
 * adapter's callback, which finds ItemClickListener on the parent fragment or else the activity.
 * It passes spaceId, addonType and the reservation id, which is null for the space row, and then
 * dismisses the dialog.
 */
package si.peldero.facility.consumption.addedit.reservation

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import java.util.Locale
import kotlinx.android.parcel.Parcelize
import si.peldero.common.models.Reservation
import si.peldero.common.models.common.AddonType
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.dialog.FlexDialogNew
import si.peldero.facility.common.dialog.base.BaseDialogDataItem
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.getDateLocale
import si.peldero.facility.util.getFullName
import si.peldero.facility.util.getStayDurationText

class ConsumptionReservationDialog : FlexDialogNew() {

    override val titleResId: Int = R.string.consumption_reservation_title

    /**
     * Bundle.getLong falls back to 0 when the key is absent, so a dialog created without
     * generateArgs reports space 0.
     */
    private val spaceId: Long get() = requireArguments().getLong(ARG_SPACE_ID)

    private val addonType: AddonType
        get() = requireArguments().getSerializable(ARG_ADDON_TYPE) as AddonType

    /**
     * This is null when the key was never stored, and onViewCreated then treats it as an empty
     * list.
     */
    private val reservationList: List<SimpleReservation>?
        get() = requireArguments().getParcelableArrayList<SimpleReservation>(ARG_RESERVATION_LIST)


    /**
     * The adapter is built during construction, but the lambda reads spaceId and addonType only at
     * click time, once the arguments are attached.
     */
    override val adapter: ConsumptionReservationDialogAdapter =
        ConsumptionReservationDialogAdapter(onReservationItemClickListener = {
            val listener = (parentFragment as? ItemClickListener) ?: (activity as? ItemClickListener)
            listener?.onReservationItemClicked(spaceId, addonType, it)
            onDismiss()
        })



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val reservations = reservationList ?: emptyList()
        adapter.initDialogItems {
            val items = mutableListOf<FlexListAdapter.DataItem>()

            // The space row is always added first, so it is never missing even with no
            // reservations, and its click sends a null reservation id.
            items.add(
                BaseDialogDataItem.newItem(
                    view.context,
                    "post_to_room",
                    R.string.consumption_to_space,
                    R.drawable.ic_menu_rooms
                )
            )

            if (reservations.isNotEmpty()) {
                items.addAll(reservations.map {
                    // Each reservation gets the reservation view type so the adapter gives it the
                    // reservation layout and the id-carrying click handler.
                    ConsumptionReservationDialogDataItem(
                        reservationId = it.id,
                        title = it.title,
                        details = it.guests,
                        iconResId = R.drawable.ic_person_empty,
                        viewType = ConsumptionReservationDialogAdapter.VIEW_TYPE_RESERVATION
                    )
                })
            }

            items
        }

    }

    @Parcelize
    data class SimpleReservation(
        val id: Long,
        val title: String,
        val guests: String
    ) : Parcelable {

        companion object {
            /**
             * The title is the stay-duration text in the given locale, and guests are joined with
             * joinToString's default ", " separator, so guests A and B give "A, B".
             * unknownGuestText is handed to getFullName for each guest.
             */
            fun new(
                context: Context,
                reservation: Reservation,
                unknownGuestText: String = TranslationUtil.getString(context, R.string.user_unknown),
                locale: Locale = context.getDateLocale()
            ) =
                SimpleReservation(
                    id = reservation.id,
                    title = reservation.getStayDurationText(locale),
                    guests = reservation.guests.joinToString { it.getFullName(unknownGuestText) }
                )
        }

    }

    /**
     * The dialog's host implements this; the id is null when the space row was chosen.
     */
    interface ItemClickListener {
        fun onReservationItemClicked(spaceId: Long, addonType: AddonType, reservationId: Long?)
    }


    companion object {

        private const val ARG_SPACE_ID = "space_id"
        private const val ARG_ADDON_TYPE = "addon_type"
        private const val ARG_RESERVATION_LIST = "reservation_list"


        fun generateArgs(spaceId: Long, addonType: AddonType, reservations: List<SimpleReservation>): Bundle =
            Bundle().apply {
                putLong(ARG_SPACE_ID, spaceId)
                putSerializable(ARG_ADDON_TYPE, addonType)
                // putParcelableArrayList needs an ArrayList, so the incoming List is copied into
                // one.
                putParcelableArrayList(ARG_RESERVATION_LIST, ArrayList(reservations))
            }
    }


}
