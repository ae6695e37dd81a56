/*
 * Shows space filter options grouped under titled headers in a single RecyclerView list, with the
 * rows built once for the selected facility. On setup, filter state is loaded from shared
 * preferences through SpaceFilterUtil. On recreation, the snapshot saved in onSaveInstanceState is
 * applied after that load, before the rows are bound. Reset clears the filters for the selected
 * facility and rebinds every row. Done writes the state back to preferences and returns RESULT_OK
 * to the activity that launched this screen through start.
 */
package si.peldero.facility.spaces.filter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.FastItemAdapter
import si.peldero.common.preferences.getSelectedFacilityId
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.UserSettings
import si.peldero.facility.R
import si.peldero.facility.common.FirestoreActivity
import si.peldero.facility.ui.TranslationTextView

class SpacesFilterActivity : FirestoreActivity() {

    companion object {
        /**
         * Launches for a result, so the caller learns of confirmed filters in onActivityResult;
         * leaving without Done gives the default result, RESULT_CANCELED.
         */
        fun start(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, SpacesFilterActivity::class.java)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Header rows and filter rows share one flat list, so the item type is the common IItem.
     */
    private var adapter: FastItemAdapter<IItem<out RecyclerView.ViewHolder>> = FastItemAdapter()

    /**
     * Built lazily on first access in initItems, which runs from onFirestoreInitialed. Each pair
     * maps a header string resource to the rows shown under it.
     */
    private val itemGroups by lazy {
        val facilityId     = sharedPreferences.getSelectedFacilityId()

        val reservationAttributes = Filter.ReservationAttribute.values()
            .map { it to it.title }

        listOf(
            R.string.filter_predefines to listOf(
                PredefinedFiltersItem(facilityId)
            ),
            R.string.filter_space_cleanness to listOf(
                SpaceCleannessFilterItem(facilityId)
            ),
            R.string.filter_space_status to listOf(
                FilterCheckboxItem(facilityId, Filter.SpaceStatus.STAY_OVER, R.string.stayover, R.drawable.ic_guest),
                FilterCheckboxItem(facilityId, Filter.SpaceStatus.DEPARTURE_TOMORROW, R.string.departure_tomorrow, R.drawable.ic_departure_tomorrow),
                FilterCheckboxItem(facilityId, Filter.SpaceStatus.DEPARTURE, R.string.departure, R.drawable.ic_guest_is_leaving),
                FilterCheckboxItem(facilityId, Filter.SpaceStatus.EMPTY, R.string.empty, R.drawable.ic_empty),
                FilterCheckboxItem(facilityId, Filter.SpaceStatus.OUT_OF_ORDER, R.string.outoforder, R.drawable.ic_blocked_room)
            ),
            R.string.attributes to listOf(
                FilterCheckboxItem(facilityId, Filter.SpaceAttributes.CHECK_OUT, R.string.absence, R.drawable.ic_check_out),
                FilterCheckboxItem(facilityId, Filter.SpaceAttributes.ARRIVAL, R.string.filter_arrival, R.drawable.ic_arrival),
                FilterCheckboxItem(facilityId, Filter.SpaceAttributes.DO_NOT_DISTURB, R.string.donotdisturbe, R.drawable.ic_dnd),
                FilterCheckboxItem(facilityId, Filter.SpaceAttributes.LINEN_CHANGE, R.string.common_washneeded, R.drawable.ic_change_bed_linen),
                FilterCheckboxItem(facilityId, Filter.SpaceAttributes.GUEST_DECLINED_CLEANING, R.string.guest_declined_cleaning, R.drawable.ic_no_cleaning),
                FilterCheckboxItem(facilityId, Filter.SpaceAttributes.GUEST_DECLINED_MINIBAR_REFILL, R.string.guest_declined_refill, R.drawable.ic_no_refill),
                if (UserSettings.canSeeSpaceAttributeECO()) {
                    // The ECO row is added only when UserSettings allows it. Otherwise the null
                    // entry is dropped by filterNotNull, so the attributes group has six rows
                    // instead of seven.
                    FilterCheckboxItem(facilityId, Filter.SpaceAttributes.ECO_ROOM, R.string.eco, R.drawable.ic_eco, R.color.teal_green)
                } else null
            ).filterNotNull(),
            R.string.minibar to listOf(
                FilterCheckboxItem(facilityId, Filter.SpaceConsumption.MINIBAR_CHECKED, R.string.space_filter_minibar_empty, R.drawable.ic_minibar_empty),
                FilterCheckboxItem(facilityId, Filter.SpaceConsumption.MINIBAR_NOT_CHECKED, R.string.space_filter_minibar_unchecked, R.drawable.ic_minibar_not_checked),
                FilterCheckboxItem(facilityId, Filter.SpaceConsumption.MINIBAR_CONSUMPTION, R.string.space_filter_minibar_checked, R.drawable.ic_minibar_full)
            ),
            if (reservationAttributes.isNotEmpty()) {
                // When the enum has no values, the whole guest attribute group is left out, header
                // included.
                R.string.guest_attribute to listOf(GuestAttributesFilterItem(facilityId, reservationAttributes))
            } else null
        ).filterNotNull()
    }

    override val layoutId: Int = R.layout.activity_spaces_filters

    override fun onFirestoreInitialed(savedInstanceState: Bundle?) {

        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)

        // Persisted filters load first, and the saved snapshot is applied after them only on
        // recreation, so these two calls must stay in this order.
        SpaceFilterUtil.getFromPref(sharedPreferences)
        if (savedInstanceState != null) {
            SpaceFilterUtil.restoreSavedState(sharedPreferences)
        }

        initItems()

        findViewById<TranslationTextView>(R.id.btn_reset).setOnClickListener {
            // Resets only the currently selected facility's filters, then rebinds every row so the
            // list reflects the reset.
            SpaceFilterUtil.reset(sharedPreferences.getSelectedFacilityId())
            adapter.notifyAdapterDataSetChanged()
        }
        findViewById<TranslationTextView>(R.id.btn_done).setOnClickListener {
            // Preferences are written before finish, so the caller's result handling sees the
            // stored filters.
            setResult()
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The snapshot goes through SpaceFilterUtil rather than into outState. The bundle itself
        // only serves as a non-null marker in onFirestoreInitialed.
        SpaceFilterUtil.saveState(sharedPreferences)
    }

    private fun setResult() {
        // This is the only call to saveToPref here, so leaving any other way does not persist the
        // edits.
        SpaceFilterUtil.saveToPref(sharedPreferences)
        setResult(Activity.RESULT_OK)

    }

    private fun initItems() {
        val list = mutableListOf<IItem<out RecyclerView.ViewHolder>>()
        // Each group adds a header, then its rows. The header flag is false only for index 0. This
        // gives header, 1 row, header, 1 row, header, 5 rows, header, 6 or 7 rows, and so on.
        itemGroups.forEachIndexed { index, (titleId, items) ->
            list.add(FilterTitleItem(TranslationUtil.getString(this, titleId), index != 0))
            list.addAll(items)
        }
        adapter.set(list)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
    }

}
