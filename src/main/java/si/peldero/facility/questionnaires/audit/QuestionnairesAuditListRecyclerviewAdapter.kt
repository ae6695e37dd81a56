/*
 * RecyclerView adapter that shows audit records of answered questionnaires. Each
 * AuditQuestionnaireData becomes a DataItem of preformatted display strings, built through
 * DataItem.newItem and refreshed in place by DataItem.update. initAuditItems loads the full list,
 * and batchDataChanges applies add, update and remove events matched by document id. ViewHolder
 * dims rows that are not editable and gives them no click action. draftPrefix is only set in
 * onAttachedToRecyclerView and DataItem.update reads it, so items must not be built before the
 * adapter is attached to a RecyclerView.
 */
package si.peldero.facility.questionnaires.audit

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.launchOnMain
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.formatDateTime
import si.peldero.facility.util.getFullName
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObjectReference

class QuestionnairesAuditListRecyclerviewAdapter(
    @Suppress("MemberVisibilityCanBePrivate")
    val onItemClickListener: (answeredQuestionnaireId: Long, answeredQuestionnaireDocumentId: String) -> Unit
) : FlexListAdapter<QuestionnairesAuditListRecyclerviewAdapter.DataItem, QuestionnairesAuditListRecyclerviewAdapter.ViewHolder>() {

    companion object;

    override fun getLayoutRes(position: Int): Int {
        return R.layout.audit_list_row
    }

    /**
     * Holds the translated draft label that DataItem.update shows as a row's date when the
     * questionnaire has no completion time.
     */
    private lateinit var draftPrefix: String

    /**
     * Newest first: items with the same created timestamp fall back to the higher id, so ids 7 and
     * 5 list as 7 then 5.
     */
    override val sortComparator: Comparator<DataItem> = compareByDescending<DataItem> { it.created }
        .thenByDescending { it.answeredQuestionnaireId }
    override val filterPredicate: ((DataItem) -> Boolean)? = null

    override fun getViewHolder(v: View, viewType: Int): ViewHolder {
        return ViewHolder(v)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        getLanguageId(sharedPreferences)
        val ctx = recyclerView.context
        // Runs before any item is built, so update can read draftPrefix without failing on an
        // unset lateinit.
        draftPrefix = TranslationUtil.getString(ctx, R.string.draft)
    }

    inner class ViewHolder constructor(view: View) : FlexListAdapter.ViewHolder<DataItem>(view) {

        private val auditor: TextView = view.findViewById(R.id.auditor)
        private val date: TextView = view.findViewById(R.id.change_date)
        private val numberOfAnswers: TextView = view.findViewById(R.id.number_of_answers)
        private val slash: View = view.findViewById(R.id.slash)
        private val numberOfQuestions: TextView = view.findViewById(R.id.number_of_questions)
        private val arrow: View = view.findViewById(R.id.arrow)

        override fun onBind(position: Int, item: DataItem, payloads: List<Any>) {
            auditor.text = item.userText
            date.text = item.dateText
            numberOfAnswers.text = item.countSatisfactory
            numberOfQuestions.text = item.countForScoring
            // INVISIBLE rather than GONE keeps the count views' space, so rows with and without
            // counts line up.
            if (item.showCount) {
                numberOfAnswers.visibility = View.VISIBLE
                slash.visibility = View.VISIBLE
                numberOfQuestions.visibility = View.VISIBLE
            } else {
                numberOfAnswers.visibility = View.INVISIBLE
                slash.visibility = View.INVISIBLE
                numberOfQuestions.visibility = View.INVISIBLE
            }
            // Each row is bound in full in both branches because holders are reused, so one row's
            // alpha or listener must never carry over to another item.
            if (item.isEditable) {
                auditor.alpha = 1.0f
                date.alpha = 1.0f
                numberOfAnswers.alpha = 1.0f
                slash.alpha = 1.0f
                numberOfQuestions.alpha = 1.0f
                arrow.visibility = View.VISIBLE
                // The click passes both the numeric id and the document id of the bound item.
                itemView.setOnClickListener {
                    onItemClickListener(item.answeredQuestionnaireId, item.answeredQuestionnaireDocumentId)
                }
            } else {
                auditor.alpha = .2f
                date.alpha = .2f
                numberOfAnswers.alpha = .2f
                slash.alpha = .2f
                numberOfQuestions.alpha = .2f
                arrow.visibility = View.INVISIBLE
                // Clears any listener left by an editable item this holder showed before.
                itemView.setOnClickListener(null)
            }
        }

        /**
         * Drops the texts and the listener, which captured the bound item.
         */
        override fun onDestroy() {
            auditor.text = null
            date.text = null
            numberOfAnswers.text = null
            numberOfQuestions.text = null
            itemView.setOnClickListener(null)
        }
    }

    /**
     * Builds one DataItem per record inside launchOnMain and hands the whole list to initItems.
     */
    fun initAuditItems(ctx: Context, dataList: List<AuditQuestionnaireData>) {
        launchOnMain {
            this@QuestionnairesAuditListRecyclerviewAdapter.initItems {
                dataList.map { DataItem.newItem(ctx, it, this@QuestionnairesAuditListRecyclerviewAdapter) }.toList()
            }
        }
    }

    fun batchDataChanges(ctx: Context, dataChanges: List<ChangedObjectReference<AuditQuestionnaireData>>) {
        launchOnMain {
            for (item in dataChanges) {
                when (item.changeType) {
                    ChangeType.ITEM_ADDED,
                    ChangeType.ITEM_UPDATED -> {
                        val data = item.changedObject
                        // Looks up the row whose document id matches the change; when none exists,
                        // it receives null and creates a new item, so added and updated events
                        // share one path. Changes with a null changedObject are skipped.
                        if (data != null) setItem({ it?.answeredQuestionnaireDocumentId == item.documentReferenceId }, false) {
                            (it ?: DataItem.newItem(ctx, data, this@QuestionnairesAuditListRecyclerviewAdapter)).update(ctx, data, this@QuestionnairesAuditListRecyclerviewAdapter)
                        }
                    }
                    ChangeType.ITEM_REMOVED -> {
                        // Removal matches on the document id alone, because no changed object is
                        // needed.
                        removeItem({ it?.answeredQuestionnaireDocumentId == item.documentReferenceId }, false)
                    }
                }
            }
            // Notifies once after the whole batch instead of once per change.
            notifyDataChanged()
        }
    }

    /**
     * Only the two ids are fixed. Every other field is recomputed by update from the latest data.
     */
    data class DataItem(
        val answeredQuestionnaireId: Long,
        val answeredQuestionnaireDocumentId: String,
        var created: Timestamp = Timestamp.now(),
        var userText: String? = null,
        var dateText: String = "",
        var countForScoring: String = "",
        var countSatisfactory: String = "",
        var showCount: Boolean = false,
        var isEditable: Boolean = false
    ) : FlexListAdapter.DataItem() {

        companion object {
            /**
             * Builds an item from the ids and fills the rest through update, so new and changed
             * rows are formatted the same way.
             */
            fun newItem(ctx: Context, data: AuditQuestionnaireData, adapter: QuestionnairesAuditListRecyclerviewAdapter): DataItem {
                return DataItem(data.answeredQuestionnaireId, data.answeredQuestionnaireDocumentId)
                    .update(ctx, data, adapter)
            }
        }

        fun update(ctx: Context, data: AuditQuestionnaireData, adapter: QuestionnairesAuditListRecyclerviewAdapter): DataItem {
            this.created = data.created
            val user = data.flexUser
            this.userText = user?.getFullName(ctx)
            // A null completed time marks a draft. For example, a record with completed null shows
            // the draft label, while a completed one shows its updated time formatted for ctx.
            this.dateText = if (data.completed == null) adapter.draftPrefix else data.updated.formatDateTime(ctx)
            this.countForScoring = data.countForScoring.toString()
            this.countSatisfactory = data.countSatisfactory.toString()
            this.showCount = data.showCount
            this.isEditable = data.isEditable
            return this
        }

        /**
         * The data-class copy takes a snapshot of the current field values, separate from the item
         * that update keeps changing.
         */
        override fun copyData(): DataItem {
            return this.copy()
        }

        override fun getSearchValues(): List<String> {
            // listOfNotNull leaves userText out of the search values when the record has no
            // flexUser.
            return listOfNotNull(
                userText,
                dateText,
                countForScoring,
                countSatisfactory
            )
        }
    }
}
