/*
 * Shows questionnaire space rows in a FlexListAdapter list, sorted by each item's order value.
 * initItems loads a full list. batchDataChanges applies a list of add, update and remove changes
 * in one coroutine and then notifies once. Each ViewHolder fills four text views from its item and
 * passes the item's questionnaireId to the constructor's click callback.
 */
package si.peldero.facility.questionnaires.reference.space

import android.view.View
import android.widget.TextView

import java.util.Comparator

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import si.peldero.common.utils.launchOn
import si.peldero.common.utils.launchOnMain
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.questionnaires.reference.space.QuestionnairesSpaceContract.ChangedObjectIdentifier
import si.peldero.network.api.ChangeType

class QuestionnairesSpaceAdapter(
    private val onItemClickListener: (Long) -> Unit
) : FlexListAdapter<QuestionnaireSpaceDataItem, QuestionnairesSpaceAdapter.ViewHolder>() {
    override fun getViewHolder(view: View, viewType: Int) = ViewHolder(view)

    override var filterPredicate: ((QuestionnaireSpaceDataItem) -> Boolean)? = null

    /**
     * Sorts in ascending order, so items with order 3, 1 and 2 are listed as 1, 2, 3.
     */
    override var sortComparator: Comparator<QuestionnaireSpaceDataItem> = compareBy { item ->
        item.order
    }

    override fun getLayoutRes(viewType: Int): Int {
        return R.layout.questionnaire_reference_list_row
    }

    /**
     * Each element is converted with copyDataItem and cast to QuestionnaireSpaceDataItem, so an
     * element of another type makes the cast throw ClassCastException.
     */
    fun initItems(spaceList: List<FlexListAdapter.DataItem>) {
        launchOnMain {
            initItems {
                spaceList.map { it.copyDataItem() as QuestionnaireSpaceDataItem }
            }
        }
    }

    fun batchDataChanges(
        dataItemChanges: List<ChangedObjectIdentifier<QuestionnaireSpaceDataItem>>,
        onCompleteDispatcher: CoroutineDispatcher = Dispatchers.Main,
        onComplete: (suspend CoroutineScope.() -> Unit)? = null
    ) {
        // All changes are applied before the single notifyDataChanged call at the end, so one
        // notification covers the whole batch, and onComplete is passed to it together with
        // onCompleteDispatcher.
        launchOn(dispatcher) {
            dataItemChanges.forEach { item ->
                when (item.changeType) {
                    // Changes without a changed object are skipped for additions and updates
                    ChangeType.ITEM_ADDED -> item.changedObject?.let { dataItem ->
                        addItem(false, creator = {
                            dataItem.copyDataItem() as QuestionnaireSpaceDataItem
                        })
                    }
                    // If an existing item is found, the result of its updateItem is used. If none
                    // exists, or updateItem returns null, the updater falls back to copyDataItem
                    // of the changed object.
                    ChangeType.ITEM_UPDATED -> item.changedObject?.let { dataItem ->
                        setItem(dataItem.identifier, false, updater = { existingObject ->
                            existingObject?.updateItem(dataItem)
                                ?: dataItem.copyDataItem() as QuestionnaireSpaceDataItem
                        })
                    }
                    // Removal needs only the identifier, so a null changedObject does not stop it.
                    ChangeType.ITEM_REMOVED -> removeItem(item.identifier, false)
                }
            }
            notifyDataChanged(onCompleteDispatcher, onComplete)
        }
    }

    inner class ViewHolder(view: View) : FlexListAdapter.ViewHolder<QuestionnaireSpaceDataItem>(view) {
        private val title = itemView.findViewById<TextView>(R.id.title)
        private val lastInspection = itemView.findViewById<TextView>(R.id.last_inspection_date)
        private val numberOfDrafts = itemView.findViewById<TextView>(R.id.number_of_drafts)
        private val numberOfCompleted = itemView.findViewById<TextView>(R.id.number_of_completed)

        override fun onBind(position: Int, item: QuestionnaireSpaceDataItem, payloads: List<Any>) {
            title.text = item.titleText
            lastInspection.text = item.lastInspectionText
            numberOfDrafts.text = item.draftText
            numberOfCompleted.text = item.completedText

            // The callback receives the bound item's questionnaireId, not the adapter position.
            itemView.setOnClickListener {
                onItemClickListener.invoke(item.questionnaireId)
            }
        }

        /**
         * Clears the texts and the click listener so the released view no longer calls
         * onItemClickListener with the old item.
         */
        override fun onDestroy() {
            title.text = null
            lastInspection.text = null
            numberOfDrafts.text = null
            numberOfCompleted.text = null
            itemView.setOnClickListener(null)
        }
    }
}
