/*
 * Hosts the main screen on top of BaseUIActivity. onCreate seeds the progress and the restored tab
 * tag, onContentViewCreated sets the API host and wires the toolbar, drawer, tabs, FAB and
 * sub-FABs, and onFirestoreInitialed builds the tabs and drawer from the user's menu items and
 * routes the launch intent. Tab fragments live under fixed tags and are shown or hidden by
 * switchFragment; drawer screens and notification details are stacked over them by openFragment. A
 * back-stack listener recomputes the bottom bar, FAB and toolbar actions from the top fragment.
 * Notification intents wait in pendingIntent until every tab icon has loaded.
 */
package si.peldero.facility.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.Menu
import android.view.MenuItem as OptionsMenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson

import io.reactivex.Observable

import javax.inject.Inject

import si.peldero.common.models.Assignment
import si.peldero.common.models.AssignmentType
import si.peldero.common.models.Event
import si.peldero.common.models.FilterModel
import si.peldero.common.models.MenuData
import si.peldero.common.models.common.AddonType
import si.peldero.common.models.common.AnalyticsKeys
import si.peldero.common.preferences.getAccessToken
import si.peldero.common.preferences.getApiUrl
import si.peldero.common.preferences.getIsDevOptionsVisible
import si.peldero.common.preferences.getSelectedFacilityId
import si.peldero.common.preferences.getUserId
import si.peldero.common.preferences.saveNewUserThatSawShakeDialog
import si.peldero.common.preferences.wasUserAlreadyShownShakeDialog
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.UserAssignmentSettings
import si.peldero.common.utils.UserSettings
import si.peldero.common.utils.with
import si.peldero.facility.DeveloperOptionsActivity
import si.peldero.facility.FacilityApplication
import si.peldero.facility.MenuDrawerItem
import si.peldero.facility.R
import si.peldero.facility.assignment.detailed.AssignmentDetailedActivity
import si.peldero.facility.bottomnavigation.AHBottomNavigation
import si.peldero.facility.common.BaseFragment
import si.peldero.facility.common.BaseUIActivity
import si.peldero.facility.common.BaseUIFragment
import si.peldero.facility.common.FlexWebFragment
import si.peldero.facility.common.ShakeFeatureFullScreenDialog
import si.peldero.facility.drawer.MenuItem
import si.peldero.facility.lofo.details.LoFoDetailsActivity
import si.peldero.facility.notification.NotificationActionReceiver
import si.peldero.facility.notification.NotificationGroup
import si.peldero.facility.notification.NotificationType
import si.peldero.facility.notification.Parameters
import si.peldero.facility.notification.ui.NotificationActivity
import si.peldero.facility.notificationhub.NotificationHubActivity
import si.peldero.facility.noticeboard.NoticeboardListFragment
import si.peldero.facility.spaces.SpacesOverviewFragment
import si.peldero.facility.spaces.SpacesPresenter
import si.peldero.facility.spaces.details.SpaceDetailsFragment
import si.peldero.facility.spaces.filter.SpaceFilterUtil
import si.peldero.facility.spaces.filter.SpacesFilterActivity
import si.peldero.facility.tasks.AssignmentsPresenter
import si.peldero.facility.tasks.BottomNotificationData
import si.peldero.facility.tasks.TasksFragment
import si.peldero.facility.tasks.group.AssignmentGroupActivity
import si.peldero.facility.tasks.add.AddTaskActivity
import si.peldero.facility.ui.SheetLayout
import si.peldero.facility.util.FlashlightUtils
import si.peldero.facility.util.IntercomUtil
import si.peldero.facility.util.getUserLocale
import si.peldero.facility.util.popEntireFragmentBackStack
import si.peldero.facility.util.showIf
import si.peldero.facility.workallocation.WorkAllocationActivity
import si.peldero.network.FacilityInterceptor
import si.peldero.network.api.FacilityApi


/**
 * The main screen: bottom navigation between the assignment lists and the workday spaces, a
 * drawer with the other screens of the user's menu, the add FAB with its task and repair sub-FABs,
 * and the routing of notification taps to the detail screens.
 */
class MainActivity : BaseUIActivity() {

    /**
     * These fields are filled by observableComponent.inject in injectDependencies.
     */
    @Inject
    lateinit var assignmentPresenter: AssignmentsPresenter

    @Inject
    lateinit var facilityInterceptor: FacilityInterceptor

    @Inject
    lateinit var facilityApi: FacilityApi

    /**
     * Items carry only the query, so subscribers do not depend on the relay's String type.
     */
    class SearchQuery(val query: String)

    /**
     * Every read maps the stream returned by searchObservable() into SearchQuery items.
     */
    val searchObservable: Observable<SearchQuery>
        get() = searchObservable().map { SearchQuery(it) }

    /**
     * Runs block once the sheet has closed over the sub-FAB, see SubFabAnimationListener.
     */
    inner class SubFabClickListener(val block: () -> Unit) : View.OnClickListener {
        override fun onClick(view: View) {
            // The sheet's animation listener is replaced on every click, so it always refers to
            // the sub-FAB clicked last.
            sheetLayout.fabAnimationListener = SubFabAnimationListener(this)
            sheetLayout.contractFab()
        }
    }

    /**
     * Set busy in onStartLoading and idle at the end of showData, so it reports idle only once the
     * data is shown.
     */
    private val showDataIdlingResource = MainActivityShowDataIdlingResource()
    /**
     * Start point for the loading-time event. Created at 10 000 ms with data shown at 12 500 ms,
     * showData logs 2 500.
     */
    private val createdAt = SystemClock.elapsedRealtime()
    /**
     * Limits the loading time to one event per activity instance, even when showData runs again.
     */
    private var loadingTimeLogged = false

    /**
     * Lazy, so each view is found on first use, after the content view exists.
     */
    private val drawerLayout: DrawerLayout by lazy { findViewById<DrawerLayout>(R.id.main_drawer_layout) }
    private val bottomNavigation: AHBottomNavigation by lazy { findViewById<AHBottomNavigation>(R.id.bottom_navigation) }
    private val fab: FloatingActionButton by lazy { findViewById<FloatingActionButton>(R.id.fab) }
    private val sheetLayout: SheetLayout by lazy { findViewById<SheetLayout>(R.id.bottom_sheet) }

    private var drawerToggle: ActionBarDrawerToggle? = null
    /**
     * Backing list of drawerAdapter. initDrawer rebuilds it; updateDrawerCount changes rows in
     * place and notifies the adapter.
     */
    private val drawerEntries = mutableListOf<MainDrawerEntry>()
    private val drawerAdapter = MainDrawerAdapter(drawerEntries)

    /**
     * Bottom items in the order they were added, so a tab position maps back to its menu item.
     */
    private val addedBottomItems = mutableListOf<MenuItem>()
    /**
     * The item last marked in the bottom bar; switchFragment compares its tag to avoid selecting
     * the same tab again.
     */
    private var selectedBottomItem: MenuItem? = null
    /**
     * Tag of the tab fragment shown now. It is saved in onSaveInstanceState, so a recreated
     * activity can mark the same tab.
     */
    private var currentFragmentTag: String? = null

    /**
     * A notification intent waits until the start tab is in place, so switching to it does not
     * pop the screen the intent opened.
     */
    private var pendingIntent: Intent? = null
    /**
     * Becomes true only when the last tab is added; until then routeIntent parks the intent in
     * pendingIntent.
     */
    private var bottomNavigationReady = false
    /**
     * Read by onCreateOptionsMenu to add the hub action; only invalidateMenuItems sets it.
     */
    private var showNotificationHub = false

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started.
     */
    private val developerOptionsLauncher = registerForActivityResult(DeveloperOptionsActivity.ResultContract()) { result ->
        result?.let { notifyDeveloperOptionsChanged(it) }
    }

    override val layoutId: Int = R.layout.activity_main

    /**
     * Starts false; updateNavigationState sets it from the top fragment through
     * invalidateMenuItems.
     */
    override var isSearchable = false

    /**
     * The layout brings its own toolbar.
     */
    override fun applyTheme() {
        setTheme(R.style.MainActivityTheme)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the loading indicator started there continues from the
        // login screen's progress.
        progressbar = intent.getFloatExtra(EXTRA_PROGRESS, 0f)
        // Restored before super.onCreate, so addBottomItems can mark the tab whose fragment the
        // fragment manager restores.
        currentFragmentTag = savedInstanceState?.getString(STATE_CURRENT_FRAGMENT_TAG)
        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_CURRENT_FRAGMENT_TAG, currentFragmentTag)
    }

    override fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
        // The presenter is attached right after injection; showData and the drawer's logout row
        // use it later.
        mainActivityPresenter.attachView(this)
    }

    override fun onContentViewCreated() {
        // Opened straight after a restart the realm host is not set yet; the API calls need it.
        facilityInterceptor.setInterceptor(sharedPreferences.getApiUrl())

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // syncState makes the toolbar's drawer icon match whether the drawer is open now.
        drawerToggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.main_drawer_open, R.string.main_drawer_close).also {
            drawerLayout.addDrawerListener(it)
            it.syncState()
        }
        findViewById<RecyclerView>(R.id.main_drawer_list).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = drawerAdapter
        }
        initSearch()

        bottomNavigation.setOnTabSelectedListener(object : AHBottomNavigation.OnTabSelectedListener {
            override fun onTabSelected(position: Int, wasSelected: Boolean): Boolean {
                // Maps a tab position to the item added at that position; an unknown position
                // returns false without navigating.
                val item = addedBottomItems.getOrNull(position) ?: return false
                return selectBottomNavigation(item)
            }
        })

        fab.setOnClickListener { onFabClicked() }
        // A tap on the open sheet outside the sub-FABs closes it.
        sheetLayout.setOnClickListener { sheetLayout.contractFab() }
        findViewById<View>(R.id.add_primary_item_sub_fab).setOnClickListener(SubFabClickListener { addAssignment(AssignmentType.Task) })
        findViewById<View>(R.id.add_secondary_item_sub_fab).setOnClickListener(SubFabClickListener { addAssignment(AssignmentType.Repair) })
        findViewById<TextView>(R.id.primary_item_text).text = TranslationUtil.getString(this, R.string.tasks)
        findViewById<TextView>(R.id.secondary_item_text).text = TranslationUtil.getString(this, R.string.repairs)

        // Every push or pop over the tabs recomputes the bottom bar, FAB and toolbar actions.
        supportFragmentManager.addOnBackStackChangedListener { updateNavigationState() }
    }

    override fun onFirestoreInitialed(savedInstanceState: Bundle?) {
        // A missing user or group gives an empty list: no tabs, and a drawer with only the fixed
        // rows.
        val menuItems = facilityFirestoreService.defaultUser?.userGroup?.menu_items ?: emptyList()
        initBottomNavigation(menuItems, savedInstanceState)
        initDrawer(menuItems)
        // A recreated activity has already routed its intent.
        if (savedInstanceState == null) routeIntent(intent)
    }

    override fun onStartLoading() {
        // Marked busy before the base class starts loading; showData sets it idle again.
        showDataIdlingResource.setIdleState(false)
        super.onStartLoading()
    }

    override fun showData(data: MainActivityData, bundle: Bundle?) {
        super.showData(data, bundle)

        findViewById<TextView>(R.id.main_drawer_realm).text = data.realm.title
        // Missing names are dropped. A first name alone shows just that name, with no trailing
        // space.
        findViewById<TextView>(R.id.main_drawer_user).text =
            listOfNotNull(data.defaultUser.firstname, data.defaultUser.lastname).joinToString(" ")
        findViewById<TextView>(R.id.main_drawer_facility).text = data.defaultUser.userFacility?.title
        updateGuestCount(data.guestCount)

        val userId = sharedPreferences.getUserId()
        // A user new to this device is shown the shake intro once; later shakes ask before the report.
        if (!sharedPreferences.wasUserAlreadyShownShakeDialog(userId)) {
            // commitAllowingStateLoss lets the dialog be added even if showData runs after the
            // state was saved.
            supportFragmentManager.beginTransaction().add(ShakeFeatureFullScreenDialog(), "shakeFeatureDialog").commitAllowingStateLoss()
            // Marked as seen at once, so each user sees the dialog only once on this device.
            sharedPreferences.saveNewUserThatSawShakeDialog(userId)
        }
        // init comes before the observers and the load; invalidateData undoes this with invalidate
        // and stopObservingAssignments.
        assignmentPresenter.assignmentTransformer.init(this)
        assignmentPresenter.assignmentTransformer.observeBottomNotifications { updateBottomNotifications(it) }
        assignmentPresenter.assignmentTransformer.observeErrors { recordNonFatalException(it) }
        // The completion callback is empty; counts and errors arrive through the two observers
        // above.
        assignmentPresenter.assignmentTransformer.loadAssignments(facilityFirestoreService) {}
        (application as FacilityApplication).observeAssignments()
        mainActivityPresenter.observeNotifications(userId)
        mainActivityPresenter.observeNoticeMessages(userId)
        setUrgentAssignmentListener(facilityFirestoreService.urgentAssignmentsObservable)

        // == true because hasMenuItem can return null, and null counts as no Intercom entry.
        if (facilityFirestoreService.hasMenuItem(MenuItem.INTERCOM.tag) == true) {
            IntercomUtil.loginUser(application, this, data.realm, data.defaultUser, getUserLocale(), sharedPreferences)
        }

        if (!loadingTimeLogged) {
            loadingTimeLogged = true
            (application as FacilityApplication).logAnalyticsEvent(
                AnalyticsKeys.Action.LOADING_TIME,
                if (intent.getBooleanExtra(EXTRA_FROM_LOGIN, false)) AnalyticsKeys.Type.LOGIN_LOADING_TIME else AnalyticsKeys.Type.RELOAD_LOADING_TIME
            ) { it.putLong("loading_time_millis", SystemClock.elapsedRealtime() - createdAt) }
        }
        showDataIdlingResource.setIdleState(true)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes intent return the new one, so later reads such as EXTRA_FROM_LOGIN see
        // it.
        setIntent(intent)
        routeIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Paired with pauseSendingAttachment in onPause.
        mainActivityPresenter.retrySendingAttachments()
    }

    override fun onPause() {
        mainActivityPresenter.pauseSendingAttachment()
        super.onPause()
    }

    override fun invalidateData() {
        super.invalidateData()
        assignmentPresenter.assignmentTransformer.invalidate()
        (application as FacilityApplication).stopObservingAssignments()
    }

    /**
     * Back closes layers from the outside in: drawer, then search, then FAB sheet, then the top
     * fragment's own handling, and only then the default back.
     */
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
            return
        }
        if (closeSearchOnBackPressed()) return
        if (sheetLayout.isOpen) {
            sheetLayout.contractFab()
            return
        }
        val params = Bundle().apply { putBoolean("invoke_back_button", true) }
        // A fragment that returns true has taken the back press. The invoke_back_button flag tells
        // it the call comes from back, not from a tab.
        if ((topFragment() as? BaseFragment)?.handleBackPress(this, params) == true) return
        super.onBackPressed()
    }

    // ---- fragments

    fun newAssignmentTasksFragment(): TasksFragment = TasksFragment.newInstance(FilterModel.TASKS)

    fun newAssignmentRepairsFragment(): TasksFragment = TasksFragment.newInstance(FilterModel.REPAIRS)

    fun newAssignmentCommentsFragment(): TasksFragment = TasksFragment.newInstance(FilterModel.COMMENTS)

    fun newSpacesFragment(): SpacesOverviewFragment = SpacesOverviewFragment()

    /**
     * Shows the tab fragment registered under tag, creating it with factory on first use; the other
     * tab fragments are hidden, and screens opened on top of them are popped.
     */
    fun switchFragment(tag: String, factory: () -> Fragment) {
        // Pops every screen stacked over the tabs first, so the tab itself is shown and not a
        // detail opened on it.
        supportFragmentManager.popEntireFragmentBackStack()
        val transaction = supportFragmentManager.beginTransaction()
        // Other tabs are hidden, not removed, so they keep their state.
        TAB_FRAGMENT_TAGS.filter { it != tag }
            .mapNotNull { supportFragmentManager.findFragmentByTag(it) }
            .forEach { transaction.hide(it) }
        val fragment = supportFragmentManager.findFragmentByTag(tag)
        // factory runs only on first use. Switching Tasks, then Spaces, then Tasks again creates
        // one TasksFragment and shows it twice.
        if (fragment != null) transaction.show(fragment) else transaction.add(R.id.fragment_container, factory(), tag)
        // Runs after the transaction is applied, so topFragment already sees the tab just shown.
        transaction.runOnCommit { updateNavigationState() }
        transaction.commitAllowingStateLoss()

        // Set at once although the commit runs later; updateNavigationState compares the top
        // fragment's tag with it.
        currentFragmentTag = tag
        // Keeps the bottom bar in step when the switch does not come from a tab tap, for example
        // from a notification.
        if (selectedBottomItem?.let { tagOf(it) } != tag) selectBottomItem(addedBottomItems.firstOrNull { tagOf(it) == tag })
    }

    /**
     * Opens a screen over the current tab; back returns to the tab.
     */
    private fun openFragment(tag: String, factory: () -> Fragment, args: Bundle? = null) {
        // Every call creates a new fragment, so opening the same screen twice stacks two copies.
        val fragment = factory()
        args?.let { fragment.arguments = it }
        // Hides the visible fragment of the container so only the new one shows; popping the back
        // stack reverses both the add and the hide.
        supportFragmentManager.beginTransaction()
            .apply { supportFragmentManager.fragments.filter { it.id == R.id.fragment_container && !it.isHidden }.forEach { hide(it) } }
            .add(R.id.fragment_container, fragment, tag)
            .addToBackStack(tag)
            .commitAllowingStateLoss()
    }

    /**
     * The newest visible fragment of the container; fragments in other containers, such as
     * dialogs, are ignored.
     */
    private fun topFragment(): Fragment? =
        supportFragmentManager.fragments.lastOrNull { it.id == R.id.fragment_container && !it.isHidden }

    /**
     * Navigates to the tab of item without asking the top fragment first; fragments call this
     * after their own confirmation of leaving.
     */
    fun invokeBottomNavigation(item: MenuItem) {
        // The bar is marked before the switch, so the switch finds the tag already selected and
        // does not mark it again.
        selectBottomItem(item)
        when (item) {
            MenuItem.ASSIGNMENT_TASK -> switchFragment(TAG_TASKS, TasksFragmentFactory(this))
            MenuItem.ASSIGNMENT_REPAIR -> switchFragment(TAG_REPAIRS, RepairsFragmentFactory(this))
            MenuItem.ASSIGNMENT_COMMENTS -> switchFragment(TAG_COMMENTS, CommentsFragmentFactory(this))
            MenuItem.STATUS -> switchFragment(TAG_SPACES, SpacesFragmentFactory(this))
            // This tab is built by a lambda with the my-spaces filter, so it keeps a tag of its
            // own, separate from the full spaces tab.
            MenuItem.STATUS_MY -> switchFragment(TAG_SPACES_MY, { SpacesOverviewFragment.newInstance(filterSpacesMy = true) })
            else -> {}
        }
        (application as FacilityApplication).logAnalyticsEvent(
            AnalyticsKeys.Action.BOTTOM_NAVIGATION_ITEM_CLICKED, AnalyticsKeys.Type.fromValue(item.tag)
        )
    }

    /**
     * The top fragment may keep the user (e.g. unsaved work); it then replays the navigation
     * through invokeBottomNavigation once the user confirms.
     */
    private fun selectBottomNavigation(item: MenuItem): Boolean {
        val params = Bundle().apply { putSerializable("invoke_bottom_menu", item) }
        // Returning false tells the bottom bar the tap was not handled while the fragment decides.
        if ((topFragment() as? BaseFragment)?.handleBackPress(this, params) == true) return false
        invokeBottomNavigation(item)
        return true
    }

    /**
     * Maps tab items to their fragment tags; items that are not tabs give null.
     */
    private fun tagOf(item: MenuItem): String? = when (item) {
        MenuItem.ASSIGNMENT_TASK -> TAG_TASKS
        MenuItem.ASSIGNMENT_REPAIR -> TAG_REPAIRS
        MenuItem.ASSIGNMENT_COMMENTS -> TAG_COMMENTS
        MenuItem.STATUS -> TAG_SPACES
        MenuItem.STATUS_MY -> TAG_SPACES_MY
        else -> null
    }

    private fun selectBottomItem(item: MenuItem?) {
        selectedBottomItem = item
        // An item not added yet, or null, gives -1 and leaves the bar unchanged.
        addedBottomItems.indexOf(item).takeIf { it >= 0 }?.let { bottomNavigation.setCurrentItem(it, false) }
    }

    private fun updateNavigationState() {
        val top = topFragment()
        // With no top fragment the bar shows; otherwise that fragment's check decides.
        bottomNavigation.showIf(top?.let { TopFragmentBottomNavigationCheck(it) } ?: { true })
        // Counts as on a tab only when the top fragment is the tab itself, not a screen opened
        // over it.
        val onTab = top != null && top.tag == currentFragmentTag
        // Screens opened over a tab never show the FAB.
        fab.showIf(if (onTab) fabVisibleCheck(currentFragmentTag) else ({ false }))
        (top as? BaseFragment)?.invalidateToolbarTitle()
        // Sorting, filtering, search and the notification hub belong to the workday spaces tabs; the
        // screens opened over a tab bring their own search and grouping.
        val onSpaces = onTab && currentFragmentTag in SPACES_TAGS
        val uiFragment = top as? BaseUIFragment
        // Search is on for searchable screens and always on the spaces tabs; group-by comes from
        // the fragment alone.
        invalidateMenuItems(onSpaces, onSpaces, uiFragment?.isSearchable == true || onSpaces, uiFragment?.canGroupBy == true, onSpaces)
    }

    /**
     * Sets which toolbar actions the current screen offers and rebuilds the menu.
     */
    fun invalidateMenuItems(isSortable: Boolean, isFilterable: Boolean, isSearchable: Boolean, canGroupBy: Boolean, showNotificationHub: Boolean) {
        this.isSortable = isSortable
        this.isFilterable = isFilterable
        this.isSearchable = isSearchable
        this.canGroupBy = canGroupBy
        this.showNotificationHub = showNotificationHub
        // Rebuilding the menu makes the base menu code and onCreateOptionsMenu read the flags set
        // above.
        invalidateOptionsMenu()
    }

    // ---- bottom navigation

    private fun initBottomNavigation(menuItems: List<MenuData>, savedInstanceState: Bundle?) {
        // Keeps selectable items with a matching tag, drops repeats, then sorts. The tags task,
        // task and status give Tasks and Spaces once each.
        val bottomItems = menuItems.mapNotNull { data -> MenuItem.values().find { it.tag == data.tag && it.selectable } }
            .distinct()
            .sortedWith(BottomNavigationSortOrderComparator())
        // StatusMy adds its tab without opening a fragment, so it cannot be the start tab.
        val startItems = bottomItems.filter { it != MenuItem.STATUS_MY }
        // The default-flagged entry starts if it is a start candidate; otherwise the first sorted
        // candidate does. A default of STATUS_MY falls back to the first other tab.
        val startItem = menuItems.firstOrNull { it.isDefault }?.let { data -> startItems.find { it.tag == data.tag } }
            ?: startItems.firstOrNull()
        val colorBlue = ContextCompat.getColor(this, R.color.main_tab_blue)
        val actions = bottomItems.mapNotNull { item ->
            // Only the start tab switches to its fragment; the others get a state so they are
            // just added.
            val state = if (item == startItem) savedInstanceState else (savedInstanceState ?: Bundle())
            val action: ((Drawable) -> Unit)? = when (item) {
                MenuItem.ASSIGNMENT_TASK -> TasksNavigationAction(item, this, this, colorBlue, state, bottomItems)
                MenuItem.ASSIGNMENT_REPAIR -> RepairsNavigationAction(item, this, this, colorBlue, state, bottomItems)
                MenuItem.ASSIGNMENT_COMMENTS -> CommentsNavigationAction(item, this, this, colorBlue, state, bottomItems)
                MenuItem.STATUS -> SpacesNavigationAction(item, this, this, colorBlue, state, bottomItems)
                MenuItem.STATUS_MY -> StatusMyNavigationAction(item, this, this, colorBlue, state, bottomItems)
                else -> null
            }
            // Items without an action get no tab and are left out of the chain.
            action?.let { item to it }
        }
        // When tags repeat, the later entry's icon wins.
        val icons = menuItems.associate { it.tag to it.icon }
        // Starts the icon chain at index 0; each step calls the next one.
        addBottomItems(actions, 0, icons)
    }

    /**
     * Icons load one after the other, so the tabs keep their sort order.
     */
    private fun addBottomItems(actions: List<Pair<MenuItem, (Drawable) -> Unit>>, index: Int, icons: Map<String?, String?>) {
        // An index past the last action ends the chain, and the tabs are complete.
        val (item, action) = actions.getOrNull(index) ?: run {
            // A recreated activity keeps its fragment; its tab is selected again here.
            currentFragmentTag?.let { tag -> selectBottomItem(selectedBottomItem ?: addedBottomItems.firstOrNull { tagOf(it) == tag }) }
            // Intents may be handled only from now on; counts that arrived early are applied to
            // the tabs now in place.
            bottomNavigationReady = true
            bottomNotificationData?.let { updateBottomNotifications(it) }
            pendingIntent?.let {
                // Cleared before handling, so the same intent is not handled twice.
                pendingIntent = null
                handleIntent(it)
            }
            return
        }
        // The next item is added from inside this callback, so tabs appear in sort order even when
        // icons load at different speeds.
        loadIcon(icons[item.tag]) { drawable ->
            addedBottomItems.add(item)
            action(drawable)
            addBottomItems(actions, index + 1, icons)
        }
    }

    private fun loadIcon(icon: String?, block: (Drawable) -> Unit) {
        // A null icon makes Glide fail the load, which leads to the error drawable or the
        // placeholder.
        Glide.with(this).load(icon).into(object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) = block(resource)

            override fun onLoadFailed(errorDrawable: Drawable?) {
                // Success and failure both call block, so a bad icon does not stop the tab chain.
                block(errorDrawable ?: ContextCompat.getDrawable(this@MainActivity, R.drawable.ic_placeholder)!!)
            }

            // The target keeps no reference to the drawable, so there is nothing to release here.
            override fun onLoadCleared(placeholder: Drawable?) {}
        })
    }

    /** The latest counts; they can arrive before the tabs are added. */
    private var bottomNotificationData: BottomNotificationData? = null

    private fun updateBottomNotifications(data: BottomNotificationData) {
        // Stored even before the tabs exist; addBottomItems applies it once they do.
        bottomNotificationData = data
        setBottomCount(MenuItem.ASSIGNMENT_TASK, data.primaryTaskNotificationCount, data.secondaryTasksNotificationCount)
        setBottomCount(MenuItem.ASSIGNMENT_REPAIR, data.primaryRepairsNotificationCount, data.secondaryRepairsNotificationCount)
        // Comments have no secondary count, so the drawer row shows none.
        setBottomCount(MenuItem.ASSIGNMENT_COMMENTS, data.commentedNotificationCount, 0)
    }

    private fun setBottomCount(item: MenuItem, primary: Int, secondary: Int) {
        // The tab badge shows only the primary count, while the drawer row shows both. A primary
        // of 3 sets "3"; 0 sets no text.
        addedBottomItems.indexOf(item).takeIf { it >= 0 }?.let { bottomNavigation.setNotification(countText(primary), it) }
        updateDrawerCount(item.identifier, primary, secondary)
    }

    // ---- drawer

    private fun initDrawer(menuItems: List<MenuData>) {
        // Rebuilt from scratch, so calling this again does not duplicate rows.
        drawerEntries.clear()
        menuItems.sortedWith(DrawerOrderComparator()).forEach { data ->
            val item = MenuItem.values().find { it.tag == data.tag } ?: return@forEach
            // An entry without a title shows its tag.
            val title = data.title ?: item.tag
            when (item) {
                // Tab screens in the drawer go through selectBottomNavigation, so the top fragment
                // can hold the user just as on a tab tap.
                MenuItem.STATUS, MenuItem.STATUS_MY, MenuItem.ASSIGNMENT_TASK, MenuItem.ASSIGNMENT_REPAIR, MenuItem.ASSIGNMENT_COMMENTS ->
                    addDrawerEntry(item.identifier, title, data.icon) { selectBottomNavigation(item) }
                MenuItem.QUESTIONNAIRES -> addDrawerEntry(item.identifier, title, data.icon) {
                    openFragment(TAG_QUESTIONNAIRES, QuestionnaireOverviewFactory)
                }
                MenuItem.MINIBAR -> addDrawerEntry(item.identifier, title, data.icon) { openConsumptionOverview(AddonType.MINIBAR) }
                MenuItem.LAUNDRY -> addDrawerEntry(item.identifier, title, data.icon) { openConsumptionOverview(AddonType.LAUNDRY) }
                MenuItem.COSMETICS -> addDrawerEntry(item.identifier, title, data.icon) { openConsumptionOverview(AddonType.COSMETICS) }
                MenuItem.ASSIGN -> addDrawerEntry(item.identifier, title, data.icon) {
                    WorkAllocationActivity.newInstance(this, REQUEST_WORK_ALLOCATION)
                }
                MenuItem.URGENT_ASSIGNMENT -> addDrawerEntry(item.identifier, title, data.icon) { showUrgentAssignments() }
                MenuItem.LOST_AND_FOUND -> addDrawerEntry(item.identifier, title, data.icon) { openFragment(TAG_LOST_AND_FOUND, DrawerLofoFactory) }
                MenuItem.GUEST -> addDrawerEntry(item.identifier, title, data.icon) { openFragment(TAG_GUESTS, DrawerGuestsFactory) }
                MenuItem.SOP, MenuItem.MANAGEMENT_DASHBOARD -> addDrawerEntry(item.identifier, title, data.icon) {
                    // Each web page gets its own back-stack tag from its menu tag; webPageUri puts
                    // the access token into the address.
                    openFragment("fragment_web_${item.tag}", DrawerSopOrDashboardWebFactory, FlexWebFragment.generateArgs(webPageUri(item.tag), title))
                }
                MenuItem.CLEANING_TIMES_DASHBOARD -> addDrawerEntry(item.identifier, title, data.icon) {
                    openFragment("fragment_web_${item.tag}", DrawerCleaningTimesWebFactory, FlexWebFragment.generateArgs(webPageUri(item.tag), title))
                }
                MenuItem.INTERCOM -> addDrawerEntry(item.identifier, title, data.icon) { IntercomUtil.displayMessenger() }
                // The flashlight row has a switch and no click action. Its checked state is read
                // only when the drawer is built.
                MenuItem.FLASHLIGHT -> addDrawerEntry(item.identifier, title, data.icon, MenuDrawerItem(
                    switchChecked = FlashlightUtils.isFlashEnabled(),
                    switchListener = { _, isChecked -> if (isChecked) FlashlightUtils.enable(this) else FlashlightUtils.disable(this) }
                ), null)
                MenuItem.NOTICEBOARD -> addDrawerEntry(item.identifier, title, data.icon) { openFragment(TAG_NOTICEBOARD, DrawerNoticeboardFactory) }
                // Screens this build has no target for stay out of the drawer.
                else -> {}
            }
        }
        // The fixed rows follow the menu items in this order: notification hub, developer options
        // when enabled, and logout.
        addDrawerEntry(IDENTIFIER_NOTIFICATION_HUB, TranslationUtil.getString(this, R.string.main_notification_hub), R.drawable.ic_bell_empty) {
            NotificationHubActivity.newInstance(this, UserSettings.canSeeNotificationLogs())
        }
        if (sharedPreferences.getIsDevOptionsVisible()) {
            addDrawerEntry(IDENTIFIER_DEVELOPER_OPTIONS, TranslationUtil.getString(this, R.string.main_developer_options), R.drawable.ic_question_mark) {
                developerOptionsLauncher.launch(null)
            }
        }
        addDrawerEntry(IDENTIFIER_LOGOUT, TranslationUtil.getString(this, R.string.main_logout), R.drawable.ic_return) {
            startLoading()
            mainActivityPresenter.logout(this, null, false)
        }
        // A full refresh, because the list was rebuilt.
        drawerAdapter.notifyDataSetChanged()
    }

    private fun addDrawerEntry(identifier: Long, title: String, icon: Any?, onClick: () -> Unit) =
        addDrawerEntry(identifier, title, icon, MenuDrawerItem(), onClick)

    /**
     * Every row closes the drawer before its action runs; a null action only closes it.
     */
    private fun addDrawerEntry(identifier: Long, title: String, icon: Any?, item: MenuDrawerItem, onClick: (() -> Unit)?) {
        drawerEntries.add(MainDrawerEntry(identifier, title, icon, item) {
            drawerLayout.closeDrawer(GravityCompat.START)
            onClick?.invoke()
        })
    }

    private fun updateDrawerCount(identifier: Long, primary: Int, secondary: Int = 0) {
        // An identifier without a row, such as a guest count for a user without a guest entry, is
        // ignored.
        val index = drawerEntries.indexOfFirst { it.identifier == identifier }.takeIf { it >= 0 } ?: return
        drawerEntries[index].item.apply {
            primaryNotificationCount = countText(primary)
            secondaryNotificationCount = countText(secondary)
            secondaryNotificationTintResId = R.color.red
        }
        drawerAdapter.notifyItemChanged(index)
    }

    /**
     * Zero or a negative count gives no text; 4 gives "4".
     */
    private fun countText(count: Int) = if (count > 0) count.toString() else ""

    private fun webPageUri(path: String): Uri = Uri.Builder().scheme("https")
        .authority(Uri.parse("https://${sharedPreferences.getApiUrl()}").authority)
        .appendPath(path)
        .appendQueryParameter("authCode", sharedPreferences.getAccessToken())
        .build()

    private fun openConsumptionOverview(addonType: AddonType) {
        // The add-on type reaches the fragment as the serializable argument addonType.
        openFragment(TAG_CONSUMPTION_OVERVIEW, ConsumptionOverviewFactory, Bundle().apply { putSerializable("addonType", addonType) })
    }

    private fun showUrgentAssignments() {
        openFragment(TAG_URGENT, { TasksFragment.newInstance(FilterModel.URGENT) })
    }

    /**
     * Guests have only a primary count; the secondary one is cleared.
     */
    override fun updateGuestCount(count: Int) = updateDrawerCount(MenuItem.GUEST.identifier, count)

    override fun updateNotificationsCount(count: Int) = updateDrawerCount(IDENTIFIER_NOTIFICATION_HUB, count)

    override fun updateNoticeboardMessagesCount(count: Int) = updateDrawerCount(MenuItem.NOTICEBOARD.identifier, count)

    override fun onShowNotificationActivity(event: Event) {
        NotificationActivity.show(this, event.type, System.currentTimeMillis())
    }

    // ---- FAB

    private fun fabVisibleCheck(tag: String?): () -> Boolean = when (tag) {
        // Each tab has its own visibility check; any other tag never shows the FAB.
        TAG_TASKS -> AddTaskAllowedCheck
        TAG_REPAIRS -> FabRepairVisible
        TAG_COMMENTS -> FabTaskOrRepairVisibleOnComments
        TAG_SPACES, TAG_SPACES_MY -> FabTaskOrRepairVisibleOnSpaces
        else -> ({ false })
    }

    private fun onFabClicked() {
        // A second tap on the FAB closes the open sheet instead of adding.
        if (sheetLayout.isOpen) {
            sheetLayout.contractFab()
            return
        }
        val canAddTasks = UserAssignmentSettings.canAddAssignment(AssignmentType.Task)
        val canAddRepairs = UserAssignmentSettings.canAddAssignment(AssignmentType.Repair)
        // The task and repair lists add their own type directly. Elsewhere, both rights open the
        // sheet, one right adds that type at once, and neither does nothing.
        when {
            currentFragmentTag == TAG_TASKS -> addAssignment(AssignmentType.Task)
            currentFragmentTag == TAG_REPAIRS -> addAssignment(AssignmentType.Repair)
            canAddTasks && canAddRepairs -> {
                // Inside this branch both flags are true, so all four views are shown.
                findViewById<View>(R.id.add_primary_item_sub_fab).showIf(TaskActionsCanAddTasksFab(canAddTasks))
                findViewById<View>(R.id.primary_item_text).showIf(TaskActionsCanAddTasksLabel(canAddTasks))
                findViewById<View>(R.id.add_secondary_item_sub_fab).showIf(TaskActionsCanAddRepairsFab(canAddRepairs))
                findViewById<View>(R.id.secondary_item_text).showIf(TaskActionsCanAddRepairsLabel(canAddRepairs))
                sheetLayout.expandFab()
            }
            canAddTasks -> addAssignment(AssignmentType.Task)
            canAddRepairs -> addAssignment(AssignmentType.Repair)
        }
    }

    private fun addAssignment(type: AssignmentType) {
        (application as FacilityApplication).logAnalyticsEvent(
            AnalyticsKeys.Action.ADD,
            AnalyticsKeys.Type.fromAssignmentType(type),
            if (currentFragmentTag in SPACES_TAGS) AnalyticsKeys.SubType.FROM_WORKDAY_FAB else AnalyticsKeys.SubType.FROM_LIST
        )
        AddTaskActivity.start(this, type)
    }

    // ---- toolbar actions

    override fun showSort(anchorView: View) {
        // Sorting applies only to the spaces tabs.
        if (currentFragmentTag !in SPACES_TAGS) return
        (application as FacilityApplication).logAnalyticsEvent(AnalyticsKeys.WORKDAY_SORT_ICON_CLICKED)
        SpacesSortingDialog().apply { arguments = SpacesSortingDialog.generateArgs(SpacesPresenter.sortOrder, anchorView) }
            .show(supportFragmentManager, "spaces_sorting_dialog")
    }

    override fun isSortActive(): Boolean = currentFragmentTag in SPACES_TAGS && SpacesPresenter.isSortActive

    /** The group/sort screen's choice applies to the assignment lists. */
    private val groupByLauncher = registerForActivityResult(AssignmentGroupActivity.ResultContract()) { result ->
        result ?: return@registerForActivityResult
        // The choice is kept as shared state on AssignmentsPresenter; groupBy and sort then
        // re-apply it, and the menu is refreshed to show the active state.
        AssignmentsPresenter.groupBy = result.groupBy
        AssignmentsPresenter.sortOrder = result.sortOrder
        AssignmentsPresenter.showOnlyParent = result.showOnlyParent
        groupBy()
        sort()
        invalidateOptionsMenu()
    }

    override fun showGroupBy(anchorView: View) {
        (application as FacilityApplication).logAnalyticsEvent(AnalyticsKeys.ASSIGNMENT_GROUP_BY_ICON_CLICKED)
        groupByLauncher.launch(AssignmentGroupActivity.IntentParams(AssignmentsPresenter.groupBy, AssignmentsPresenter.sortOrder, AssignmentsPresenter.showOnlyParent))
    }

    /**
     * Active whenever the grouping differs from the default.
     */
    override fun isGroupByActive(): Boolean = AssignmentsPresenter.groupBy != AssignmentsPresenter.GROUP_BY_DEFAULT

    override fun showFilter() {
        (application as FacilityApplication).logAnalyticsEvent(AnalyticsKeys.WORKDAY_FILTER_CLICKED)
        // The result comes back in onActivityResult under REQUEST_SPACES_FILTER.
        SpacesFilterActivity.start(this, REQUEST_SPACES_FILTER)
    }

    override fun isFilterActive(): Boolean = SpaceFilterUtil.isFilterActive(sharedPreferences.getSelectedFacilityId())

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a confirmed filter (RESULT_OK) re-filters; a cancel leaves the list unchanged.
        if (requestCode == REQUEST_SPACES_FILTER && resultCode == Activity.RESULT_OK) {
            filter()
            invalidateOptionsMenu()
            (application as FacilityApplication).logAnalyticsEvent(AnalyticsKeys.WORKDAY_FILTER_CONFIRMED)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The base menu is built first; the hub action is added only while showNotificationHub is
        // set, which happens on the spaces tabs.
        val result = super.onCreateOptionsMenu(menu)
        if (menu != null && showNotificationHub) {
            menu.add(Menu.NONE, R.id.main_notification_hub, Menu.NONE, TranslationUtil.getString(this, R.string.main_notification_hub)).apply {
                setIcon(R.drawable.ic_bell_empty)
                setShowAsAction(OptionsMenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }
        return result
    }

    override fun onOptionsItemSelected(item: OptionsMenuItem): Boolean {
        // The drawer toggle gets the home button first.
        if (drawerToggle?.onOptionsItemSelected(item) == true) return true
        if (item.itemId == R.id.main_notification_hub) {
            (application as FacilityApplication).logAnalyticsEvent(AnalyticsKeys.WORKDAY_NOTIFICATION_ICON_CLICKED)
            NotificationHubActivity.newInstance(this, UserSettings.canSeeNotificationLogs())
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // ---- intents

    private fun routeIntent(intent: Intent?) {
        // Before the tabs are complete only the latest intent is kept; an earlier pending one is
        // replaced.
        if (bottomNavigationReady) handleIntent(intent) else pendingIntent = intent
    }

    private fun handleIntent(intent: Intent?) {
        // Actions not listed here return early, and their action is not cleared.
        when (intent?.action) {
            NotificationActionReceiver.ACTION_CONTENT, ACTION_NOTIFICATION_GROUP_CONTENT -> {
                // An unknown type string gives null, and nothing opens, although the action is
                // still cleared.
                val type = NotificationType.values().find { it.type == intent.getStringExtra(NotificationActionReceiver.EXTRA_TYPE) }
                val params = intent.getStringExtra(NotificationActionReceiver.EXTRA_PARAMS)?.let {
                    Gson().fromJson(it, Parameters::class.java)
                }
                val fromSummary = intent.getBooleanExtra(NotificationActionReceiver.EXTRA_FROM_SUMMARY, false)
                // A missing notification id is read as 0.
                if (type != null) showNotificationContent(type, params, intent.getIntExtra(NotificationActionReceiver.EXTRA_ID, 0), fromSummary)
            }
            ACTION_URGENT_ASSIGNMENTS -> showUrgentAssignments()
            else -> return
        }
        // Routed once; a later recreation must not open the screen again.
        intent?.action = null
    }

    /**
     * A summary (group) tap opens the list the notifications belong to, a single one its detail
     * screen.
     */
    private fun showNotificationContent(type: NotificationType, params: Parameters?, notificationId: Int, fromSummary: Boolean) {
        val application = application as FacilityApplication
        when (type.group) {
            NotificationGroup.Space -> {
                val spaceId = params?.spaceId
                // A summary tap, or a notification without a space id, opens the spaces tab.
                if (fromSummary || spaceId == null) invokeBottomNavigation(MenuItem.STATUS)
                else {
                    application.logAnalyticsEvent(AnalyticsKeys.Action.OPEN_DETAILS, AnalyticsKeys.Type.SPACE,
                        AnalyticsKeys.SubType.FROM_NOTIFICATION, SpaceDetailedParams(spaceId))
                    openFragment(SpaceDetailsFragment.TAG, SpaceDetailedFragmentFactory,
                        Bundle().apply { putLong(SpaceDetailsFragment.ARGS_SPACE_ID, spaceId) })
                }
            }
            // When AddonType gives null for the id, nothing opens.
            NotificationGroup.Consumption -> AddonType[params?.consumptionTypeId]?.let { openConsumptionOverview(it) }
            NotificationGroup.Assignment, NotificationGroup.AssignmentUrgent, NotificationGroup.Escalation -> {
                val assignmentType = Assignment.getType(params?.assignmentType)
                val deleted = type == NotificationType.AssignmentDelete || type == NotificationType.AssignmentDeleteSpace
                // Summaries, deletions and incomplete parameters fall back to a list. A deleted
                // repair opens the repairs tab; a type that cannot be read opens tasks.
                if (fromSummary || deleted || assignmentType == null || (params?.assignmentId == null && params?.dataId == null)) {
                    invokeBottomNavigation(if (assignmentType == AssignmentType.Repair) MenuItem.ASSIGNMENT_REPAIR else MenuItem.ASSIGNMENT_TASK)
                } else {
                    application.logAnalyticsEvent(AnalyticsKeys.Action.OPEN_DETAILS, AnalyticsKeys.Type.ASSIGNMENT,
                        AnalyticsKeys.SubType.FROM_NOTIFICATION, AssignmentDetailedParams(assignmentType))
                    AssignmentDetailedActivity.newInstance(this, params?.dataId, params?.assignmentId, assignmentType)
                }
            }
            NotificationGroup.LostAndFound -> {
                val lostAndFoundId = params?.lostAndFoundId
                if (fromSummary || lostAndFoundId == null) openFragment(TAG_LOST_AND_FOUND, DrawerLofoFactory)
                else {
                    application.logAnalyticsEvent(AnalyticsKeys.Action.OPEN_DETAILS, AnalyticsKeys.Type.LOST_AND_FOUND,
                        AnalyticsKeys.SubType.FROM_NOTIFICATION, LostAndFoundDetailedParams)
                    LoFoDetailsActivity.newInstance(this, lostAndFoundId)
                }
            }
            // Only noticeboard messages are routed in this group, and the notification id doubles
            // as the notice id.
            NotificationGroup.Other -> if (type == NotificationType.NoticeboardMessage) {
                if (fromSummary) openFragment(TAG_NOTICEBOARD, DrawerNoticeboardFactory)
                else {
                    application.logAnalyticsEvent(AnalyticsKeys.Action.OPEN_DETAILS, AnalyticsKeys.Type.BROADCAST_MESSAGE,
                        AnalyticsKeys.SubType.FROM_NOTIFICATION, NoticeDetailedParams(notificationId.toLong()))
                    openFragment(TAG_NOTICE_DETAILED, NoticeDetailedFragmentFactory, NoticeboardListFragment.generateArgs(notificationId.toLong()))
                }
            }
            else -> {}
        }
    }

    companion object {
        private const val EXTRA_PROGRESS = "extra_progress"
        private const val EXTRA_FROM_LOGIN = "extra_from_login"
        private const val STATE_CURRENT_FRAGMENT_TAG = "main_current_fragment_tag"
        private const val ACTION_URGENT_ASSIGNMENTS = "ACTION_URGENT_ASSIGNMENTS"
        private const val ACTION_NOTIFICATION_GROUP_CONTENT = "ACTION_NOTIFICATION_GROUP_CONTENT"

        /**
         * Request codes for startActivityForResult; only REQUEST_SPACES_FILTER is checked in
         * onActivityResult.
         */
        private const val REQUEST_SPACES_FILTER = 1
        private const val REQUEST_WORK_ALLOCATION = 2

        private const val TAG_TASKS = "fragment_assignment_tasks"
        private const val TAG_REPAIRS = "fragment_assignment_repairs"
        private const val TAG_COMMENTS = "fragment_assignment_comments"
        private const val TAG_SPACES = "fragment_workday_spaces"
        private const val TAG_SPACES_MY = "fragment_workday_spaces_my"
        private val SPACES_TAGS = listOf(TAG_SPACES, TAG_SPACES_MY)
        /**
         * Every tab tag; switchFragment hides every tag in this list except the one it shows.
         */
        private val TAB_FRAGMENT_TAGS = listOf(TAG_TASKS, TAG_REPAIRS, TAG_COMMENTS) + SPACES_TAGS

        private const val TAG_URGENT = "fragment_assignment_urgent"
        private const val TAG_QUESTIONNAIRES = "fragment_questionnaires"
        private const val TAG_CONSUMPTION_OVERVIEW = "fragment_consumption_overview"
        private const val TAG_LOST_AND_FOUND = "fragment_lost_and_found"
        private const val TAG_GUESTS = "fragment_guests"
        private const val TAG_NOTICEBOARD = "fragment_noticeboard"
        private const val TAG_NOTICE_DETAILED = "fragment_notice_detailed"

        // Drawer rows that are not menu items; MenuItem identifiers run from 5800.
        private const val IDENTIFIER_NOTIFICATION_HUB = 5901L
        private const val IDENTIFIER_DEVELOPER_OPTIONS = 5902L
        private const val IDENTIFIER_LOGOUT = 5903L

        /**
         * Starts the main screen but does not finish the caller; the login screen finishes itself
         * after calling this.
         */
        fun newInstance(activity: Activity, progress: Float, fromLogin: Boolean) {
            activity.startActivity(
                Intent(activity, MainActivity::class.java)
                    .putExtra(EXTRA_PROGRESS, progress)
                    .putExtra(EXTRA_FROM_LOGIN, fromLogin)
            )
        }

        /**
         * Started from the application context, so it needs a task of its own; an open main
         * screen is brought to the front.
         */
        fun getUrgentIntent(context: Context): Intent =
            Intent(context, MainActivity::class.java)
                .setAction(ACTION_URGENT_ASSIGNMENTS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK.with(Intent.FLAG_ACTIVITY_SINGLE_TOP).with(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }
}
