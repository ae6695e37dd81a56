/*
 * Hosts the notification hub: a tabbed ViewPager whose pages come from
 * NotificationsHubPagerAdapter, and a fragment container that takes its place for space details.
 * The EXTRA_SHOW_LOGS flag, set by newInstance, decides whether the tabs and the search action are
 * wired up. When it is on, text typed into the search view goes into a relay that subscribers
 * reach through getSearchObservable. The public show* methods open details. Space details swap the
 * pager for an in-activity fragment and clear isOnMainScreen, which onBackPressed uses to swap
 * back. Consumption, assignment and lost-and-found details start other activities.
 */
package si.peldero.facility.notificationhub

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.HorizontalScrollView

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import com.jakewharton.rxrelay2.PublishRelay

import io.reactivex.Observable

import si.peldero.common.models.Assignment
import si.peldero.common.models.LofoType
import si.peldero.common.models.Settings
import si.peldero.common.models.common.AddonType
import si.peldero.common.models.common.AnalyticsKeys
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.assignment.detailed.AssignmentDetailedActivity
import si.peldero.facility.common.BaseDetailsActivity
import si.peldero.facility.consumption.details.ConsumptionDetailsActivity
import si.peldero.facility.lofo.details.LoFoDetailsActivity
import si.peldero.facility.searchview.MaterialSearchView
import si.peldero.facility.spaces.details.SpaceDetailsFragment
import si.peldero.facility.util.showFragment

class NotificationHubActivity: BaseDetailsActivity() {

    /**
     * True while the pager is visible; showSpaceDetails sets it false and back navigation restores
     * it.
     */
    private var isOnMainScreen = true
    private lateinit var searchItem: MenuItem
    /**
     * As a PublishRelay it keeps no last value, so a subscriber only sees queries typed after it
     * subscribes.
     */
    private var searchRelay: PublishRelay<String> = PublishRelay.create()

    override val layoutId: Int = R.layout.activity_notification_hub

    private val searchView: MaterialSearchView by lazy {
        findViewById<MaterialSearchView>(R.id.searchView)
    }

    override fun getScreenTitle(): String = TranslationUtil.getString(this, R.string.notifications)

    private val fragment_container: View by lazy { findViewById(R.id.fragment_container) }
    private val view_pager_container: View by lazy { findViewById(R.id.view_pager_container) }
    private val view_pager: ViewPager by lazy { findViewById(R.id.view_pager) }
    private val tab_layout: TabLayout by lazy { findViewById(R.id.tab_layout) }

    /**
     * Read once on first use; a missing intent or extras yields false.
     */
    private val showLogs: Boolean by lazy {
        intent?.extras?.getBoolean("EXTRA_SHOW_LOGS") ?: false
    }

    override fun onBackPressed() {
        if (isOnMainScreen)
            super.onBackPressed()
        else {
            // The views are swapped before popping the back stack, so the pager is visible again
            // as the details fragment leaves.
            fragment_container.visibility = View.INVISIBLE
            view_pager_container.visibility = View.VISIBLE
            isOnMainScreen = true
            supportFragmentManager.popBackStack()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar Up button takes the same path as back, so from space details it returns
            // to the pager instead of closing the activity.
            android.R.id.home -> {
                onBackPressed()
                false
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun showSpaceDetails(
        spaceId: Long,
        openCleannessDialog: Boolean = false,
        isTrackingSpaceCheck: Boolean = false,
        documentRefId: String? = null
    ) {
        val bundle = Bundle()
        bundle.putLong("spaceId", spaceId)
        bundle.putBoolean("openCleannessDialog", openCleannessDialog)
        // Both flags need the pre-space-dialog group, and at most one can be true. For example,
        // with the group present, isTrackingSpaceCheck=false gives isRoomView true and progress
        // false. Without the group, both are false.
        bundle.putBoolean(
            "isRoomView",
            !isTrackingSpaceCheck && Settings.containsGroup(Settings.groups_show_pre_space_dialog)
        )
        bundle.putBoolean(
            "isTrackingSpaceCheckProgress",
            isTrackingSpaceCheck && Settings.containsGroup(Settings.groups_show_pre_space_dialog)
        )

        bundle.putString("urgent_assignment_document_ref_id", documentRefId)

        (application as FacilityApplication).logAnalyticsEvent(
            AnalyticsKeys.Action.OPEN_DETAILS,
            AnalyticsKeys.Type.SPACE,
            AnalyticsKeys.SubType.FROM_NOTIFICATION_HUB
        ) { params ->
            params.putLong("space_id", spaceId)
        }

        showFragment(
            SpaceDetailsFragment.newInstance(),
            "SpaceDetails",
            true,
            bundle,
            null
        )

        // This runs after the fragment is shown, and clearing isOnMainScreen makes the next back
        // press restore the pager instead of finishing.
        fragment_container.visibility = View.VISIBLE
        view_pager_container.visibility = View.INVISIBLE
        isOnMainScreen = false
    }

    fun showSpaceConsumption(
        spaceId: Long,
        addonType: AddonType,
        closeViewAfter: Boolean = false,
        overrideSpaceAssignment: String? = null
    ){
        // Opens consumption as its own activity, so the pager and isOnMainScreen stay as they are.
        ConsumptionDetailsActivity.newInstance(this, addonType, spaceId, closeViewAfter, 0, overrideSpaceAssignment)
    }

    fun showAssignmentDetailed(documentReferenceId: String, type: String) {
        // If the type string does not resolve, the block is skipped and nothing is logged or
        // opened.
        Assignment.getType(type)?.let { assType ->
            (application as FacilityApplication).logAnalyticsEvent(
                AnalyticsKeys.Action.OPEN_DETAILS,
                AnalyticsKeys.Type.ASSIGNMENT,
                AnalyticsKeys.SubType.FROM_NOTIFICATION_HUB
            ) { params ->
                params.putString("assignment_type", assType.value)
            }

            AssignmentDetailedActivity.newInstance(
                this,
                documentReferenceId,
                null,
                assType
            )
        }
    }

    /**
     * Always logs the lost-and-found type as LOST, whatever the referenced document is.
     */
    fun showLostAndFoundDetailed(documentReferenceId: String) {
        (application as? FacilityApplication)?.logAnalyticsEvent(
            AnalyticsKeys.Action.OPEN_DETAILS,
            AnalyticsKeys.Type.LOST_AND_FOUND,
            AnalyticsKeys.SubType.FROM_NOTIFICATION_HUB
        ) { params ->
            params.putString("lofo_type", LofoType.LOST.value)
        }

        LoFoDetailsActivity.newInstance(
            this,
            documentReferenceId
        )
    }

    override fun initUI(bundle: Bundle?) {
        // The adapter receives the showLogs flag, so the set of pages can differ with it.
        view_pager.adapter = NotificationsHubPagerAdapter(supportFragmentManager, this, view_pager, showLogs)
        tab_layout.setupWithViewPager(view_pager)
        tab_layout.tabTextColors = ContextCompat.getColorStateList(this, R.color.notification_tab_colors)
        if (showLogs) {
            findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(object:ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {}

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                override fun onPageSelected(position: Int) {
                    // The search action is shown only while the page at index 1 is selected, and
                    // leaving that page closes any open search.
                    val showSearchAction = position == 1
                    searchItem.isVisible = showSearchAction
                    if (!showSearchAction) {
                        searchView.closeSearch()
                    }

                    // Forces the pager to refresh its pages on every page change.
                    findViewById<ViewPager>(R.id.view_pager).adapter?.notifyDataSetChanged()
                }
            })

        } else {
            // Without logs the tabs are hidden and no page listener is attached.
            findViewById<HorizontalScrollView>(R.id.tab_layout).visibility = View.GONE
        }
    }

    /**
     * Exposed as an Observable, so callers can subscribe but cannot push queries.
     */
    fun getSearchObservable(): Observable<String> {
        return searchRelay
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_notification_hub, menu)

        // searchItem is set even when showLogs is false, but only the logs path binds the search
        // view to it.
        searchItem = menu.findItem(R.id.action_search)
        if (showLogs) {
            searchView.setMenuItem(menu.findItem(R.id.action_search))
            searchView.setVoiceSearch(true)
            searchView.setInputType(InputType.TYPE_CLASS_TEXT)
            searchView.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
                // Submitting does nothing extra, because every text change, including clearing to
                // an empty string, already goes to the relay.
                override fun onQueryTextSubmit(query: String) = true

                override fun onQueryTextChange(query: String): Boolean {
                    searchRelay.accept(query)
                    return true
                }
            })
        }

        return true
    }

    companion object {
        /**
         * Starts the activity directly and returns nothing; showLogs travels as the
         * EXTRA_SHOW_LOGS boolean extra.
         */
        fun newInstance(context: Context, showLogs: Boolean) {
            val intent = Intent(context, NotificationHubActivity::class.java)
            intent.putExtra("EXTRA_SHOW_LOGS", showLogs)
            context.startActivity(intent)
        }
    }
}
