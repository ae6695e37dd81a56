/*
 * Shows a paged, searchable list of notification log entries. The injected presenter loads logs on
 * start and passes them back through showLogs, which wraps each log in an item, sorts by
 * descending event id and keeps the result in allItems. updateItems filters that list by the
 * activity's search text and diffs the result into the adapter, adding a loading row while more
 * pages exist. The scroll listener, registered only between resume and pause, asks the presenter
 * for the next page.
 */
package si.peldero.facility.notificationhub

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.FastItemAdapter
import com.mikepenz.fastadapter.diff.FastAdapterDiffUtil
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.BaseFragment
import si.peldero.facility.util.getDateLocale

class NotificationHubLogsFragment : BaseFragment() {

    @Inject
    lateinit var presenter: NotificationHubLogsPresenter

    private var recyclerView: RecyclerView? = null
    private var searchDisposable: Disposable? = null

    private val adapter by lazy { FastItemAdapter<IItem<out RecyclerView.ViewHolder>>() }
    private var allItems: List<NotificationLogItem> = emptyList()
    /**
     * Kept so that a reload through showLogs reapplies the last query.
     */
    private var currentSearch: String? = null

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(rV: RecyclerView, newState: Int) {
            super.onScrollStateChanged(rV, newState)

            // Request the next page once scrolling stops at the last item
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                val layoutManager = rV.layoutManager as LinearLayoutManager
                val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                val totalItemCount = layoutManager.itemCount

                // The loadingEvents check stops repeat requests while a page is in flight. With 20
                // rows and the last visible position at 19, 20 <= 20 holds and a page is
                // requested. Any loading row counts toward itemCount.
                if (presenter.hasMoreEvents &&
                    !presenter.loadingEvents &&
                    totalItemCount <= (lastVisibleItemPosition + 1)
                ) {
                    presenter.getNextEvents()
                }
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_notification_hub_logs

    override fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
        presenter.attachView(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(view.context)
            adapter = this@NotificationHubLogsFragment.adapter
        }

        super.onViewCreated(view, savedInstanceState)
    }

    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        presenter.attachView(this)
    }

    override fun onStart() {
        super.onStart()

        presenter.loadLogs()

        // Assumes the host is NotificationHubActivity, or the cast throws. Each emitted query
        // refilters the list until onStop disposes the subscription.
        searchDisposable = (activity as NotificationHubActivity).getSearchObservable()
            .subscribe(this::updateItems)
    }

    override fun onResume() {
        super.onResume()

        recyclerView?.addOnScrollListener(scrollListener)
    }

    override fun onPause() {
        recyclerView?.removeOnScrollListener(scrollListener)

        super.onPause()
    }

    override fun onStop() {
        searchDisposable?.dispose()

        super.onStop()
    }

    override fun onDestroyView() {
        recyclerView = null

        super.onDestroyView()
    }

    /**
     * Called with no argument, it keeps the current query and only refreshes the items.
     */
    private fun updateItems(search: String? = currentSearch) {
        currentSearch = search
        val filteredLogsUiModel = allItems.filter {
            // A null or blank query keeps every item. Otherwise the match is a case-insensitive
            // substring test on the message in the log's language, and an item with no message is
            // dropped.
            if (search == null || search.isBlank())
                return@filter true

            return@filter it.model.event.getMessage(it.model.languageId)?.contains(
                search,
                true
            ) ?: false
        }.toMutableList<IItem<out RecyclerView.ViewHolder>>().apply {
            if (presenter.hasMoreEvents) {
                // The fixed id lets the diff treat the loading row as the same item across
                // updates.
                add(NotificationLoadingItem(-3L))
            }
        }

        // Computes the change from the current adapter contents and dispatches it, with move
        // detection enabled.
        FastAdapterDiffUtil.set(
            adapter.itemAdapter,
            filteredLogsUiModel,
            true
        )
    }

    fun showLogs(logs: List<NotificationLog>) {
        // Without a context, such as when detached, the new logs are ignored.
        val context: Context = getContext() ?: return
        val hasNextPage = presenter.hasMoreEvents
        val locale = context.getDateLocale()

        allItems = ArrayList<NotificationLogItem>(logs.size)
            .apply {
                logs.forEachIndexed{ index, logModel ->
                    NotificationLogItem(
                        logModel,
                        locale,
                        hasNextPage.not() && index + 1 == logs.size
                    ).also {
                        add(it)
                    }
                }
            }
            .sortedByDescending { it.model.event.id }

        updateItems()
    }

    fun showError(cause: Throwable) {
        // Errors are only recorded, and nothing is shown to the user.
        recordNonFatalException(cause)
    }

    companion object
}
