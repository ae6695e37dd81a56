/*
 * Keeps a list of assignment rows in step with assignment data, built on a shared flex list base
 * class. Data arrives either as a whole list through initAssignmentItems or as a batch of add,
 * update and remove changes through batchAssignmentChange. Both paths do their work on the base
 * class's dispatcher, and each stored item is a copy that gets the adapter's click listener.
 * Filtered results are sorted before they are returned, and insert events are passed on to an
 * optional listener.
 */
package si.peldero.facility.tasks.list

import android.view.View

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

import si.peldero.common.preferences.getDeveloperOptionWriteAssignmentLogs
import si.peldero.common.utils.launchOn
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.tasks.AssignmentContract
import si.peldero.facility.tasks.AssignmentsPresenter
import si.peldero.network.api.ChangeType

import timber.log.Timber

class AssignmentsAdapter(
    override val filterPredicate: ((AssignmentDataItem) -> Boolean)?,
    private val onItemInsertedListener: ((positionStart: Int, itemCount: Int) -> Unit)?,
    // Click listener
    val onItemClickListener: AssignmentDataItem.OnClickListener,
) : FlexListAdapter<AssignmentDataItem, AssignmentViewHolder>() {

    /**
     * Prefix for Timber messages, which are written only while the developer option for assignment
     * logs is on.
     */
    val LOGS_DATA_TAG = "flexkeeping log ASSIGNMENTS ADAPTER DATA LOGS,"

    override fun getViewHolder(view: View, viewType: Int) = AssignmentViewHolder(view)

    /**
     * Newest first: an item with a later created value sorts ahead of an older one. This holds
     * until updateSortComparator replaces it with the presenter's comparator.
     */
    override var sortComparator: Comparator<AssignmentDataItem> = compareByDescending { it.created }

    override fun getLayoutRes(viewType: Int) = R.layout.assignment_item

    fun initAssignmentItems(dataItemList: List<AssignmentDataItem>) {
        dispatcher.launchOn {
            initItems {
                if (sharedPreferences.getDeveloperOptionWriteAssignmentLogs())
                    Timber.i("$LOGS_DATA_TAG initAssignmentItems(): $dataItemList")
                // The comparator is replaced inside the init block, before the copies are built,
                // so a full reload picks up the presenter's current ordering.
                updateSortComparator()
                dataItemList.map { dataItem ->
                    (dataItem.copyDataItem() as AssignmentDataItem).apply {
                        setClickListener(onItemClickListener)
                    }
                }
            }
        }
    }
    
    fun batchAssignmentChange(
        dataItemChanges: List<AssignmentContract.AssignmentDataChange>,
        onCompleteDispatcher: CoroutineDispatcher = Dispatchers.Main,
        onComplete: (suspend (Int) -> Unit)? = null
    ) {
        // Changes are applied in list order, each passing false to the base call, and a single
        // notifyDataChanged follows the whole loop.
        dispatcher.launchOn {
            dataItemChanges.forEach { change ->
                if (sharedPreferences.getDeveloperOptionWriteAssignmentLogs())
                    Timber.i("$LOGS_DATA_TAG change: ${change.changeType} batchAssignmentChange(): $change")
                
                when (change.changeType) {
                    // An added change with a null dataItem is skipped by let.
                    ChangeType.ITEM_ADDED -> change.dataItem?.let { dataItem ->
                        addItem(false) {
                            (dataItem.copyDataItem() as AssignmentDataItem).apply {
                                setClickListener(onItemClickListener)
                            }
                        }
                    }
                    // This acts as an upsert. It matches on assignmentDocumentReferenceId, and if
                    // no item matches, the incoming item is inserted. A copy is updated, so the
                    // shown item differs from the new one and its row is redrawn.
                    ChangeType.ITEM_UPDATED -> change.dataItem?.let { dataItem ->
                        setItem({
                            it?.assignmentDocumentReferenceId == dataItem.assignmentDocumentReferenceId
                        }, false) { existing ->
                            ((existing?.copyDataItem() as AssignmentDataItem?)?.updateItem(dataItem) ?: dataItem.copyDataItem() as AssignmentDataItem)
                                .apply {
                                    setClickListener(onItemClickListener)
                                }
                        }
                    }
                    // Removal matches on the change's own documentReferenceId, so it does not need
                    // dataItem to be set.
                    ChangeType.ITEM_REMOVED -> removeItem({
                        it?.assignmentDocumentReferenceId == change.documentReferenceId
                    }, false)
                    else -> { }
                }
            }
            // onComplete receives the item count left after the batch, on onCompleteDispatcher,
            // which defaults to Main.
            notifyDataChanged(onCompleteDispatcher) { onComplete?.invoke(itemCount) }
        }
    }

    override fun onItemInserted(positionStart: Int, itemCount: Int) {
        super.onItemInserted(positionStart, itemCount)
        // Runs after the base handling, so the listener sees the same start position and count.
        onItemInsertedListener?.invoke(positionStart, itemCount)
    }

    override fun getFilteredList(
        sequence: CharSequence?,
        dataList: List<AssignmentDataItem>
    ): List<AssignmentDataItem> {
        // The base filter runs first and getSortedList then orders its result.
        return getSortedList(super.getFilteredList(sequence, dataList))
    }

    /**
     * Only initAssignmentItems calls this here, so batch changes keep the comparator that is
     * already set.
     */
    fun updateSortComparator() {
        sortComparator = AssignmentsPresenter.getSortComparator()
    }
}
