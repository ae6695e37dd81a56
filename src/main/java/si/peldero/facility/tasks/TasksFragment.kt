/*
 * Shows assignments as pager tabs grouped by the presenter's current grouping, with totals of
 * completed and uncompleted items on each tab. The presenter supplies a full list through
 * showAssignments or incremental changes through batchAssignmentChange. Both edit the
 * assignmentDataItems map inside blocks launched on the fragment's own dispatcher, and the batch
 * path then rebuilds the tab list with calculateTabList and hands it to the pager adapter. Child
 * pages report their own counts back through a fragment result, which updates the matching tab.
 * Views and the tab mediator live from onViewCreated to onDestroyView, while the dispatcher is
 * closed only in onDestroy.
 */
package si.peldero.facility.tasks

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import javax.inject.Inject
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import si.peldero.common.models.Assignment
import si.peldero.common.models.AssignmentType
import si.peldero.common.models.FilterModel
import si.peldero.common.models.common.AnalyticsKeys
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.UserAssignmentSettings
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.newSingleThreadDispatcher
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.BaseActivity
import si.peldero.facility.common.BaseUIFragment
import si.peldero.facility.tasks.add.AddTaskActivity
import si.peldero.facility.tasks.list.AssignmentDataItem
import si.peldero.network.api.ChangeType

class TasksFragment : BaseUIFragment(), AssignmentContract.View {

    companion object {
        /**
         * The filter model and optional space id go into the arguments bundle, so the filterModel
         * and spaceId getters can read them back after the fragment is recreated; the tag string
         * comes from the filter type.
         */
        fun newInstance(filterModel: FilterModel, spaceId: Long? = null) = TasksFragment().apply {
            arguments = Bundle().apply {
                putString("facility.argFragmentTag", filterModel.filterType.tag)
                putSerializable("args_filter_model", filterModel)
                putSerializable("spaceId", spaceId)
            }
        }

        /**
         * Orders tabs by ascending id; for example Priority tabs with ids 3, 1, 2 come out as 1,
         * 2, 3, and an unknown tab with id -1 sorts first.
         */
        private val DEFAULT_SORT_COMPARATOR = compareBy<TasksTabItem> { it.id }
        private val TITLE_COMPARATOR: Comparator<TasksTabItem> = TitleComparator
    }

    @Inject
    lateinit var assignmentsPresenter: AssignmentsPresenter

    /**
     * Translated unknown label for unknown tabs; falls back to "?" when the fragment has no
     * context at first use, and whichever value is computed first is kept.
     */
    private val unknownText by lazy { context?.let { TranslationUtil.getString(it, R.string.unknown) } ?: "?" }
    /**
     * Created with the fragment and closed in onDestroy; every edit of assignmentDataItems in this
     * class runs in a block launched on it.
     */
    private val dispatcher: ExecutorCoroutineDispatcher = newSingleThreadDispatcher()
    /**
     * Starts from the grouping active at construction; onNewSort and onNewGroupBy compare it with
     * a freshly chosen comparator, and both candidates are the two companion values.
     */
    private var sortComparator: Comparator<TasksTabItem> = getSortComparator()
    /**
     * Keyed by assignmentDocumentReferenceId, so an added or updated item replaces any earlier
     * entry with the same id.
     */
    private val assignmentDataItems = mutableMapOf<String, AssignmentDataItem>()

    internal var tabLayout: TabLayout? = null
    internal var viewPager: ViewPager2? = null
    internal var tabMediator: TabLayoutMediator? = null
    private var addBtn: FloatingActionButton? = null
    internal var loadingMessage: TextView? = null

    override fun getLayoutId() = R.layout.fragment_tasks
    override val isSortable: Boolean = true
    override val canGroupBy = true

    /**
     * The Default and Assignee groupings order tabs by title; every other grouping orders them by
     * id.
     */
    private fun getSortComparator(): Comparator<TasksTabItem> = when (AssignmentsPresenter.groupBy) {
        AssignmentsPresenter.GroupBy.Default,
        AssignmentsPresenter.GroupBy.Assignee -> TITLE_COMPARATOR
        else -> DEFAULT_SORT_COMPARATOR
    }

    /**
     * Called by the mediator for each tab; the tab item styles the tab view and returns a height,
     * and the tab layout height is rewritten only when it differs from the current one.
     */
    internal fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        // Without a tab item the tab layout falls back to wrapping its content
        val tabLayoutHeight = getTabItem(position)?.updateTabView(tab) ?: ViewGroup.LayoutParams.WRAP_CONTENT
        // Reassigning layoutParams makes the view request a new layout, so the takeIf check skips
        // that when many tabs report the same height.
        tabLayout?.layoutParams
            ?.takeIf { it.height != tabLayoutHeight }
            ?.let { interimLayout ->
                interimLayout.height = tabLayoutHeight
                tabLayout?.layoutParams = interimLayout
            }
    }

    /**
     * Non-null cast: throws if the arguments bundle or the filter entry is absent, so the fragment
     * must be created through newInstance.
     */
    internal val filterModel: FilterModel
        get() = arguments?.getSerializable("args_filter_model") as FilterModel

    /**
     * Safe cast, so a missing or null spaceId entry gives null.
     */
    internal val spaceId: Long?
        get() = arguments?.getSerializable("spaceId") as? Long

    /**
     * The presenter is injected first and only then given this view, since attachView needs the
     * injected instance.
     */
    override fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
        assignmentsPresenter.attachView(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewPager = view.findViewById(R.id.viewPager)
        tabLayout = view.findViewById(R.id.tabLayout)
        loadingMessage = view.findViewById(R.id.loadingMessage)
        addBtn = view.findViewById(R.id.button_add)

        // The mediator is built only when both the pager and the tab layout exist; autoRefresh is
        // false, so tabs are not rebuilt automatically when the adapter's data changes. It is only
        // created here, and onDestroyView detaches it.
        viewPager
            ?.also { vp ->
                tabLayout?.also { tl ->
                    tabMediator = TabLayoutMediator(tl, vp, false) { tab: TabLayout.Tab, position: Int ->
                        onConfigureTab(tab, position)
                    }
                }
            }

        // Set up a listener to listen for result and update relevant tab
        childFragmentManager.setFragmentResultListener("child_fragment_request_key", this, { key, bundle ->
            if (key == "child_fragment_request_key") {
                // A child page reports its tab id with its item count and its uncompleted and
                // completed counts; any missing key reads as 0.
                val tabId: Long = bundle.getLong("extra_child_fragment_tab_id")
                val tabAdapterItemCount: Int = bundle.getInt("extra_child_fragment_adapter_count")
                val tabNotificationUncompleteCount: Int = bundle.getInt("extra_child_fragment_uncompleted_count")
                val tabNotificationCompletedCount: Int = bundle.getInt("extra_child_fragment_completed_count")

                // If the tab list has been rebuilt and this id no longer exists, the result is
                // dropped.
                val tabItem: TasksTabItem = getTabItem(tabId) ?: return@setFragmentResultListener
                val tabItemPosition: Int = getTabItemPosition(tabId) ?: return@setFragmentResultListener
                tabLayout?.getTabAt(tabItemPosition)?.also { tab ->
                    tabItem.updateTabCount(
                        tab,
                        tabAdapterItemCount,
                        tabNotificationUncompleteCount,
                        tabNotificationCompletedCount
                    )
                }
                // The loading message is hidden only when the reporting page is the one currently
                // shown, so a background page finishing first leaves it visible.
                viewPager?.takeIf { vp -> vp.currentItem == tabItemPosition }?.also {
                    loadingMessage?.visibility = View.GONE
                }
            }
        })

        super.onViewCreated(view, savedInstanceState)
    }

    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        val currentFilter = filterModel
        // The loading text stays visible until a child result for the current page hides it in the
        // listener set up in onViewCreated.
        loadingMessage?.let { lm ->
            lm.text = TranslationUtil.getString(lm.context, R.string.loading)
            lm.visibility = View.VISIBLE
        }

        // Asks the presenter to start observing; showAssignments and batchAssignmentChange are
        // this view's entry points for the data.
        assignmentsPresenter.observeAssignments()

        // ViewPager2 keeps this many pages on each side of the current one built, so their child
        // fragments stay alive while off screen.
        viewPager?.offscreenPageLimit = 7
        // Launches the adapter rebuild on the dispatcher, so the tabs can appear after initUI
        // returns.
        switchAdapter()
        tabLayout?.also { tl ->
            var tabVisibility = View.VISIBLE
            // Each list filter maps to the assignment type its add button creates. The calendar
            // filter hides both the add button and the tabs, and any other filter hides only the
            // button.
            when (currentFilter) {
                FilterModel.WORK_ORDERS -> updateFloatingButton(AssignmentType.Task)
                FilterModel.REQUESTS -> updateFloatingButton(AssignmentType.Repair)
                FilterModel.FLAWS -> updateFloatingButton(AssignmentType.FlawCleaning)
                FilterModel.CALENDAR -> {
                    updateFloatingButton()
                    tabVisibility = View.GONE
                }
                else -> updateFloatingButton()
            }
            tl.visibility = tabVisibility
        }
        // Both subscriptions are disposed again in onDestroyView.
        sortSubscribe()
        groupBySubscribe()
    }

    override fun invalidateToolbarTitle() {
        (activity as? BaseActivity)?.also { it.title = TranslationUtil.getString(it, filterModel.filterType.titleResId) }
    }

    /**
     * The comparator depends only on the grouping, so a sort change that leaves the grouping
     * within the same comparator choice rebuilds nothing; only a real change swaps the comparator
     * and rebuilds the adapter.
     */
    override fun onNewSort() {
        val newSortComparator = getSortComparator()
        if (sortComparator != newSortComparator) {
            sortComparator = newSortComparator
            switchAdapter()
        }
    }

    /**
     * Unlike onNewSort, the adapter is always rebuilt, because the tab keys change with the
     * grouping even when the comparator does not, for example going from Priority to Date.
     */
    override fun onNewGroupBy() {
        val newSortComparator = getSortComparator()
        if (sortComparator != newSortComparator) {
            sortComparator = newSortComparator
        }
        switchAdapter()
    }

    override fun onDestroyView() {
        // Teardown mirrors onViewCreated: subscriptions are disposed, the mediator is detached and
        // every view reference is cleared. A block still running on the dispatcher then finds
        // viewPager null and skips the adapter refresh.
        sortDispose()
        groupByDispose()
        tabMediator?.detach()
        tabMediator = null
        viewPager = null
        tabLayout = null
        loadingMessage = null
        addBtn = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Closed here rather than in onDestroyView because the dispatcher is created once per
        // fragment instance and outlives the view.
        dispatcher.close()
        super.onDestroy()
    }

    override fun onNewFilter() {}

    override fun onNewSearch(searchText: String) {}

    private fun updateFloatingButton(assignmentType: AssignmentType? = null) {
        // The button is shown only when a type is given and UserAssignmentSettings allows adding
        // it; a null or refused type hides it. A click logs an add event and opens AddTaskActivity
        // for that type with the current spaceId.
        assignmentType?.takeIf(UserAssignmentSettings::canAddAssignment)
            ?.also { type ->
                addBtn?.setOnClickListener {
                    activity?.also { activity ->
                        (activity.application as? FacilityApplication)?.logAnalyticsEvent(
                            AnalyticsKeys.Action.ADD,
                            AnalyticsKeys.Type.fromAssignmentType(type),
                            AnalyticsKeys.SubType.FROM_ROOM_LIST
                        )
                        AddTaskActivity.start(activity, type, spaceId = spaceId)
                    }
                }
                addBtn?.show()
            }
            ?: run {
                addBtn?.hide()
            }
    }

    /**
     * Launched on the same dispatcher as the map edits in showAssignments and
     * batchAssignmentChange.
     */
    private fun switchAdapter() {
        launchOn(dispatcher) {
            switchAdapterCoroutine()
        }
    }

    /**
     * Builds new tab items on each call from assignmentDataItems and fills their counts through
     * updateTab, then returns them sorted.
     */
    internal suspend fun calculateTabList(): List<TasksTabItem> {
        // Creating map to keep uniqueness and apply easy access if entry already exists.
        val masterTabMap = mutableMapOf<Long, TasksTabItem>()
        val groupBy = AssignmentsPresenter.groupBy
        when (groupBy) {
            // The tabs here come from the filter's sub-filters, not from the data; each sub-filter
            // tab then counts every data item it matches. For example, three items of which two
            // match sub-filter A give tab A a total of 2.
            AssignmentsPresenter.GroupBy.Default -> {
                filterModel.subFilterList.forEach {
                    // Get tab item from map
                    // Create new tab if it does not exist. The tab takes the sub-filter's id, and
                    // its title is looked up from titleResId using the fragment's context.
                    masterTabMap.addTab(
                        id = it.id,
                        onMissing = {
                            TasksTabItem(
                                id = it.id, filterModel = filterModel,
                                title = TranslationUtil.getString(requireContext(), it.titleResId),
                                spaceId = spaceId, groupBy = groupBy
                            )
                        },
                        onExists = { tab ->
                            assignmentDataItems.values.forEach { item ->
                                updateTab(tab, item)
                            }
                        }
                    )
                }
            }
            // Items with the same priority share one tab; two items of priority 2 create tab 2 on
            // the first item and bring its total to 2 on the second.
            AssignmentsPresenter.GroupBy.Priority -> {
                // Priority is both the numeric id and the key; null unless the tab matches the item.
                assignmentDataItems.forEach { data ->
                    masterTabMap.addTab(
                        id = data.value.priority.toLong(),
                        onMissing = {
                            TasksTabItem(data.value.priority.toLong(), filterModel, data.value.priorityText, null, spaceId, null, groupBy, data.value.priority)
                                .takeIf { it.matchesItem(data.value) }
                        },
                        onExists = { tab -> updateTab(tab, data.value) }
                    )
                }
            }
            // Each item can feed two tabs, one keyed by its month range start and one by its
            // created day, both in the same map, so equal keys would share a single tab.
            AssignmentsPresenter.GroupBy.Date -> {
                assignmentDataItems.forEach { data ->
                    masterTabMap.addTab(
                        id = data.value.createdMonthRangeFrom,
                        onMissing = {
                            TasksTabItem(data.value.createdMonthRangeFrom, filterModel, data.value.createdMonthText, null, spaceId, null, groupBy, null, data.value.createdMonthRangeFrom, data.value.createdMonthRangeTo)
                                .takeIf { it.matchesItem(data.value) }
                        },
                        onExists = { tab -> updateTab(tab, data.value) }
                    )
                    masterTabMap.addTab(
                        id = data.value.createdDay,
                        onMissing = {
                            TasksTabItem(data.value.createdDay, filterModel, data.value.createdDayOfWeekText, data.value.createdDayOfMonth.toString(), spaceId, null, groupBy, data.value.createdDay)
                                .takeIf { it.matchesItem(data.value) }
                        },
                        onExists = { tab -> updateTab(tab, data.value) }
                    )
                }
            }
            // An item with a due month adds to that month tab, and separately its due day picks a
            // day tab, or the shared -1 tab titled "?" when there is no due day. An item with a
            // month but no day therefore counts in both the month tab and the -1 tab.
            AssignmentsPresenter.GroupBy.DueDate -> {
                assignmentDataItems.forEach { data ->
                    data.value.dueMonthRangeFrom
                        ?.also { key ->
                            masterTabMap.addTab(
                                id = key,
                                onMissing = {
                                    TasksTabItem(key, filterModel, data.value.dueMonthText, null, spaceId, null, groupBy, null, key, data.value.dueMonthRangeTo)
                                        .takeIf { it.matchesItem(data.value) }
                                },
                                onExists = { tab -> updateTab(tab, data.value) }
                            )
                        }
                    data.value.dueDay
                        ?.let { key ->
                            // dueDay is both the tab id and its key; null is returned when the
                            // tab does not match the item.
                            masterTabMap.addTab(
                                id = key,
                                onMissing = {
                                    TasksTabItem(key, filterModel, data.value.dueDayOfWeekText, data.value.dueDayOfMonth?.toString(), spaceId, null, groupBy, key)
                                        .takeIf { it.matchesItem(data.value) }
                                },
                                onExists = { tab -> updateTab(tab, data.value) }
                            )
                        }
                        ?: run {
                            masterTabMap.addTab(
                                id = -1L,
                                onMissing = { generateUnknownTab(groupBy, "?") },
                                onExists = { tab -> updateTab(tab, data.value) }
                            )
                        }
                }
            }
            // Same scheme as DueDate, using the future month range and the future day.
            AssignmentsPresenter.GroupBy.FutureDate -> {
                assignmentDataItems.forEach { data ->
                    data.value.futureMonthRangeFrom
                        ?.also { key ->
                            // The tab id is the range start, and the range end comes from the
                            // item.
                            masterTabMap.addTab(
                                id = key,
                                onMissing = {
                                    TasksTabItem(key, filterModel, data.value.futureMonthText, null, spaceId, null, groupBy, null, key, data.value.futureMonthRangeTo)
                                        .takeIf { it.matchesItem(data.value) }
                                },
                                onExists = { tab -> updateTab(tab, data.value) }
                            )
                        }
                    data.value.futureDay
                        ?.let { key ->
                            masterTabMap.addTab(
                                id = key,
                                onMissing = {
                                    TasksTabItem(key, filterModel, data.value.futureDayOfWeekText, data.value.futureDayOfMonth?.toString(), spaceId, null, groupBy, key)
                                        .takeIf { it.matchesItem(data.value) }
                                },
                                onExists = { tab -> updateTab(tab, data.value) }
                            )
                        }
                        ?: run {
                            masterTabMap.addTab(
                                id = -1L,
                                onMissing = { generateUnknownTab(groupBy, "?") },
                                onExists = { tab -> updateTab(tab, data.value) }
                            )
                        }
                }
            }
            // Items without a code fall into the -1 tab, titled with the translated unknown text
            // rather than "?".
            AssignmentsPresenter.GroupBy.Code -> {
                assignmentDataItems.forEach { data ->
                    data.value.codeId
                        ?.let { key ->
                            // The code is both the tab id and its key; the tab is kept only if it
                            // matches the item.
                            masterTabMap.addTab(
                                id = key,
                                onMissing = {
                                    TasksTabItem(key, filterModel, data.value.codeText, null, spaceId, null, groupBy, key)
                                        .takeIf { it.matchesItem(data.value) }
                                },
                                onExists = { tab -> updateTab(tab, data.value) }
                            )
                        }
                        ?: run {
                            masterTabMap.addTab(
                                id = -1L,
                                onMissing = { generateUnknownTab(groupBy) },
                                onExists = { tab -> updateTab(tab, data.value) }
                            )
                        }
                }
            }
            // An item with several assignees is counted in each assignee's tab; a null assignee
            // map sends it to the unknown tab, while an empty map adds it to no tab.
            AssignmentsPresenter.GroupBy.Assignee -> {
                assignmentDataItems.forEach { data ->
                    data.value.assignees
                        ?.also { map ->
                            map.forEach { entry ->
                                masterTabMap.addTab(
                                    id = entry.key,
                                    onMissing = {
                                        TasksTabItem(entry.key, filterModel, entry.value, null, spaceId, null, groupBy, entry.key)
                                            .takeIf { it.matchesItem(data.value) }
                                    },
                                    onExists = { tab -> updateTab(tab, data.value) }
                                )
                            }
                        }
                        ?: run {
                            masterTabMap.addTab(
                                id = -1L,
                                onMissing = { generateUnknownTab(groupBy) },
                                onExists = { tab -> updateTab(tab, data.value) }
                            )
                        }
                }
            }
            // One tab per assignment state, keyed by the state's numeric value.
            AssignmentsPresenter.GroupBy.State -> {
                assignmentDataItems.forEach { data ->
                    masterTabMap.addTab(
                        id = data.value.state.value,
                        onMissing = {
                            TasksTabItem(data.value.state.value, filterModel, data.value.assignmentStateText, null, spaceId, null, groupBy, data.value.state.value)
                                .takeIf { it.matchesItem(data.value) }
                        },
                        onExists = { tab -> updateTab(tab, data.value) }
                    )
                }
            }
        }

        // Map values are ordered with the comparator chosen for the current grouping, so the pager
        // order follows getSortComparator.
        return masterTabMap.values
            .sortedWith(sortComparator)
    }

    /**
     * Replaces the whole map on the dispatcher; unlike batchAssignmentChange, it does not rebuild
     * the tab list itself.
     */
    override fun showAssignments(assignmentList: List<Assignment>, dataItemList: List<AssignmentDataItem>) {
        launchOn(dispatcher) {
            this@TasksFragment.assignmentDataItems.clear()
            this@TasksFragment.assignmentDataItems.putAll(dataItemList.map { it.assignmentDocumentReferenceId to it })
        }
    }

    override fun batchAssignmentChange(listDataChanges: List<AssignmentContract.AssignmentDataChange>) {
        // ITEM_ADDED and ITEM_UPDATED both upsert by assignmentDocumentReferenceId, and a change with no
        // dataItem is skipped. ITEM_REMOVED deletes by documentReferenceId.
        launchOn(dispatcher) {
            // Changes apply in list order, and change types other than these three are ignored.
            listDataChanges.forEach {
                when (it.changeType) {
                    ChangeType.ITEM_ADDED -> {
                        it.dataItem?.also { item ->
                            assignmentDataItems[item.assignmentDocumentReferenceId] = item
                        }
                    }
                    ChangeType.ITEM_UPDATED -> {
                        it.dataItem?.also { item ->
                            assignmentDataItems[item.assignmentDocumentReferenceId] = item
                        }
                    }
                    ChangeType.ITEM_REMOVED -> {
                        assignmentDataItems.remove(it.documentReferenceId)
                    }
                    else -> {}
                }
            }

            // Refresh tab
            (viewPager?.adapter as? TasksPagerAdapter)?.also { adapter ->
                adapter.updateTabList(calculateTabList())
            }
        }
    }

    /**
     * Position lookup used by onConfigureTab; returns null until a TasksPagerAdapter is installed.
     */
    internal fun getTabItem(position: Int): TasksTabItem? {
        return if (viewPager?.adapter is TasksPagerAdapter) {
            (viewPager?.adapter as TasksPagerAdapter)?.getItem(position)
        } else {
            null
        }
    }

    /**
     * Lookup by tab id, used when a child page reports its counts.
     */
    private fun getTabItem(tabId: Long): TasksTabItem? {
        return if (viewPager?.adapter is TasksPagerAdapter) {
            (viewPager?.adapter as TasksPagerAdapter)?.getItem(tabId)
        } else {
            null
        }
    }

    private fun getTabItemPosition(tabId: Long): Int? {
        return if (viewPager?.adapter is TasksPagerAdapter) {
            (viewPager?.adapter as TasksPagerAdapter)?.getItemPosition(tabId)
        } else {
            null
        }
    }

    /**
     * Items that don't match leave the tab untouched. DONE and ARCHIVED count as completed, and
     * every other state counts as uncompleted. The total is bumped either way.
     */
    private fun updateTab(tabItem: TasksTabItem, dataItem: AssignmentDataItem) {
        if (tabItem.matchesItem(dataItem)) {
            tabItem.notificationCount = tabItem.notificationCount + 1
            when (dataItem.state) {
                Assignment.State.DONE,
                Assignment.State.ARCHIVED -> tabItem.notificationCompletedCount = tabItem.notificationCompletedCount + 1
                else -> tabItem.notificationUncompletedCount = tabItem.notificationUncompletedCount + 1
            }
        }
    }

    /**
     * Id -1 matches the key the grouping branches use for their unknown tab; the title defaults to
     * unknownText, while DueDate and FutureDate pass "?" instead.
     */
    private fun generateUnknownTab(groupBy: AssignmentsPresenter.GroupBy, returnText: String = unknownText): TasksTabItem {
        return TasksTabItem(id = -1, filterModel = filterModel, title = returnText, groupBy = groupBy)
    }

    /**
     * Gets the tab for id, creating it with onMissing and storing it only when onMissing returns
     * non-null, then runs onExists on it, so the item that creates a tab is counted too. When
     * onMissing returns null, nothing is stored and the result is null, and a later item with the
     * same id tries to create the tab again.
     */
    private fun MutableMap<Long, TasksTabItem>.addTab(
        id: Long,
        onMissing: () -> TasksTabItem?,
        onExists: (TasksTabItem) -> Unit
    ): Unit? {
        val item = this[id] ?: onMissing()?.also { this[id] = it }
        return item?.let(onExists)
    }

    override fun showSpaceDirtyDialog(assignmentDocumentReferenceId: String, state: Assignment.State) {}

    override fun showSubAssignmentsNotCompletedDialog() {}

    override fun logAnalyticsEvent(assignment: Assignment, state: Assignment.State) {}

    override fun showError(cause: Throwable) {}
}
