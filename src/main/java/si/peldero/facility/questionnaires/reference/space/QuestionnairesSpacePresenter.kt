/*
 * Presents the questionnaires that apply to one space, together with that space's top-level
 * answers, and keeps the view's list in step with Firestore changes. loadData first forwards the
 * service's change batches into local replay relays. It then zips the full questionnaire and
 * answer lists, merges them into two maps keyed by document reference id, and shows the items
 * built by mapDataItems. After the first showData, subscribeToChanges applies each change batch to
 * the same maps on observableDispatcher. calculateChanges then diffs the rebuilt items against
 * dataMap and sends the added, removed and updated items to the view.
 */
package si.peldero.facility.questionnaires.reference.space

import android.content.Context
import android.content.SharedPreferences

import androidx.recyclerview.widget.DiffUtil

import com.jakewharton.rxrelay2.ReplayRelay

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import si.peldero.common.models.Questionnaires
import si.peldero.common.models.QuestionnairesAnswered
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.newSingleThreadDispatcher
import si.peldero.common.utils.withMainContext
import si.peldero.facility.questionnaires.reference.space.QuestionnairesSpaceContract.ChangedObjectIdentifier
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObjectReference
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter

class QuestionnairesSpacePresenter(
    private val context: Context,
    facilityApi: FacilityApi,
    private val firestoreService: FacilityFirestoreService,
    sharedPreferences: SharedPreferences
) : BasePresenter<QuestionnairesSpaceContract.View>(facilityApi, sharedPreferences) {
    /**
     * When overrideContext sets this, it replaces the constructor context for building items;
     * detachView clears it so no view context is kept after detach.
     */
    private var localeContext: Context? = null

    fun overrideContext(context: Context) {
        this.localeContext = context
    }

    override fun detachView() {
        this.localeContext = null
        super.detachView()
    }

    /**
     * The maps and dataMap are changed here from this one thread, both in the zip combiner and in
     * each change batch, so the plain mutable collections are not written from two threads at
     * once.
     */
    internal val observableDispatcher = newSingleThreadDispatcher()
    /**
     * A replay relay keeps every forwarded batch. subscribeToChanges subscribes only after the
     * first showData, yet it still receives the batches that arrived before then.
     */
    private val questionnaireBatchChangesRelay = ReplayRelay.create<List<ChangedObjectReference<Questionnaires>>>()
    private val questionnaireAnsweredBatchChangesRelay = ReplayRelay.create<List<ChangedObjectReference<QuestionnairesAnswered>>>()

    /**
     * Every known questionnaire and answer, keyed by documentReferenceId; entries are merged, set
     * or removed one by one and the maps are never replaced.
     */
    private var allQuestionnaireMap = mutableMapOf<String, Questionnaires>()
    private var allQuestionnaireAnsweredMap = mutableMapOf<String, QuestionnairesAnswered>()

    /**
     * Items last sent to the view, keyed by item identifier; mapDataItems reuses entries from it
     * and calculateChanges diffs against it.
     */
    private var dataMap: Map<Long, QuestionnaireSpaceDataItem> = mapOf()

    /**
     * Each call adds two more subscriptions to subscriptions, and each of them forwards every
     * later service batch into the local relays on the main thread.
     */
    private fun observeChanges() {
        // Observe changes in the firestoreService
        firestoreService.questionnaireBatchChangesRelay
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ questionnaireBatchChangesRelay.accept(it) }, { mvpView?.showError(it) })
            .let { subscriptions.add(it) }

        firestoreService.questionnaireAnsweredBatchChangesRelay
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ questionnaireAnsweredBatchChangesRelay.accept(it) }, { mvpView?.showError(it) })
            .let { subscriptions.add(it) }
    }

    /**
     * changesStarted is captured by the subscriber lambda, so it is read and set only on the main
     * thread and belongs to this one subscription.
     */
    fun loadData(spaceId: Long) {
        observeChanges()
        var changesStarted = false

        // zip emits only once both relays have emitted and pairs their emissions in order. putAll
        // merges into the maps, so entries from earlier emissions stay. Both lists arrive on
        // observableDispatcher, so the maps change on the thread that applies the change batches.
        val dispatcherScheduler = Schedulers.from(observableDispatcher.executor)
        Observable.zip( // Combine both observables
            firestoreService.questionnairesListBehaviourRelay.observeOn(dispatcherScheduler),
            firestoreService.questionnairesAnsweredBehaviourRelay.observeOn(dispatcherScheduler)
        ) { questionnairesAll, questionnairesAnsweredAll ->
            allQuestionnaireMap.putAll(questionnairesAll.associateBy { it.documentReferenceId })
            allQuestionnaireAnsweredMap.putAll(questionnairesAnsweredAll.associateBy { it.documentReferenceId })

            dataMap = mapDataItems(spaceId)

            dataMap.values.toList()
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                mvpView?.showData(it) // show data first
                // Subscribing only after the first showData means each batch diff is computed
                // against the list the view already holds. Once only: a later emission would replay
                // every batch again.
                if (!changesStarted) {
                    changesStarted = true
                    subscribeToChanges(spaceId) // and afther that subscribe to document change
                }
            }, { mvpView?.showError(it) })
            .let { subscriptions.add(it) }
    }

    // subscribe to document change and update the list
    private fun subscribeToChanges(spaceId: Long) {
        // observeOn moves each batch to the main thread, and launchOn then hands the map updates
        // and the diff to observableDispatcher, keeping that work off the main thread.
        questionnaireBatchChangesRelay.subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ changedReferences ->
                observableDispatcher.launchOn {
                    changedReferences.forEach { reference ->
                        when (reference.changeType) {
                            ChangeType.ITEM_ADDED, ChangeType.ITEM_UPDATED -> {
                                // An added or updated reference without a changedObject changes
                                // nothing. A removal goes by the reference's documentReferenceId,
                                // the same key the map uses.
                                reference.changedObject?.let { allQuestionnaireMap[it.documentReferenceId] = it }
                            }

                            ChangeType.ITEM_REMOVED -> {
                                allQuestionnaireMap.remove(reference.documentReferenceId)
                            }

                            else -> Unit // ignore
                        }
                    }

                    // The diff runs once the whole batch is applied, so one batch gives one
                    // batchDataChanges call however many references it holds.
                    calculateChanges(spaceId).let { listDataChanges ->
                        withMainContext {
                            mvpView?.batchDataChanges(listDataChanges)
                        }
                    }
                }
            }, { mvpView?.showError(it) })
            .let { subscriptions.add(it) }

        // These are the same steps as for questionnaires; the set of kept questionnaires does not
        // depend on answers, so an answer batch only changes which answers each item is built
        // with.
        questionnaireAnsweredBatchChangesRelay.subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ changedReferences ->
                observableDispatcher.launchOn {
                    changedReferences.forEach { reference ->
                        when (reference.changeType) {
                            ChangeType.ITEM_ADDED, ChangeType.ITEM_UPDATED -> {
                                reference.changedObject?.let { allQuestionnaireAnsweredMap[it.documentReferenceId] = it }
                            }

                            ChangeType.ITEM_REMOVED -> {
                                allQuestionnaireAnsweredMap.remove(reference.documentReferenceId)
                            }

                            else -> Unit // ignore
                        }
                    }

                    calculateChanges(spaceId).let { listDataChanges ->
                        withMainContext {
                            mvpView?.batchDataChanges(listDataChanges)
                        }
                    }
                }
            }, { mvpView?.showError(it) })
            .let { subscriptions.add(it) }
    }

    /**
     * Each questionnaire is paired with its direct children, those whose parentId equals its id;
     * every questionnaire scans the whole map, so the cost grows with the square of the count.
     */
    private fun mapDataItems(spaceId: Long): Map<Long, QuestionnaireSpaceDataItem> {
        val questionnairesHierarchyMap = allQuestionnaireMap.values.associateBy({ it }, { parent ->
            // find child-questionnaires of the parent
            allQuestionnaireMap.values.filter { it.parentId == parent.id }
        })

        // Only parents for which isRefForSpace is true are candidates. A parent is kept when it is
        // a group (groupChildren not 0) or has a referenceView, questions or metas, when none of
        // its children has children of its own, and when it does not lack questions, metas and
        // children all at once. A group with no questions, metas or children is dropped by the
        // last rule. A parent with two questions whose children are all childless is kept.
        val childrensForSpaceQuestionnairesMap = questionnairesHierarchyMap.filterKeys { it.isRefForSpace() }.mapNotNull { (parent, childrens) ->
            val isGroupQuestionnaire = parent.groupChildren != 0
            val hasNonGroupChildren = childrens.any { child ->
                questionnairesHierarchyMap.any { (childParent, grandChildren) ->
                    childParent.id == child.id && grandChildren.isNotEmpty()
                }
            }

            if ((isGroupQuestionnaire || parent.referenceView != null || parent.questions.isNotEmpty() || parent.metas.isNotEmpty()) && !hasNonGroupChildren
                && !(parent.questions.isEmpty() && parent.metas.isEmpty() && childrens.isEmpty())
            ) {
                parent.id to parent
            } else null
        }.toMap()

        /* answers filter:
            questionnaireId je v childrensForSpaceQuestionnairesMap
            referenceId je spaceId
            parentDocumentReference je null
            parentId je null
        */
        val spaceAnswers = allQuestionnaireAnsweredMap.values.filter {
            // Filtering on the kept map's keys means answers to dropped questionnaires never reach
            // an item.
            it.parentId == null && it.parentDocumentReference == null && it.questionnaireId in childrensForSpaceQuestionnairesMap.keys && it.referenceId == spaceId
        }

        // The language id is read on every rebuild, so a change of language shows at the next
        // batch.
        val currentLocaleId = sharedPreferences.getLanguageId()

        // create `QuestionnaireSpaceDataItem` for each valid questionnaire
        return childrensForSpaceQuestionnairesMap.map { (key, questionnaire) ->
            // copy the existing item before updating it
            val itemCopy = dataMap[key]?.copyDataItem() as? QuestionnaireSpaceDataItem
            // localeContext, when set, takes priority over the constructor context.
            val context = localeContext ?: context
            val answers = spaceAnswers.filter { it.questionnaireId == key }
            // The copy leaves the instance held in dataMap, which calculateChanges diffs against,
            // apart from the one being updated. The lookup uses the questionnaire id against a map
            // keyed by item identifier, so an item is reused only where the two match. Otherwise,
            // or when copyDataItem gives no QuestionnaireSpaceDataItem, a new item is built.
            val dataItem = itemCopy?.updateItem(context, questionnaire, currentLocaleId, answers)
                ?: QuestionnaireSpaceDataItem.new(context, questionnaire, currentLocaleId, answers)

            // If two items share an identifier, toMap keeps the last one.
            dataItem.identifier to dataItem
        }.toMap()
    }

    /**
     * This expects the maps to be updated already and, like they, is changed on
     * observableDispatcher. It replaces dataMap at the end, so the next call diffs against this
     * result.
     */
    internal fun calculateChanges(spaceId: Long): List<ChangedObjectIdentifier<QuestionnaireSpaceDataItem>> {
        val updates = mutableListOf<ChangedObjectIdentifier<QuestionnaireSpaceDataItem>>()
        val dataMapNew = mapDataItems(spaceId)

        val oldList = dataMap.values.toList()
        val newList = dataMapNew.values.toList()

        val diffCallback = object : DiffUtil.Callback() {
            override fun getOldListSize() = oldList.size
            override fun getNewListSize() = newList.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // firstly check if items are the same
                return oldList[oldItemPosition].identifier == newList[newItemPosition].identifier
            }

            // This uses the items' equals, so an item counts as changed only where equals reports
            // a difference.
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // then check if contents are the same
                return oldList[oldItemPosition] == newList[newItemPosition]
            }
        }

        // The single-argument calculateDiff detects moves. Each item is reported by its position in
        // the old or new list, as the diff result converts them; a moved item keeps its
        // identifier and is reported only when its contents changed.
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        // Removals come first, then additions and updates in new-list order. For old [A, B] and
        // new [B2, C], where B2 has B's identifier but other contents: A has no new position, so
        // it is removed. C has no old position, so it is added. B2 maps to old position 1 with
        // unequal contents, so it is updated.
        oldList.forEachIndexed { oldPosition, removedItem ->
            if (diffResult.convertOldPositionToNew(oldPosition) == DiffUtil.DiffResult.NO_POSITION) {
                updates.add(ChangedObjectIdentifier(removedItem.identifier, ChangeType.ITEM_REMOVED, removedItem))
            }
        }
        newList.forEachIndexed { newPosition, item ->
            val oldPosition = diffResult.convertNewPositionToOld(newPosition)
            if (oldPosition == DiffUtil.DiffResult.NO_POSITION) {
                updates.add(ChangedObjectIdentifier(item.identifier, ChangeType.ITEM_ADDED, item))
            } else if (!diffCallback.areContentsTheSame(oldPosition, newPosition)) {
                updates.add(ChangedObjectIdentifier(item.identifier, ChangeType.ITEM_UPDATED, item))
            }
        }

        // update the dataMap with the new data
        dataMap = dataMapNew

        return updates
    }
}
