/*
 * Shows one page of guests. The guest type and the optional reservation ids come in through the
 * arguments that newInstance builds. initUI passes the type to the adapter and starts the
 * presenter's load, and the presenter answers through the GuestsContract.View callbacks. The
 * presenter is attached in injectDependencies and detached in onDestroy before the base class
 * tears down.
 */
package si.peldero.facility.guests

import android.content.Context
import android.os.Bundle
import javax.inject.Inject
import si.peldero.common.models.Reservation
import si.peldero.facility.FacilityApplication
import si.peldero.facility.common.list.FlexListFragment
import si.peldero.facility.guests.details.GuestDetailsActivity

/**
 * One row per guest of the listed reservations. Guest type 1 lists all guests, 2 only the
 * followed ones. A click opens the guest's details.
 */
class GuestsListFragment : FlexListFragment(), GuestsContract.View {

    @Inject
    lateinit var guestsPresenter: GuestsPresenter

    /**
     * A missing bundle and a missing key both fall back to type 1, the list of all guests.
     */
    private val guestType: Int get() = arguments?.getInt(ARG_GUEST_TYPE, 1) ?: 1

    /** Null lists the current guests of the facility. */
    private val reservationIds: List<Long>? get() = arguments?.getLongArray(ARG_RESERVATION_IDS)?.toList()

    /**
     * A row click passes the guest id on; when the fragment is detached, context is null and the
     * click does nothing.
     */
    override val adapter = GuestsAdapter { guestId ->
        context?.let { GuestDetailsActivity.newInstance(it, guestId) }
    }

    override fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
        guestsPresenter.attachView(this)
    }

    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        adapter.setGuestType(guestType)
        guestsPresenter.loadGuests(reservationIds)
    }

    override fun showData(reservations: List<Reservation>, followedGuestIds: List<Long>) {
        context?.let { adapter.initGuestItems(it, reservations, followedGuestIds) }
    }

    override fun updateFollowedGuests(followedGuestIds: List<Long>) {
        adapter.updateUser(followedGuestIds)
    }

    override fun showError(cause: Throwable) {
        recordNonFatalException(cause)
    }

    override fun onDestroy() {
        guestsPresenter.detachView()
        super.onDestroy()
    }

    companion object {
        private const val ARG_GUEST_TYPE = "guest_type"
        private const val ARG_RESERVATION_IDS = "reservation_ids"

        fun newInstance(guestType: Int, reservationIds: List<Long>? = null) = GuestsListFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_GUEST_TYPE, guestType)
                // Without ids the key is left out, so reservationIds reads back null, not an empty
                // list, and the presenter applies its status filter.
                reservationIds?.let { putLongArray(ARG_RESERVATION_IDS, it.toLongArray()) }
            }
        }
    }
}
