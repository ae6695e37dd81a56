/*
 * Fragment side of the list toolbar actions: each *Subscribe method listens to the host activity's
 * matching stream and turns every emission into an onNew* callback. A subscription is made only
 * when the fragment's own flag is set and the activity implements the matching *Observable
 * interface. Subscribing again first disposes the previous subscription, so repeated calls do not
 * stack listeners. Stream errors are passed to recordNonFatalException.
 */
package si.peldero.facility.common

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import si.peldero.facility.common.list.FilterDisposable
import si.peldero.facility.common.list.FilterObservable
import si.peldero.facility.common.list.GroupByDisposable
import si.peldero.facility.common.list.GroupByObservable
import si.peldero.facility.common.list.SearchDisposable
import si.peldero.facility.common.list.SearchObservable
import si.peldero.facility.common.list.SortDisposable
import si.peldero.facility.common.list.SortObservable

abstract class BaseUIFragment : BaseFragment(), SortDisposable, FilterDisposable, GroupByDisposable, SearchDisposable {

    open val isSortable = false
    open val isFilterable = false
    open val canGroupBy = false
    open val isSearchable = false

    private var sortDisposable: Disposable? = null
    private var filterDisposable: Disposable? = null
    private var groupByDisposable: Disposable? = null
    private var searchDisposable: Disposable? = null

    open fun isFilterActive(): Boolean {
        // True only when this fragment enables filtering and the host activity also reports an
        // active filter, so an activity that is not a FilterObservable gives false.
        return isFilterable && ((activity as? FilterObservable)?.isFilterActive() == true)
    }

    open fun isSearchActive(): Boolean {
        return isSearchable && ((activity as? SearchObservable)?.isSearchActive() == true)
    }

    open fun sortSubscribe() {
        // The old subscription is disposed first, so calling this again (for example on each
        // start) keeps at most one live sort listener.
        sortDispose()
        val activity = activity
        if (isSortable && activity is SortObservable) {
            // The emitted Boolean is ignored, and each emission only triggers onNewSort.
            sortDisposable = activity.sortObservable()
                .subscribe(Consumer {
                    onNewSort()
                }, Consumer {
                    recordNonFatalException(it)
                })
        }
    }

    open fun filterSubscribe() {
        filterDispose()
        val activity = activity
        if (isFilterable && activity is FilterObservable) {
            filterDisposable = activity.filterObservable()
                .subscribe(Consumer {
                    onNewFilter()
                }, Consumer {
                    recordNonFatalException(it)
                })
        }
    }

    open fun groupBySubscribe() {
        groupByDispose()
        val activity = activity
        if (canGroupBy && activity is GroupByObservable) {
            groupByDisposable = activity.groupByObservable()
                .subscribe(Consumer {
                    onNewGroupBy()
                }, Consumer {
                    recordNonFatalException(it)
                })
        }
    }

    open fun searchSubscribe() {
        searchDispose()
        val activity = activity
        if (isSearchable && activity is SearchObservable) {
            searchDisposable = activity.searchObservable()
                .subscribe(Consumer {
                    // Unlike the other streams, search passes the emitted query text on to
                    // onNewSearch.
                    onNewSearch(it)
                }, Consumer {
                    recordNonFatalException(it)
                })
        }
    }

    open fun sortDispose() {
        // The field is not cleared, and disposing an already disposed Disposable does nothing, so
        // repeated calls are harmless.
        sortDisposable?.dispose()
    }

    open fun filterDispose() {
        filterDisposable?.dispose()
    }

    open fun groupByDispose() {
        groupByDisposable?.dispose()
    }

    open fun searchDispose() {
        searchDisposable?.dispose()
    }
}
