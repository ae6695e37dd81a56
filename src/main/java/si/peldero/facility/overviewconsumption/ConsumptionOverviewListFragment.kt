/*
 * Shows the consumptions of one addon type as a scrollable list, in one of two modes: a summary
 * that totals each item across all spaces, or details grouped by space. newInstance stores the
 * addon type and mode in the arguments. initUI reads the mode, subscribes to the host activity's
 * search stream and asks the presenter to load data for the stored language. showData receives the
 * loaded map, builds or refreshes the adapter for the current mode and reapplies the last search
 * text. updateEmptyStatus then switches between the list and the empty icon and text. Views are
 * released in onDestroyView; the presenter and search subscription are released in onDestroy.
 */
package si.peldero.facility.overviewconsumption

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import si.peldero.common.models.Space
import si.peldero.common.models.SpaceConsumption
import si.peldero.common.models.common.AddonType
import si.peldero.common.models.common.AddonType.COSMETICS
import si.peldero.common.models.common.AddonType.LAUNDRY
import si.peldero.common.models.common.AddonType.MINIBAR
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.BaseFragment
import si.peldero.facility.main.MainActivity

class ConsumptionOverviewListFragment : BaseFragment(), ConsumptionsOverviewContract.View {

    companion object {
        /**
         * The mode integer is read back in initUI; 1 selects the summary and any other value
         * selects the details, and the pager passes 1 or 2.
         */
        fun newInstance(addonType: AddonType, consumptionOverviewType: Int): ConsumptionOverviewListFragment {
            val args = Bundle()

            args.putSerializable("addonType", addonType)
            args.putInt("args_consumption_overview_type", consumptionOverviewType)

            val fragment = ConsumptionOverviewListFragment()
            fragment.arguments = args
            return fragment
        }
    }

    @Inject lateinit var consumptionOverviewPresenter: ConsumptionsOverviewPresenter

    /**
     * This is a non-null cast, so the first access throws if the fragment was created without an
     * AddonType under "addonType".
     */
    private val addonType by lazy { arguments?.getSerializable("addonType") as AddonType }

    // 1 = summary aggregated by addon, otherwise details grouped by space
    var consumptionOverviewType = 0
        /**
         * This is set only from the arguments in initUI and stays 0 until then, which would select
         * the details branch.
         */
        private set

    //Views
    private var emptyIcon: ImageView? = null

    private var emptyView: TextView? = null

    private var recycler: RecyclerView? = null

    private var searchDisposable: Disposable? = null
    /**
     * This holds the latest search text. It lets refreshed data be filtered again and makes the
     * empty state show the no-match message instead of the icon.
     */
    private var currentQuery: String = ""

    override fun getLayoutId(): Int = R.layout.fragment_flex_list

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        recycler = view.findViewById<RecyclerView>(R.id.recycler_view).also {
            it.layoutManager = LinearLayoutManager(context)
        }

        emptyIcon = view.findViewById(R.id.empty_icon)
        emptyView = view.findViewById(R.id.empty_view)

        super.onViewCreated(view, savedInstanceState)
    }

    override fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
        // The presenter gets this view right after injection and keeps it until onDestroy, not
        // onDestroyView.
        consumptionOverviewPresenter.attachView(this)
    }

    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        (activity as? MainActivity)?.invalidateMenuItems(false, false, true, false, false)

        consumptionOverviewType = requireArguments().getInt("args_consumption_overview_type")

        // Unlike the line above, this cast is not guarded, so the host must be a MainActivity. The
        // subscription outlives the view; while recycler is null, an event only updates
        // currentQuery.
        searchDisposable = (activity as MainActivity).searchObservable.subscribe { data ->
            currentQuery = data.query
            recycler?.let {
                it.layoutManager = LinearLayoutManager(context)
                // The query goes to the filter of the adapter type that matches the mode; a
                // missing or mismatched adapter is skipped.
                if (consumptionOverviewType == 1) {
                    (it.adapter as? ConsumptionListByAddonAdapter)?.filter?.filter(data.query)
                } else {
                    (it.adapter as? ConsumptionListBySpaceAdapter)?.filter?.filter(data.query)
                }
            }
        }
        // The language id comes from the shared preferences provided by BaseFragment.
        consumptionOverviewPresenter.loadConsumptions(addonType, getLanguageId(sharedPreferences))
    }

    override fun showData(consumptionsMap: Map<Space, List<SpaceConsumption.Model>>) {
        //show summary as aggregated
        if (consumptionOverviewType == 1) {
            // Spaces are ignored here: all lists are merged before summing.
            val consumptions = consumptionsMap.values.flatten()

            // The map is keyed by consumption id so each item appears once; the values are sorted
            // afterwards by the presenter's comparator.
            val sum = linkedMapOf<Long, SpaceConsumption.Model>()

            for (consumption in consumptions) {
                // Example: if space A has id 7 with quantity 2 and space B has id 7 with quantity
                // 3, the entry for 7 ends with quantity 5. The first model seen is stored and
                // changed in place, so that object inside consumptionsMap changes too.
                if (sum.containsKey(consumption.id)) {
                    sum[consumption.id]?.let {
                        it.quantity = sum[consumption.id]?.let { existing ->
                            existing.quantity + consumption.quantity
                        } ?: 0
                    }
                } else {
                    sum[consumption.id] = consumption
                }
            }

            // An existing adapter gets the new list and the current query again; otherwise a new
            // adapter is created with updateEmptyStatus as its count callback.
            if (recycler?.adapter != null) {
                (recycler?.adapter as ConsumptionListByAddonAdapter).consumptionsAddons = sum.values.sortedWith(consumptionOverviewPresenter.sortComparator)
                (recycler?.adapter as ConsumptionListByAddonAdapter).filter.filter(currentQuery)
            } else {
                recycler?.adapter = ConsumptionListByAddonAdapter(sum.values.sortedWith(consumptionOverviewPresenter.sortComparator), addonType) {
                    updateEmptyStatus(it)
                }
            }
        }

        //show details grouped by space
        else {
            // Spaces whose lists are empty are dropped before reaching the adapter, in both
            // branches.
            if (recycler?.adapter != null) {
                (recycler?.adapter as ConsumptionListBySpaceAdapter).consumptionsMap = consumptionsMap.filterValues { it.isNotEmpty() }
                (recycler?.adapter as ConsumptionListBySpaceAdapter).filter.filter(currentQuery)
            } else {
                recycler?.adapter = ConsumptionListBySpaceAdapter(consumptionsMap.filterValues { it.isNotEmpty() },
                    addonType, getLanguageId(sharedPreferences)
                ) { updateEmptyStatus(it) }
            }
        }

        // If the recycler or adapter is missing, the count falls back to 0, which shows the empty
        // state.
        updateEmptyStatus(recycler?.adapter?.itemCount ?: 0)
    }

    /**
     * When size is 0, the list is hidden and the text is shown. The icon is shown only when there
     * is no query. Example: query "abc" with no matches hides the icon and shows the no-match
     * text. An addon type other than the three listed gets image resource 0 and null text.
     */
    private fun updateEmptyStatus(size: Int) {
        if (size == 0) {
            emptyIcon?.let { emptyIcon ->
                val imageResource = when (addonType) {
                    LAUNDRY -> R.drawable.ic_laundry_empty
                    MINIBAR -> R.drawable.ic_minibar_empty
                    COSMETICS -> R.drawable.ic_cosmetics_empty
                    else -> 0
                }
                emptyIcon.setImageResource(imageResource)
                emptyIcon.visibility = if (currentQuery.isEmpty()) View.VISIBLE else View.GONE
            }
            emptyView?.let { emptyView ->
                val text = when {
                    currentQuery.isNotEmpty() -> TranslationUtil.getString(emptyView.context, R.string.no_match_filter)
                    else -> when (addonType) {
                        LAUNDRY, MINIBAR, COSMETICS -> TranslationUtil.getString(emptyView.context, R.string.no_consumption)
                        else -> null
                    }
                }
                emptyView.text = text
                emptyView.visibility = View.VISIBLE
            }
            recycler?.visibility = View.GONE
        } else {
            emptyIcon?.visibility = View.GONE
            emptyView?.visibility = View.GONE
            recycler?.visibility = View.VISIBLE
        }
    }

    /**
     * The adapter and view references are cleared so nothing points at the destroyed view
     * hierarchy. The fragment itself, with its subscription, can live on.
     */
    override fun onDestroyView() {
        recycler?.adapter = null
        recycler = null
        emptyIcon?.setImageDrawable(null)
        emptyIcon = null
        emptyView?.text = null
        emptyView = null

        super.onDestroyView()
    }

    /**
     * The presenter is detached and the search subscription disposed here, matching where both
     * were set up per fragment instance.
     */
    override fun onDestroy() {
        consumptionOverviewPresenter.detachView()
        searchDisposable?.dispose()
        super.onDestroy()
    }

    override fun showError(cause: Throwable) {
        // requireContext throws if the fragment is no longer attached when the error arrives.
        consumptionOverviewPresenter.logout(requireContext(), cause)
    }
}
