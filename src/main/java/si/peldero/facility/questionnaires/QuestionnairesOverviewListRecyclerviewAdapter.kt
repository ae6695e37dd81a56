/*
 * Shows questionnaires as list rows with a title in the user's language and an arrow when the row
 * leads somewhere. initQuestionnaireItems turns questionnaire and flag triples into DataItem rows
 * on the main thread and hands them to the base adapter. Rows are ordered by each questionnaire's
 * order value. A tap sends the row's id, reference view and both flags to the constructor
 * callback.
 */
package si.peldero.facility.questionnaires

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import si.peldero.common.models.Questionnaires
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.utils.launchOnMain
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.showIf

class QuestionnairesOverviewListRecyclerviewAdapter(
    private val onItemClickListener: (Long, String?, Boolean, Boolean) -> Unit
) : FlexListAdapter<QuestionnairesOverviewListRecyclerviewAdapter.DataItem, QuestionnairesOverviewListRecyclerviewAdapter.ViewHolder>() {

    /**
     * Rows sort ascending by sortOrder, and the null predicate means no filter is applied.
     */
    override val sortComparator: Comparator<DataItem> = compareBy { it.sortOrder }
    override fun getViewHolder(view: View, viewType: Int): ViewHolder = ViewHolder(view)
    override val filterPredicate: ((DataItem) -> Boolean)? = null
    private lateinit var languageId: String

    override fun getLayoutRes(viewType: Int) = R.layout.questionnaire_list_row

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // newItem reads languageId, so items built before the adapter is attached would hit an
        // uninitialized lateinit property and throw.
        languageId = sharedPreferences.getLanguageId()
    }

    inner class ViewHolder(view: View) : FlexListAdapter.ViewHolder<DataItem>(view) {
        private val questionTitle: TextView = view.findViewById(R.id.question_title)
        private val arrow: ImageView = view.findViewById(R.id.arrow)

        override fun onBind(position: Int, item: DataItem, payloads: List<Any>) {
            questionTitle.text = item.titleText
            arrow.showIf {
                item.showArrow
            }
            itemView.setOnClickListener {
                onItemClickListener(item.id, item.referenceView, item.hasNextLevel, item.isCorrupted)
            }
        }

        /**
         * Clearing the listener drops the lambda that captured the old item.
         */
        override fun onDestroy() {
            questionTitle.text = null
            itemView.setOnClickListener(null)
        }

    }

    data class DataItem(
        val id: Long,
        val sortOrder: Int,
        val titleText: String?,
        val referenceView: String?,
        val hasNextLevel: Boolean,
        val showArrow: Boolean,
        val isCorrupted: Boolean
    ) : FlexListAdapter.DataItem(id) {

        override fun copyData() = copy()
        /**
         * Only the title is searchable, and a null title yields an empty list.
         */
        override fun getSearchValues(): List<String> = listOfNotNull(titleText)

        companion object {
            // The title is null when langTitles has no entry for the language id. The arrow shows
            // if either flag holds, so hasNextLevel false with a non-null referenceView still
            // shows it.
            fun newItem(data: Questionnaires, hasNextLevel: Boolean, isCorrupted: Boolean, adapter: QuestionnairesOverviewListRecyclerviewAdapter) =
                DataItem(
                    data.id,
                    data.order,
                    data.langTitles[adapter.languageId],
                    data.referenceView,
                    hasNextLevel,
                    hasNextLevel || data.referenceView != null,
                    isCorrupted
                )
        }
    }

    /**
     * In each triple, second is hasNextLevel and third is isCorrupted.
     */
    fun initQuestionnaireItems(dataList: List<Triple<Questionnaires, Boolean, Boolean>>) {
        launchOnMain {
            initItems {
                dataList.map {
                    DataItem.newItem(it.first, it.second, it.third, this@QuestionnairesOverviewListRecyclerviewAdapter)
                }
            }
        }
    }
}
