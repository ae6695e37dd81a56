/*
 * Shows questionnaire reference rows in a list. initItems loads a list on the main thread, and
 * batchDataChanges applies add, update and remove events in order and then raises one change
 * notification. The inner ViewHolder fills four text views per row and forwards clicks with the
 * item's id and title.
 */
package si.peldero.facility.questionnaires.referenceQuestionnairse

import android.view.View
import android.widget.TextView

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import si.peldero.common.utils.launchOn
import si.peldero.common.utils.launchOnMain
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.questionnaires.referenceQuestionnairse.QuestionnairesReferenceContract.ChangedObjectIdentifier
import si.peldero.network.api.ChangeType

class QuestionnairesReferenceAdapter(
    val onItemClickListener: (Long, String?) -> Unit
) : FlexListAdapter<QuestionnaireReferenceDataItem, QuestionnairesReferenceAdapter.ViewHolder>() {

    override var filterPredicate: ((QuestionnaireReferenceDataItem) -> Boolean)? = null
    override var sortComparator: Comparator<QuestionnaireReferenceDataItem>? = null

    override fun getViewHolder(itemView: View, viewType: Int): ViewHolder {
        return ViewHolder(itemView)
    }

    override fun getLayoutRes(viewType: Int): Int {
        return R.layout.questionnaire_reference_list_row
    }

    /**
     * Each incoming item goes through copyDataItem and is cast, so a result that is not a
     * QuestionnaireReferenceDataItem makes the cast throw.
     */
    fun initItems(spaceList: List<DataItem>) {
      launchOnMain {
        initItems {
          spaceList.map { it.copyDataItem() as QuestionnaireReferenceDataItem }
        }
      }
    }

    /**
     * Changes are applied in list order, each with false. notifyDataChanged then runs once after
     * all of them, receiving onCompleteDispatcher (Main by default) and the optional onComplete.
     */
    fun batchDataChanges(dataItemChanges: List<ChangedObjectIdentifier<QuestionnaireReferenceDataItem>>, onCompleteDispatcher: CoroutineDispatcher = Dispatchers.Main, onComplete: (suspend CoroutineScope.() -> Unit)? = null) {
        launchOn(dispatcher) {
            dataItemChanges.forEach { change ->
                when (change.changeType) {
                    // An add whose changedObject is null is skipped.
                    ChangeType.ITEM_ADDED      -> change.changedObject?.let { addItem(false) { it.copyDataItem() as QuestionnaireReferenceDataItem } }
                    ChangeType.ITEM_UPDATED    -> change.changedObject?.let { changedItem ->
                        setItem(changedItem.identifier, false) {
                            // An item already held at that identifier is passed to updateItem.
                            // When none is held, a copy of the changed object is stored instead.
                            it?.updateItem(changedItem) ?: changedItem.copyDataItem() as QuestionnaireReferenceDataItem
                        }
                    }
                    // Removal needs only the identifier, so changedObject may be null here.
                    ChangeType.ITEM_REMOVED    -> removeItem(change.identifier, false)
                }
            }
            notifyDataChanged(onCompleteDispatcher, onComplete)
        }
    }

    inner class ViewHolder(itemView: View) : FlexListAdapter.ViewHolder<QuestionnaireReferenceDataItem>(itemView) {

        private val title: TextView = itemView.findViewById(R.id.title)
        private val lastInspection: TextView = itemView.findViewById(R.id.last_inspection_date)
        private val numberOfDrafts: TextView = itemView.findViewById(R.id.number_of_drafts)
        private val numberOfCompleted: TextView = itemView.findViewById(R.id.number_of_completed)

      override fun onBind(position: Int, data: QuestionnaireReferenceDataItem, payloads: List<Any>) {
          title.text = data.titleText
          lastInspection.text = data.lastInspectionText
          numberOfDrafts.text = data.draftText
          numberOfCompleted.text = data.completedText
          // The listener is set again on every bind, so a recycled row reports the id and title of
          // the item it now shows.
          itemView.setOnClickListener {
              onItemClickListener(data.id, data.titleText)
          }
      }

      /**
       * Clearing the texts and the listener drops the last bound item's data from the row.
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
