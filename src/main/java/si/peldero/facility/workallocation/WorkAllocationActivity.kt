/*
 * Hosts the work-assignment screen: a tabbed pager of work allocation pages with search, a spaces
 * filter and a reset menu action. Setup happens in onFirestoreInitialed, which builds the pager,
 * spaces the tabs, sets the toolbar and starts search. The filter round trip starts
 * SpacesFilterActivity with request code 1 and, on an OK result, reapplies filtering and rebuilds
 * the menu. The reset menu item pushes true into a relay that other code reads through
 * resetObservable.
 */
package si.peldero.facility.workallocation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import si.peldero.common.preferences.getSelectedFacilityId
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.BaseUIActivity
import si.peldero.facility.spaces.filter.SpaceFilterUtil
import si.peldero.facility.spaces.filter.SpacesFilterActivity
import si.peldero.facility.util.dip

class WorkAllocationActivity : BaseUIActivity() {

    /**
     * A PublishRelay never terminates and only reaches current subscribers, so a reset fired
     * before anyone subscribes is lost.
     */
    private val resetRelay = PublishRelay.create<Boolean>()

    override val layoutId = R.layout.activity_work_allocation
    override var isFilterable: Boolean = true
    override var isSearchable: Boolean = true

    companion object {
        /**
         * Despite the name it returns nothing; it starts the activity for a result with an empty
         * extras bundle.
         */
        fun newInstance(activity: Activity, requestCode: Int) {
            val args = Bundle()
            val intent = Intent(activity, WorkAllocationActivity::class.java)
            intent.putExtras(args)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    override fun onFirestoreInitialed(savedInstanceState: Bundle?) {
        val view_pager = findViewById<ViewPager>(R.id.view_pager)
        val tab_layout = findViewById<TabLayout>(R.id.tab_layout)
        view_pager.adapter = SpaceWorkAllocationPagerAdapter(this, supportFragmentManager)
        tab_layout.setupWithViewPager(view_pager)
        // With fewer than two pages the tab strip is hidden, since one tab offers no choice.
        if ((view_pager.adapter as SpaceWorkAllocationPagerAdapter).count < 2)  tab_layout.visibility = View.GONE

        val margin = dip(4)
        for (i in 0 until tab_layout.tabCount) {
            // Tab views live in the TabLayout's first child, the strip, so each index i is looked
            // up there rather than on the TabLayout itself.
            val tab = (tab_layout.getChildAt(0) as ViewGroup).getChildAt(i)
            val layoutParamsMarginParams = tab.layoutParams as ViewGroup.MarginLayoutParams
            layoutParamsMarginParams.setMargins(margin, 20, margin, 20)
            tab.requestLayout()
        }
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = TranslationUtil.getString(this, R.string.assign_work)

        initSearch()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.let {
            menuInflater.inflate(R.menu.main_work_allocation, menu)
            // The reset icon is tinted white; the safe calls skip tinting if the item or its icon
            // is missing.
            menu.findItem(R.id.cleanup_reset)?.icon?.setTint(ContextCompat.getColor(this, R.color.bg_white))
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.cleanup_reset -> {
                resetRelay.accept(true)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Group-by and sort are not offered on this screen, so these overrides do nothing.
     */
    override fun showGroupBy(anchor: View) {}

    override fun showSort(anchor: View) {}

    /**
     * Filter state is read per facility, using the facility currently selected in shared
     * preferences.
     */
    override fun isFilterActive(): Boolean = SpaceFilterUtil.isFilterActive(sharedPreferences.getSelectedFacilityId())

    override fun showFilter() {
        // Request code 1 here must match the check in onActivityResult, or a confirmed filter is
        // never applied.
        SpacesFilterActivity.start(this, 1)
        (application as FacilityApplication).logAnalyticsEvent("WORK_ALLOCATION_FILTER_ICON_CLICKED")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled filter screen leaves the current filtering and menu unchanged.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            filter()
            // The menu is rebuilt after the filter changes.
            invalidateOptionsMenu()
            (application as FacilityApplication).logAnalyticsEvent("WORK_ALLOCATION_FILTER_CONFIRMED")
        }
    }

    /**
     * Exposes the relay only as an Observable, so callers can listen for resets but not emit them.
     */
    fun resetObservable(): Observable<Boolean> {
        return resetRelay
    }
}
