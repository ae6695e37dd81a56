/*
 * Shows each reservation of one guest as a list row that holds the row's spaces, and opens a
 * space's details when one is clicked. injectDependencies attaches this fragment to the presenter.
 * initUI asks the presenter to load data for guestId, which is read from the arguments. The
 * presenter's showData callback rebuilds the whole list, and showError hands the failure to the
 * presenter's logout.
 */
package si.peldero.facility.guests.details

import android.content.Context
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.mikepenz.fastadapter.adapters.FastItemAdapter
import javax.inject.Inject
import si.peldero.common.models.FlexUser
import si.peldero.common.models.Reservation
import si.peldero.common.models.Settings
import si.peldero.common.models.Space
import si.peldero.common.models.SpacesType
import si.peldero.common.models.common.AnalyticsKeys
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.preferences.getUserId
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.BaseFragment
import si.peldero.facility.spaces.OnSpaceItemClicked
import si.peldero.facility.spaces.SpaceItem
import si.peldero.facility.spaces.TurnDownDialog
import si.peldero.facility.spaces.TurnDownListener
import si.peldero.facility.spaces.details.SpaceDetailsFragment
import si.peldero.facility.util.showFragment

class GuestSpaceFragment: BaseFragment(), GuestSpacesContract.View, TurnDownListener, OnSpaceItemClicked {

    /**
     * This is set by injectDependencies, and both initUI and showError depend on it.
     */
    @Inject
    lateinit var spacesPresenter: GuestSpacesPresenter

    /**
     * A single adapter is reused for the life of the fragment, so each showData call replaces its
     * items rather than appending to them.
     */
    private val fastAdapter by lazy { FastItemAdapter<SpaceListItem>() }


    companion object {

        private fun newBundle(guestId: Long): Bundle {

            return Bundle().apply {
                // The key "guestId" must match the one read by the guestId getter.
                putLong("guestId", guestId)
            }
        }

        fun newInstance(guestId: Long): GuestSpaceFragment {

            return GuestSpaceFragment().apply {
                arguments = newBundle(guestId)
            }
        }
    }

    /**
     * The value falls back to -1 when there are no arguments or the key is missing.
     */
    private val guestId
        get() = arguments?.getLong("guestId", -1L) ?: -1L

    /**
     * Creates one SpaceListItem per reservation in the map's key order, and each item holds that
     * reservation's space items.
     */
    override fun showData(reservationSpacesMap: Map<Reservation, List<Space>>, users: List<FlexUser>) {

        val items = mutableListOf<SpaceListItem>()

        reservationSpacesMap.keys.forEach { key ->

            val spaces = reservationSpacesMap[key]

            // A missing value becomes an empty space list, so the reservation still gets a row.
            val spaceItems = spaces?.map {space ->

                createSpaceItem(space)

            } ?: emptyList()

            items.add(SpaceListItem(spaceItems.toMutableList(), key, this))
        }

        // requireView throws if this runs before the view exists or after it is destroyed. The
        // adapter and layout manager are assigned again on every call.
        fastAdapter.set(items)
        val recycler_view = requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view)
        recycler_view.adapter = fastAdapter
        recycler_view.layoutManager = LinearLayoutManager(recycler_view.context)
    }

    private fun createSpaceItem(space: Space): SpaceItem {

        // Each space is shown as a Workday item in the stored language, and this fragment is
        // passed in as the listener.
        val spaceItem = SpaceItem(space,
            SpacesType.Workday,
            getLanguageId(sharedPreferences),
            this,
            emptyList(),
            this).withIdentifier(getSpaceIdentifier(space))
        return spaceItem
    }

    private fun getSpaceIdentifier(space: Space) : Long {
        // For example, space id 7 gets adapter identifier 107.
        return space.id + 100 // Offset the space id for the adapter identifier
    }

    /**
     * Every error, whatever its cause, is passed on to logout together with the context.
     */
    override fun showError(cause: Throwable) {
        spacesPresenter.logout(requireContext(), cause)
    }

    override fun injectDependencies() {

        FacilityApplication.observableComponent.inject(this)
        spacesPresenter.attachView(this)
    }

    override fun initUI(context: Context, savedInstanceState: Bundle?) {

        // The Workday spaces are requested using the stored user id and language id. If no
        // arguments were set, guestId is -1.
        spacesPresenter.loadReservationsAndSpaces(SpacesType.Workday,
            getUserId(sharedPreferences),
            getLanguageId(sharedPreferences),
            guestId)

    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_guest_spaces
    }

    override fun openTurnDownDialog(space: Space) {

    }

    override fun turnDownState(spaceId: Long, turn_down_state: TurnDownDialog.State) {

    }

    /**
     * A click opens the details whatever the value of selected.
     */
    override fun itemClicked(spaceId: Long, selected: Boolean) {

        openSpaceDetailsFragment(spaceId)
    }
    private fun openSpaceDetailsFragment(spaceId: Long) {

        // isRoomView is true only when Settings contains groups_show_pre_space_dialog.
        val bundle = Bundle().apply {
            putLong("spaceId", spaceId)
            putBoolean("isRoomView", Settings.containsGroup(Settings.groups_show_pre_space_dialog))
        }

        (activity?.application as? FacilityApplication)?.logAnalyticsEvent(AnalyticsKeys.Action.OPEN_DETAILS, AnalyticsKeys.Type.SPACE, AnalyticsKeys.SubType.FROM_GUEST_DETAILED) {
            // The analytics event carries the clicked id under "space_id".
            it.putLong("space_id", spaceId)
        }

        // The details fragment gets no arguments of its own, and the spaceId bundle is handed to
        // showFragment separately.
        showFragment(SpaceDetailsFragment.newInstance(), "SpaceDetails", true, bundle)
    }


}
