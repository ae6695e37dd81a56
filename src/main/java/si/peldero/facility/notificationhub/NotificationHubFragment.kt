/*
 * Shows the user's event notifications as a list split into unseen and seen sections, and sends a
 * tapped notification to the matching screen of NotificationHubActivity. The presenter is attached
 * during injection and loads notifications in onStart. It then calls back showNotifications, which
 * rebuilds the item list and diffs it into the adapter. Read status goes back through the
 * presenter, either for one event on click or for all unseen events through the unseen header. A
 * scroll listener, registered only between onResume and onPause, asks the presenter for the next
 * page once the end of the list is reached.
 */
package si.peldero.facility.notificationhub

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.FastItemAdapter
import com.mikepenz.fastadapter.diff.FastAdapterDiffUtil
import si.peldero.common.models.AssignmentTag
import si.peldero.common.models.Event
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.preferences.getUserId
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.BaseFragment
import si.peldero.facility.notification.NotificationActionReceiver
import si.peldero.facility.notification.NotificationGroup
import si.peldero.facility.notification.Parameters
import si.peldero.facility.notification.ui.Notification
import si.peldero.facility.notification.ui.NotificationItem
import si.peldero.facility.ui.NotificationHubDivider
import si.peldero.facility.util.getDateLocale
import si.peldero.network.api.FacilityFirestoreService
import javax.inject.Inject

class NotificationHubFragment : BaseFragment() {

    @Inject
    lateinit var service: FacilityFirestoreService

    @Inject
    lateinit var presenter: NotificationHubPresenter

    /**
     * Read lazily on first use and then fixed for the fragment's lifetime; it decides which events
     * count as read.
     */
    private val userId: Long by lazy {
        sharedPreferences.getUserId()
    }

    private val languageId: String by lazy {
        sharedPreferences.getLanguageId()
    }

    /**
     * Lazy and held by the fragment, so the same adapter instance is reattached whenever the view
     * is recreated.
     */
    private val fastAdapter: FastItemAdapter<IItem<out RecyclerView.ViewHolder>> by lazy {
        FastItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    }

    private var notifications: MutableList<Notification>? = null
    /**
     * Both view references are cleared in onDestroyView so the fragment does not hold a destroyed
     * view hierarchy; every use goes through a safe call.
     */
    private var recyclerView: RecyclerView? = null
    private var emptyViewMessage: TextView? = null

    private fun updateReadStatus(event: Event) {
        presenter.updateEventAsSeen(requireContext(), event)
    }

    private fun updateReadStatus(events: List<Event>) {
        presenter.updateEventsAsSeen(requireContext(), events)
    }

    override fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
        // The presenter is attached before any view exists, so it can call showNotifications and
        // showError later.
        presenter.attachView(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_notification_hub_notifications
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        recyclerView = view.findViewById<RecyclerView>(R.id.rvNotificationHubNotifications).also {
            it.layoutManager = LinearLayoutManager(view.context)
            it.adapter = fastAdapter
            it.addItemDecoration(NotificationHubDivider(view.context))
        }
        emptyViewMessage = view.findViewById(R.id.tvNotificationHubEmptyMessage)
        // The views are looked up before calling super, so they are already set for anything the
        // base class runs from it.
        super.onViewCreated(view, savedInstanceState)
    }

    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        // Opens the screen matching the notification's content and marks it as seen
        fastAdapter.onClickListener = { _, _, item, _ ->
            when (item) {
                is NotificationItem -> {
                    // Items without a model do nothing, but the listener still returns true, so
                    // the click counts as handled.
                    item.model?.let { notificationModel ->
                        val space = notificationModel.space
                        val consumption = notificationModel.consumption
                        val assignment = notificationModel.assignment
                        val lostAndFound = notificationModel.lostAndFound

                        when {
                            // Branch order decides the target: any notification with both
                            // consumption and space opens the consumption view first, unless its
                            // assignment is a minibar or cosmetics check.
                            consumption != null && space != null && assignment?.tags?.let {
                                it.contains(AssignmentTag.MinibarCheck.value) || it.contains(AssignmentTag.CosmeticsCheck.value)
                            } != true -> {
                                (activity as NotificationHubActivity).showSpaceConsumption(space.id, consumption.getAddonType())
                                updateReadStatus(notificationModel.event)
                            }
                            // Here, space and assignment are both present but either consumption
                            // is null or the assignment has a minibar or cosmetics tag. Example: a
                            // MinibarCheck assignment with a consumption skips the first branch
                            // and lands in the MinibarCheck case below.
                            assignment != null && space != null -> {
                                when {
                                    // SpaceCheck is tested first, so an assignment tagged with
                                    // both SpaceCheck and MinibarCheck opens the space details.
                                    assignment.tags.contains(AssignmentTag.SpaceCheck.value) -> {
                                        (activity as NotificationHubActivity).showSpaceDetails(space.id, true, true, assignment.documentReference.id)
                                    }
                                    assignment.tags.contains(AssignmentTag.MinibarCheck.value) -> {
                                        // A minibar or cosmetics check without a consumption opens
                                        // nothing, yet the event is still marked seen below.
                                        if (consumption != null) {
                                            (activity as NotificationHubActivity).showSpaceConsumption(space.id, consumption.getAddonType(), closeViewAfter = true, overrideSpaceAssignment = assignment.documentReference.id)
                                        }
                                    }
                                    assignment.tags.contains(AssignmentTag.CosmeticsCheck.value) -> {
                                        if (consumption != null) {
                                            (activity as NotificationHubActivity).showSpaceConsumption(space.id, consumption.getAddonType(), closeViewAfter = true, overrideSpaceAssignment = assignment.documentReference.id)
                                        }
                                    }
                                    else -> (activity as NotificationHubActivity).showAssignmentDetailed(assignment.documentReferenceId, assignment.assignmentType.value)
                                }

                                // Runs after every inner case, including those that opened no
                                // screen.
                                updateReadStatus(notificationModel.event)
                            }
                            assignment != null -> {
                                (activity as NotificationHubActivity).showAssignmentDetailed(assignment.documentReferenceId, assignment.assignmentType.value)
                                updateReadStatus(notificationModel.event)
                            }
                            lostAndFound != null -> {
                                (activity as NotificationHubActivity).showLostAndFoundDetailed(lostAndFound.documentReferenceId)
                                updateReadStatus(notificationModel.event)
                            }
                            space != null -> {
                                (activity as NotificationHubActivity).showSpaceDetails(space.id)
                                updateReadStatus(notificationModel.event)
                            }
                            else -> {
                                // Reached only when assignment, lostAndFound and space are all
                                // null. Groups that have a destination hand off to the main
                                // activity. Any other group only shows a toast and leaves the
                                // event unseen.
                                when (notificationModel.type.group) {
                                    NotificationGroup.Space,
                                    NotificationGroup.Consumption,
                                    NotificationGroup.Assignment,
                                    NotificationGroup.AssignmentUrgent,
                                    NotificationGroup.LostAndFound -> showMainActivity(notificationModel)
                                    else -> {
                                        Toast.makeText(activity, R.string.assignment_not_relevant, Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }
                    }
                }
            }
            true
        }
    }

    /**
     * Marks the event seen first, then opens the activity intent that NotificationActionReceiver
     * builds from the notification type and its parameters.
     */
    private fun showMainActivity(notification: Notification) {
        updateReadStatus(notification.event)
        activity?.also {
            ContextCompat.startActivity(
                it,
                NotificationActionReceiver.getActivityIntent(
                    it, notification.type.type, Parameters(
                        notification.event,
                        notification.assignment?.type,
                        notification.consumption?.addonId,
                        notification.dataId
                    )
                ),
                null
            )
            // Finishing the hosting activity removes it from the back stack once the other screen
            // is started.
            it.finish()
        }
    }

    override fun onStart() {
        super.onStart()
        // Loading here rather than in onViewCreated refreshes the list each time the fragment
        // becomes visible again.
        presenter.loadNotifications()
    }

    override fun onResume() {
        super.onResume()
        // The listener is added and removed in a matching pair, so it is never registered twice
        // and no paging is requested while paused.
        recyclerView?.addOnScrollListener(scrollListener)
    }

    override fun onPause() {
        recyclerView?.removeOnScrollListener(scrollListener)
        super.onPause()
    }

    override fun onDestroyView() {
        recyclerView = null
        emptyViewMessage = null
        super.onDestroyView()
    }

    fun showNotifications(notifications: List<Notification>) {
        // Keeps a mutable copy of the latest list passed in by the presenter.
        this.notifications = notifications.toMutableList()
        updateItems(notifications)
    }

    fun showError(cause: Throwable) {
        // Errors are only recorded; the list and the empty view stay as they were.
        recordNonFatalException(cause)
    }

    private fun updateItems(list: List<Notification>) {
        context?.also { context ->
            val seenLocale = context.getDateLocale()
            // An event is treated as seen when its own isRead check passes for the current user
            // id.
            val (seen, unseen) = list.partition { it.event.isRead(userId) }

            val items = arrayListOf<IItem<out RecyclerView.ViewHolder>>()

            // The fixed negative ids -1, -2 and -3 keep the header and loading items stable for
            // diffing. Tapping the unseen header marks every unseen event as seen in one call.
            items.add(NotificationHeaderItem(-1, NotificationHeaderItem.Type.UNSEEN, unseen.size) {
                updateReadStatus(unseen.map { it.event })
            })

            // Both headers are added even when their section is empty, in which case they show a
            // count of 0.
            if (unseen.isNotEmpty()) {
                items.addAll(
                    unseen.map {
                        // Each section is ordered by event id, highest first. Example: ids 5, 9
                        // and 7 appear as 9, 7, 5.
                        NotificationHubItem(it, languageId, userId, seenLocale)
                    }.sortedByDescending { it.model.event.id }
                )
            }

            items.add(NotificationHeaderItem(-2, NotificationHeaderItem.Type.SEEN, seen.size))
            if (seen.isNotEmpty()) {
                items.addAll(
                    seen.map {
                        NotificationHubItem(it, languageId, userId, seenLocale)
                    }.sortedByDescending { it.model.event.id }
                )
            }

            // The loading row goes last and appears only while the presenter reports that more
            // pages exist.
            if (presenter.hasMoreEvents) {
                items.add(NotificationLoadingItem(-3))
            }

            if (items.isEmpty()) {
                emptyViewMessage?.isVisible = true
                recyclerView?.isGone = true
            } else {
                emptyViewMessage?.isGone = true
                recyclerView?.isVisible = true
                // The diff compares the new list with the current adapter items and applies only
                // the changes; the true flag also detects moved items.
                FastAdapterDiffUtil.set(fastAdapter.itemAdapter, items, true)
            }
        }
    }

    // Requests the next page of events once the list is scrolled to its end
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Checks run only when scrolling comes to rest, so one fling causes at most one check.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                val lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()

                // The loadingEvents guard stops a second page request while one is still in
                // flight.
                if (presenter.hasMoreEvents && !presenter.loadingEvents) {
                    // Example: with 12 items, the last visible position is 11, so 12 <= 12 holds
                    // and the next page is requested.
                    if (linearLayoutManager.itemCount <= (lastVisibleItem + 1)) {
                        presenter.getNextEvents()
                    }
                }
            }
        }
    }

    companion object
}
