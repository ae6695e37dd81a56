/*
 * Builds and maintains an expandable list of answered questionnaires, with a summary row at the
 * top, then the main questionnaire, then its child questionnaires, each parent holding meta rows
 * and question rows as children. initData assembles the whole list once from the passed models.
 * The update methods later rebuild single rows from AnsweredQuestionnairesDataHolder through
 * setParentItem and setChildItem. lastAuditPrefix and languageId are filled when the adapter is
 * attached to a RecyclerView, so they are only readable after attachment. Items get this adapter
 * passed in, and view holders for view types 3 to 9 are chosen here rather than in the base class.
 */
package si.peldero.facility.questionnaires.questions

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import si.peldero.common.models.Questionnaires
import si.peldero.common.models.QuestionnairesAnswered
import si.peldero.common.models.common.KeyInputType
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.launchOnIO
import si.peldero.common.utils.launchOnMain
import si.peldero.facility.R
import si.peldero.facility.common.list.AbstractChildDataItem
import si.peldero.facility.common.list.AbstractChildViewHolder
import si.peldero.facility.common.list.AbstractParentDataItem
import si.peldero.facility.common.list.AbstractParentViewHolder
import si.peldero.facility.common.list.FlexExpandableListAdapter
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.common.list.saved_state.SavedStateHandler
import si.peldero.facility.questionnaires.questions.adapter.MetaDataItem
import si.peldero.facility.questionnaires.questions.adapter.MetaTextViewHolder
import si.peldero.facility.questionnaires.questions.adapter.MetaViewHolder
import si.peldero.facility.questionnaires.questions.adapter.QuestionDataItem
import si.peldero.facility.questionnaires.questions.adapter.QuestionViewHolder
import si.peldero.facility.questionnaires.questions.adapter.QuestionnaireDataItem
import si.peldero.facility.questionnaires.questions.adapter.QuestionnaireViewHolder
import si.peldero.facility.questionnaires.questions.adapter.SummaryDataItem
import si.peldero.facility.questionnaires.questions.adapter.SummaryViewHolder
import si.peldero.network.upload.FileRequestData

/**
 * getMetaValue is called with two ids and handed to every meta view holder.
 * fileRequestDataListener is called once per answer with the document reference id, the answered
 * questionnaire id and the question id, and its result goes into that answer's QuestionDataItem.
 */
class QuestionnaireQuestionsAdapter constructor(
    internal val onClickListener: OnClickListener,
    private val getMetaValue: (Long, Long) -> String?,
    private val fileRequestDataListener: (String, Long, Long) -> List<FileRequestData>
) :
    FlexExpandableListAdapter<AbstractParentDataItem, AbstractParentViewHolder<AbstractParentDataItem>, AbstractChildDataItem, AbstractChildViewHolder<AbstractChildDataItem>>() {
    init {
        // The unchecked cast widens the handler's generic types to what addSavedSateHandler
        // accepts; erasure means it is not checked at runtime.
        addSavedSateHandler(ExpandedQuestionnaireStateHandler() as SavedStateHandler<FlexListAdapter.DataItem, Parcelable>)
    }

    /**
     * Returning null means parent rows are never filtered out.
     */
    override fun getParentFilterPredicate(): ((AbstractParentDataItem) -> Boolean)? = null
    /**
     * Parent rows are ordered by sortOrder alone, so the order in which initData adds them only
     * matters where sortOrder values are equal.
     */
    override fun getParentSortComparator(): Comparator<AbstractParentDataItem> =
        compareBy<AbstractParentDataItem> { item ->
            item.sortOrder
        }


    /**
     * Children with equal sortOrder are then ordered by metaId for meta rows and by questionId for
     * question rows, comparing the two kinds of id directly; for example, a meta with id 5 and a
     * question with id 3, both at sortOrder 1, put the question first. Any other child type yields
     * null, which sorts before any id.
     */
    override fun getChildSortComparator(): Comparator<AbstractChildDataItem> = compareBy<AbstractChildDataItem> { item ->
        item.sortOrder
    }.thenBy { item ->
        when (item) {
            is MetaDataItem -> item.metaId
            is QuestionDataItem -> item.questionId
            else -> null
        }
    }

    /**
     * Every child is kept.
     */
    override fun getChildFilterPredicate(): (AbstractChildDataItem) -> Boolean = { true }

    /**
     * Number of rows (summary and questionnaires) the list was last initialised with; 1 means
     * only the summary.
     */
    var initCount: Int = 0
        /**
         * Written only inside the builder lambdas of initData and initEmptyList, so later row
         * updates do not change it.
         */
        private set

    /**
     * Every row of the list, each questionnaire followed by all its children, collapsed or not.
     */
    fun getData(): List<FlexListAdapter.DataItem> = dataList.toList().flatMap {
        // The list is copied before flattening; for example, a summary with 2 meta children
        // followed by a questionnaire with 3 children gives 7 entries.
        if (it is AbstractParentDataItem) listOf(it) + it.childList else listOf(it)
    }

    /**
     * Both values are set in onAttachedToRecyclerView; reading either before the adapter is
     * attached throws UninitializedPropertyAccessException.
     */
    internal lateinit var lastAuditPrefix: String
    internal lateinit var languageId: String

    /**
     * Every parent row uses QuestionnaireViewHolder whatever the viewType, through an unchecked
     * cast.
     */
    override fun getParentViewHolder(
        view: View,
        viewType: Int
    ): AbstractParentViewHolder<AbstractParentDataItem> =
        QuestionnaireViewHolder(view) as AbstractParentViewHolder<AbstractParentDataItem>

    /**
     * Every child row uses QuestionViewHolder whatever the viewType, through an unchecked cast.
     */
    override fun getChildViewHolder(
        view: View,
        viewType: Int
    ): AbstractChildViewHolder<AbstractChildDataItem> =
        QuestionViewHolder(view) as AbstractChildViewHolder<AbstractChildDataItem>

    // 3 is the summary item, 4 to 9 are the meta items
    override fun getLayoutRes(viewType: Int) = when (viewType) {
        3 -> R.layout.item_questionnaire_summary
        4, 5, 6, 7, 8, 9 -> R.layout.item_meta_text
        else -> super.getLayoutRes(viewType)
    }

    /**
     * View types 4 to 6 and 7 to 9 share the item_meta_text layout but get different holder
     * classes, and both receive getMetaValue; types not listed here fall back to the base class.
     */
    override fun getViewHolder(view: View, viewType: Int): FlexListAdapter.ViewHolder<FlexListAdapter.DataItem> = when (viewType) {
        3 -> SummaryViewHolder(view)
        4, 5, 6 -> MetaTextViewHolder(
            view,
            getMetaValue
        )
        7, 8, 9 -> MetaViewHolder(
            view,
            getMetaValue
        )
        else -> super.getViewHolder(view, viewType)
    } as FlexListAdapter.ViewHolder<FlexListAdapter.DataItem>

    /**
     * super runs first so the base class finishes its own attach handling before the translated
     * label and language id are read.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        lastAuditPrefix = TranslationUtil.getString(recyclerView.context, R.string.last_audit)
        languageId = sharedPreferences.getLanguageId()
    }

    /**
     * Builds the whole list on the main dispatcher. savedInstanceState is passed to
     * initParentItems together with a builder that returns the rows in insertion order; the sort
     * comparators decide the final order.
     */
    fun initData(
        context: Context,
        parentQuestionnaire: Questionnaires,
        parentAnswered: QuestionnairesAnswered,
        childAnsweredList: List<Pair<Questionnaires, QuestionnairesAnswered>>,
        savedInstanceState: Bundle?
    ) {
        launchOnMain {
            initParentItems(savedInstanceState) {
                val list = mutableListOf<AbstractParentDataItem>()

                // The summary row is always first and toggles its own expansion through
                // toggleParent.
                val summaryItem = SummaryDataItem.newItem(
                    parentAnswered,
                    childAnsweredList
                ) { item, holder -> toggleParent(item, holder as AbstractParentViewHolder<AbstractParentDataItem>) }

                // Metas go under the summary only when the main questionnaire has metas but no
                // answers; when it has answers, the metas go under the main questionnaire row
                // below instead, so they are never shown twice.
                if (parentAnswered.answers.isEmpty() && parentAnswered.answeredMetas.isNotEmpty()) {
                    summaryItem.childList =
                        parentAnswered.answeredMetas.map { mqa ->
                            MetaDataItem.newItem(parentQuestionnaire.metas.first { it.id == mqa.metaId }, mqa, this@QuestionnaireQuestionsAdapter)
                        }.toMutableList()

                    list.add(summaryItem)
                } else {
                    list.add(summaryItem)
                }

                // The main questionnaire gets its own row only when it has answers. That row holds
                // its metas first and its answers second, both re-ordered later by
                // getChildSortComparator.
                if (parentAnswered.answers.isNotEmpty()) {
                    val parent = QuestionnaireDataItem.newItem(
                        parentQuestionnaire, this@QuestionnaireQuestionsAdapter
                    ) { item, holder -> toggleParent(item, holder as AbstractParentViewHolder<AbstractParentDataItem>) }

                    parent.childList = mutableListOf<AbstractChildDataItem>().apply {
                        addAll(
                            parentAnswered.answeredMetas.map { mqa ->
                                MetaDataItem.newItem(parentQuestionnaire.metas.first { it.id == mqa.metaId }, mqa, this@QuestionnaireQuestionsAdapter)
                            }
                        )

                        addAll(
                            parentAnswered.answers.map { qa ->
                                val fileRequestDataList = fileRequestDataListener(parentAnswered.documentReferenceId, qa.questionnaireAnsweredId, qa.questionId)

                                // As with metas, an answer whose questionId is missing from the
                                // questionnaire's questions makes first throw.
                                QuestionDataItem.newItem(context, parentQuestionnaire.questions.first { it.id == qa.questionId }, qa, fileRequestDataList, this@QuestionnaireQuestionsAdapter)
                            }
                        )
                    }

                    list.add(parent)
                }

                // Child questionnaires are added in ascending order; one with neither answers nor
                // metas gets no row at all.
                for (child in childAnsweredList.sortedBy { it.first.order }) {
                    if (child.second.answers.isNotEmpty() || child.second.answeredMetas.isNotEmpty()) {
                        val parent = QuestionnaireDataItem.newItem(
                            child.first, this@QuestionnaireQuestionsAdapter
                        ) { item, holder -> toggleParent(item, holder as AbstractParentViewHolder<AbstractParentDataItem>) }

                        parent.childList = mutableListOf<AbstractChildDataItem>().apply {
                            addAll(child.second.answeredMetas.map { mqa ->
                                MetaDataItem.newItem(child.first.metas.first { it.id == mqa.metaId }, mqa, this@QuestionnaireQuestionsAdapter)
                            })

                            addAll(
                                child.second.answers.map { qa ->
                                    val fileRequestDataList =
                                        fileRequestDataListener(child.second.documentReferenceId, qa.questionnaireAnsweredId, qa.questionId)

                                    QuestionDataItem.newItem(context, child.first.questions.first { q -> q.id == qa.questionId }, qa, fileRequestDataList, this@QuestionnaireQuestionsAdapter)
                                })
                        }

                        list.add(parent)
                    }
                }

                // For example, a summary, the main questionnaire and two non-empty children give
                // 4; a main questionnaire without answers and no children gives 1.
                initCount = list.size
                list
            }
        }
    }

    fun initEmptyList() {
        launchOnMain {
            // Clears the list and resets initCount to 0; null means no saved state is applied.
            initParentItems(null) { initCount = 0; listOf() }
        }
    }

    /**
     * Rebuilds the summary row from a snapshot of
     * AnsweredQuestionnairesDataHolder.answeredQuestionnaires taken as key and value pairs. first
     * throws if no answered entry has the given questionnaireId. An existing summary is updated in
     * place; otherwise a new one is created. onComplete receives the resulting item, or null if it
     * is not a SummaryDataItem.
     */
    fun updateSummaryItem(questionnaireId: Long, onComplete: ((SummaryDataItem?) -> Unit)? = null) {
        launchOnMain {
            setParentItem(
                predicate = { it is SummaryDataItem },
                onComplete = { item ->
                    onComplete?.invoke(item as? SummaryDataItem)
                },
                function = { item ->
                    val answeredQuestionnaires =
                        AnsweredQuestionnairesDataHolder.answeredQuestionnaires.map {
                            Pair(
                                it.key,
                                it.value
                            )
                        }

                    val questionnaireAnswered =
                        answeredQuestionnaires.first { it.second.questionnaireId == questionnaireId }.second

                    (item as? SummaryDataItem)?.updateItem(
                        questionnaireAnswered,
                        answeredQuestionnaires
                    ) ?: SummaryDataItem.newItem(
                        questionnaireAnswered,
                        answeredQuestionnaires
                    ) { it, holder -> toggleParent(it, holder as AbstractParentViewHolder<AbstractParentDataItem>) }
                }
            )
        }
    }

    /**
     * Looks up the data on the IO dispatcher and quietly does nothing if the questionnaire, its
     * meta definition or the answered meta is missing. The matching child row is updated in place
     * or created new, and onComplete runs only when setChildItem reports a non-null item.
     */
    fun updateMetaItem(questionnaireId: Long, metaId: Long, onComplete: ((AbstractChildDataItem) -> Unit)? = null) {
        launchOnIO {
            val questionnaire =
                AnsweredQuestionnairesDataHolder.getQuestionnaire(questionnaireId) ?: return@launchOnIO
            val q = questionnaire.metas.find { it.id == metaId } ?: return@launchOnIO
            val qa = AnsweredQuestionnairesDataHolder.getAnsweredMeta(questionnaireId, metaId) ?: return@launchOnIO

            setChildItem(
                predicate = { it is MetaDataItem && it.questionnaireId == questionnaireId && it.metaId == metaId },
                onComplete = { item ->
                    item?.let { onComplete?.invoke(it) }
                },
                function = { item ->
                    (item as? MetaDataItem)?.updateItem(q, qa, this@QuestionnaireQuestionsAdapter)
                        ?: MetaDataItem.newItem(
                            q,
                            qa,
                            this@QuestionnaireQuestionsAdapter
                        )
                }
            )
        }
    }

    /**
     * Works like updateMetaItem, but also needs the documentReferenceId of the answered
     * questionnaire, and stops without change if none is found. The file request data is fetched
     * inside the function lambda, so it is read again each time setChildItem invokes that lambda.
     */
    fun updateQuestionItem(context: Context, questionnaireId: Long, questionId: Long, onComplete: ((AbstractChildDataItem) -> Unit)? = null) {
        launchOnIO {
            val questionnaire =
                AnsweredQuestionnairesDataHolder.getQuestionnaire(questionnaireId) ?: return@launchOnIO
            val q = questionnaire.questions.find { it.id == questionId } ?: return@launchOnIO
            val qa = AnsweredQuestionnairesDataHolder.getAnswer(questionnaireId, questionId) ?: return@launchOnIO
            val documentReferenceId = AnsweredQuestionnairesDataHolder.answeredQuestionnaires.values.find { it.questionnaireId == questionnaireId }?.documentReferenceId ?: return@launchOnIO

            setChildItem(
                predicate = { it is QuestionDataItem && it.questionnaireId == questionnaireId && it.questionId == questionId },
                onComplete = { item ->
                    item?.let { onComplete?.invoke(it) }
                },
                function = { item ->
                    val fileRequestDataList =
                        fileRequestDataListener(documentReferenceId, qa.questionnaireAnsweredId, qa.questionId)

                    (item as? QuestionDataItem)?.updateItem(context, q, qa, fileRequestDataList, this@QuestionnaireQuestionsAdapter)
                        ?: QuestionDataItem.newItem(
                            context,
                            q,
                            qa,
                            fileRequestDataList,
                            this@QuestionnaireQuestionsAdapter
                        )
                }
            )
        }
    }

    /**
     * Every child row uses item_question, whatever its viewType.
     */
    override fun getChildLayoutRes(viewType: Int): Int {
        return R.layout.item_question
    }

    /**
     * Every parent row uses item_questionnaire, whatever its viewType.
     */
    override fun getParentLayoutRes(viewType: Int): Int {
        return R.layout.item_questionnaire
    }

    /**
     * Callbacks for the screen that owns the list. Each one is keyed by a questionnaire id plus a
     * meta, response or question id, and the meta callbacks also carry a new value, a localized
     * label or the meta's KeyInputType.
     */
    interface OnClickListener {
        fun onMetaValueChanged(questionnaireId: Long, metaId: Long, value: String)

        fun onMetaActionClicked(questionnaireId: Long, metaId: Long, keyLabelLocalized: String)

        fun onMetaClicked(
            questionnaireId: Long,
            metaId: Long,
            keyInputType: KeyInputType
        )

        fun onQuestionResponseClicked(
            questionnaireId: Long,
            responseId: Long
        )

        fun onQuestionClicked(questionnaireId: Long, questionId: Long)
    }

    companion object

}
