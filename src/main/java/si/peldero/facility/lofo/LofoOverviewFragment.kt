/*
 * Builds the lost and found tabs in initUI from tabTypes. A ViewPager2 adapter creates one
 * LofoListFragment per type, and a TabLayoutMediator labels each tab through tabTitle. tabCounts
 * keeps the last count each list reported through updateTabCounter and adds it to the tab title.
 * View references are set before the base class's onViewCreated runs. onDestroyView drops them all
 * again, while tabCounts stays on the fragment.
 */
package si.peldero.facility.lofo

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.PopupMenu

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import si.peldero.common.models.LofoListType
import si.peldero.common.models.LofoType
import si.peldero.common.models.Settings
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.BaseActivity
import si.peldero.facility.common.BaseUIFragment
import si.peldero.facility.lofo.add.AddLofoActivity
import si.peldero.facility.lofo.list.LofoListFragment
import si.peldero.facility.tasks.UpdateTabCounter

/**
 * Lost and found: the reports in the tabs all / lost / found, each a LofoListFragment that reports
 * its count back through UpdateTabCounter. The add button opens AddLofoActivity with the type of
 * the open tab; on the all tab the type is picked first.
 */
class LofoOverviewFragment : BaseUIFragment(), UpdateTabCounter {

    private val tabTypes = listOf(LofoListType.ALL, LofoListType.LOST, LofoListType.FOUND)
    /**
     * Keyed by tab position, so counts outlive a rebuilt view and label the new tabs.
     */
    private val tabCounts = mutableMapOf<Int, Int>()

    private var tabLayout: TabLayout? = null
    private var viewPager: ViewPager2? = null
    private var tabMediator: TabLayoutMediator? = null
    private var addBtn: FloatingActionButton? = null

    override fun getLayoutId() = R.layout.lofo_overview_fragment

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        tabLayout = view.findViewById(R.id.tab_layout)
        viewPager = view.findViewById(R.id.view_pager)
        addBtn = view.findViewById(R.id.button_add)
        super.onViewCreated(view, savedInstanceState)
    }

    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        val pager = viewPager ?: return
        // A limit equal to the page count keeps all three lists created, so each can report its
        // count without being visited first.
        pager.offscreenPageLimit = tabTypes.size
        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = tabTypes.size
            override fun createFragment(position: Int): Fragment = LofoListFragment.newInstance(tabTypes[position], position)
        }
        tabLayout?.let { tabs ->
            tabMediator = TabLayoutMediator(tabs, pager) { tab: TabLayout.Tab, position: Int -> tab.text = tabTitle(context, position) }
                .also { it.attach() }
        }
        addBtn?.apply {
            visibility = if (Settings.containsGroup(Settings.groups_can_not_add_lostfound)) View.GONE else View.VISIBLE
            setOnClickListener { onAddClicked(it) }
        }
    }

    override fun onNewSort() {}
    override fun onNewFilter() {}
    override fun onNewGroupBy() {}
    override fun onNewSearch(query: String) {}

    override fun invalidateToolbarTitle() {
        (activity as? BaseActivity)?.also { it.title = TranslationUtil.getString(it, R.string.lost_and_found) }
    }

    private fun tabTitle(context: Context, position: Int): String {
        val title = TranslationUtil.getString(context, tabTypes[position].titleResId)
        // With a reported count of 3, a title T becomes "T (3)"; with no count reported yet, the
        // title is used as it is.
        return tabCounts[position]?.let { "$title ($it)" } ?: title
    }

    /**
     * The count is stored before any check, so a later tabTitle call still picks it up. The method
     * returns null when there is no context or no such tab, and Unit once the title is rewritten.
     */
    override fun updateTabCounter(tabItemId: Int, taskCount: Int): Unit? {
        tabCounts[tabItemId] = taskCount
        val context = context ?: return null
        return tabLayout?.getTabAt(tabItemId)?.let { it.text = tabTitle(context, tabItemId) }
    }

    private fun onAddClicked(anchor: View) {
        // The all tab has a null type, and so does an out-of-range position, so both open the type
        // menu; a missing pager counts as position 0.
        val type = tabTypes.getOrNull(viewPager?.currentItem ?: 0)?.type
        if (type != null) {
            openAddLofo(type)
        } else {
            PopupMenu(anchor.context, anchor).apply {
                // Each item's id and order are the LofoType's type value, and the click listener
                // uses that id to find the type again.
                LofoType.values().forEach { menu.add(0, it.type, it.type, TranslationUtil.getString(anchor.context, it.titleResId)) }
                setOnMenuItemClickListener { item ->
                    LofoType.values().firstOrNull { it.type == item.itemId }?.let { openAddLofo(it) }
                    true
                }
            }.show()
        }
    }

    private fun openAddLofo(type: LofoType) {
        // The result goes to the host activity's onActivityResult under REQUEST_ADD_LOFO, not to
        // this fragment, because the activity starts the screen.
        AddLofoActivity.startFoResult(requireActivity(), REQUEST_ADD_LOFO, type, null)
    }

    override fun onDestroyView() {
        // The mediator is detached and the adapter cleared before the references are dropped, so
        // the old pager and tabs keep no links to this fragment.
        tabMediator?.detach()
        tabMediator = null
        viewPager?.adapter = null
        addBtn?.setOnClickListener(null)
        tabLayout = null
        viewPager = null
        addBtn = null
        super.onDestroyView()
    }

    companion object {
        const val REQUEST_ADD_LOFO = 7328
    }
}
