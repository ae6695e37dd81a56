/*
 * Switches between per-type child SpacesFragments by hiding and showing them rather than replacing
 * them, so each list keeps its state. initUI rebuilds the tabs, and selecting a tab is the only
 * path to showSpaces; children are tagged from the type key so they are found again after
 * recreation.
 */
package si.peldero.facility.spaces

import android.content.Context
import android.os.Bundle
import android.view.View
import com.google.android.material.tabs.TabLayout
import si.peldero.common.models.SpacesType
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.UserSettings
import si.peldero.facility.R
import si.peldero.facility.common.BaseFragment

/**
 * The spaces tab: one SpacesFragment per spaces type, switched with a tab layout. Turn-down gets
 * its tab only when it is enabled globally and for the user's group; with a single type the tabs
 * are hidden.
 */
class SpacesOverviewFragment : BaseFragment() {

    override fun getLayoutId(): Int = R.layout.spaces_overview_fragment

    /**
     * Read fresh from UserSettings on each access.
     */
    private val spacesTypes: List<SpacesType>
        get() = if (UserSettings.isTurnDownEnabled() && UserSettings.isTurnDownEnabledForGroup())
            listOf(SpacesType.Workday, SpacesType.TurnDown) else listOf(SpacesType.Workday)

    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        val view = requireView()
        val tabLayout = view.findViewById<TabLayout>(R.id.tabLayout)
        val types = spacesTypes
        // Clearing first keeps a repeated initUI from duplicating the tabs.
        tabLayout.removeAllTabs()
        types.forEach { type ->
            tabLayout.addTab(tabLayout.newTab().setText(TranslationUtil.getString(context, titleOf(type))).setTag(type), false)
        }
        tabLayout.visibility = if (types.size > 1) View.VISIBLE else View.GONE
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                (tab.tag as? SpacesType)?.let { showSpaces(it) }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // The shown type survives recreation through the child fragment that is not hidden.
        val shown = types.firstOrNull { type ->
            childFragmentManager.findFragmentByTag(tagOf(type))?.isHidden == false
        } ?: types.first()
        // Selecting the tab shows its spaces through the listener.
        tabLayout.getTabAt(types.indexOf(shown))?.select()
    }

    private fun showSpaces(type: SpacesType) {
        // A commit after the state is saved would throw, so the switch is skipped.
        if (isStateSaved) return
        val transaction = childFragmentManager.beginTransaction()
        // Hides the fragments of every SpacesType, not just the offered ones, so a turn-down list
        // left from before stays hidden when only Workday is offered.
        SpacesType.values().filter { it != type }
            .mapNotNull { childFragmentManager.findFragmentByTag(tagOf(it)) }
            .forEach { transaction.hide(it) }
        val fragment = childFragmentManager.findFragmentByTag(tagOf(type))
        if (fragment != null) transaction.show(fragment)
        else transaction.add(R.id.spaces_overview_container, SpacesFragment.newInstance(type, arguments?.getBoolean(ARG_FILTER_SPACES_MY) == true), tagOf(type))
        transaction.commit()
    }

    private fun titleOf(type: SpacesType) = when (type) {
        SpacesType.Workday -> R.string.spaces_workday
        SpacesType.TurnDown -> R.string.turndown
    }

    private fun tagOf(type: SpacesType) = "spaces_${type.key}"

    companion object {
        private const val ARG_FILTER_SPACES_MY = "filter_spaces_my"

        /** With filterSpacesMy (the My status tab) the lists show only the spaces assigned to the user. */
        fun newInstance(filterSpacesMy: Boolean) = SpacesOverviewFragment().apply {
            arguments = Bundle().apply { putBoolean(ARG_FILTER_SPACES_MY, filterSpacesMy) }
        }
    }
}
