/*
 * Builds the audit list for one questionnaire and keeps it current. The first combined emission of
 * questionnaires, answered questionnaires and users seeds the shared maps in
 * AnsweredQuestionnairesDataHolder and yields one item per top-level answered questionnaire, with
 * scores summed over its children. Firestore change batches are buffered in a replay relay from
 * the start. They are applied only after that first list reaches the view, and they are reported
 * to the view as added, updated or removed items.
 */
package si.peldero.facility.questionnaires.audit

import android.content.SharedPreferences
import com.jakewharton.rxrelay2.ReplayRelay
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function3
import io.reactivex.schedulers.Schedulers
import si.peldero.common.models.FlexUser
import si.peldero.common.models.Questionnaires
import si.peldero.common.models.QuestionnairesAnswered
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.newSingleThreadDispatcher
import si.peldero.common.utils.withMainContext
import si.peldero.facility.questionnaires.questions.AnsweredQuestionnairesDataHolder
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObjectReference
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter

class QuestionnairesAuditPresenter(facilityApi: FacilityApi, private val firestoreService : FacilityFirestoreService,
                                   sharedPreferences: SharedPreferences)
    : BasePresenter<QuestionnairesAuditContract.View>(facilityApi, sharedPreferences) {

    private val observableDispatcher = newSingleThreadDispatcher()
    /**
     * The ReplayRelay keeps every batch forwarded by observeChanges, so batches that arrive before
     * the initial list is shown are replayed in order once subscribeToQuestionnaireAnsweredChanges
     * subscribes.
     */
    private val questionnaireAnsweredBatchChangesRelay: ReplayRelay<List<ChangedObjectReference<QuestionnairesAnswered>>> = ReplayRelay.create()
    /**
     * Grows with each combined emission; createDataItem takes the first user whose id matches
     * updatedBy.
     */
    private val userList = mutableListOf<FlexUser>()


    fun getAnsweredQuestionnaire(parentQuestionnaireId: Long, referenceId: Long?) {// loads answered questionnaires of the parent questionnaire and its children
        // Both maps are shared with createDataItem and getParentAnsweredQuestionnaires, so entries
        // from a previously opened questionnaire must not leak into the child lookups or counts.
        AnsweredQuestionnairesDataHolder.questionnairesMap.clear()
        AnsweredQuestionnairesDataHolder.answeredQuestionnairesMap.clear()
        // Called before the zip so that change batches start buffering before the initial data
        // arrives.
        observeChanges()
        var changesStarted = false
        // Zip pairs the nth emission of each of the three sources and emits nothing until all
        // three have emitted.
        val disposable = Observable.zip(
                firestoreService.questionnairesListBehaviourRelay,
                firestoreService.questionnairesAnsweredBehaviourRelay,
                firestoreService.usersObservable,
                Function3 { questionnairesAll: List<Questionnaires> ,
                            questionnairesAnswered: List<QuestionnairesAnswered>,
                            users : List<FlexUser> ->
                    userList.addAll(users)

                    val currentQuestionnaireList = questionnairesAll.filter { it.id == parentQuestionnaireId || it.parentId == parentQuestionnaireId }
                    // The parent is mapped to its direct child questionnaires, and createDataItem
                    // compares their count with the answered children it finds. If the parent id
                    // is absent, first throws, and the error reaches showError.
                    AnsweredQuestionnairesDataHolder.questionnairesMap[parentQuestionnaireId] = currentQuestionnaireList.first { it.id == parentQuestionnaireId} to currentQuestionnaireList.filter { it.parentId == parentQuestionnaireId }
                    // Null ids are compared as 0; a null referenceId keeps answers for every
                    // reference.
                    questionnairesAnswered.filter { a -> currentQuestionnaireList.any { (it.id ?: 0) == (a.questionnaireId ?: 0) }
                            && (referenceId == null || referenceId == a.referenceId)
                    }
                }
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ answeredQuestionnaires ->
            onAnsweredQuestionnairesLoaded(answeredQuestionnaires)
            // Changes are applied only after the initial list has been shown, so updates land on
            // existing items. They are subscribed once; a later emission would apply them again.
            if (!changesStarted) {
                changesStarted = true
                subscribeToQuestionnaireAnsweredChanges()
            }
        }, {
            mvpView?.showError(it)
        })
        subscriptions.add(disposable)

    }

    private fun observeChanges() {
        // Only forwards batches into the local relay; nothing is applied here.
        val disposable = firestoreService.questionnaireAnsweredBatchChangesRelay.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            questionnaireAnsweredBatchChangesRelay.accept(it)
        }, {
            mvpView?.showError(it)
        })
        subscriptions.add(disposable)
    }

    private fun subscribeToQuestionnaireAnsweredChanges() {// after initial load subscribes to QuestionnaireAnswered changes
        val disposable = questionnaireAnsweredBatchChangesRelay.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            onAnsweredQuestionnairesUpdated(it)
        }, {
            mvpView?.showError(it)
        })
        subscriptions.add(disposable)
    }

    private fun onAnsweredQuestionnairesLoaded(answeredQuestionnaires: List<QuestionnairesAnswered>) {
        launchOn(observableDispatcher) {
            // Each loaded answer is wrapped as ITEM_ADDED so the initial load fills the shared map
            // through the same aggregation as later updates.
            val convertedChanges = answeredQuestionnaires.map { ChangedObjectReference(it.documentReferenceId, ChangeType.ITEM_ADDED,
                    it, null) }

            val parentList = getParentAnsweredQuestionnaires(convertedChanges)

            // Data items are built only after every answer in the list is stored, so a parent's
            // totals include children that came later in the list.
            val data = parentList.map { createDataItem(it.first) }

            withMainContext {
                mvpView?.showAnswersQuestionnaires(data)
                // Signals through the holder's relay that the initial list has been handed to the
                // view.
                AnsweredQuestionnairesDataHolder.initRelay.accept(true)
            }
        }
    }

    private fun onAnsweredQuestionnairesUpdated(answeredQuestionnaires: List<ChangedObjectReference<QuestionnairesAnswered>>) {
        launchOn(observableDispatcher) {
            val parentList = getParentAnsweredQuestionnaires(answeredQuestionnaires)

            val data = parentList.map {
                when (it.second) {
                    ChangeType.ITEM_ADDED -> createDataItem(it.first).let { item -> ChangedObjectReference(item.answeredQuestionnaireDocumentId, ChangeType.ITEM_ADDED, item, null) }
                    ChangeType.ITEM_UPDATED -> createDataItem(it.first).let { item -> ChangedObjectReference(item.answeredQuestionnaireDocumentId, ChangeType.ITEM_UPDATED, item, null) }
                    // A removed item has no object, so only its document id is passed on.
                    ChangeType.ITEM_REMOVED -> withMainContext { ChangedObjectReference<AuditQuestionnaireData>(it.first.documentReferenceId, it.second, null, null) }
                }

            }
            // The whole batch goes to the view in one call.
            mvpView?.batchDataChanges(data)
        }
    }

    /**
     * Stores added or updated answers in the shared map. A child change does not report the child
     * itself; it reports its parent, if already stored, as ITEM_UPDATED so the parent's totals get
     * rebuilt. Results are keyed by document id, so a later change in the same batch replaces an
     * earlier one for the same key. A removal is reported only if the id was in the map.
     */
    fun getParentAnsweredQuestionnaires(list: List<ChangedObjectReference<QuestionnairesAnswered>>)
            : List<Pair<QuestionnairesAnswered, ChangeType>> {
        val handledItems = mutableMapOf<String?, Pair<QuestionnairesAnswered, ChangeType>>()
        list.forEach { change ->
            when (change.changeType) {
                ChangeType.ITEM_ADDED, ChangeType.ITEM_UPDATED -> change.changedObject?.let {
                    AnsweredQuestionnairesDataHolder.answeredQuestionnairesMap[it.documentReferenceId] = it
                    if (it.parentId != null || it.parentDocumentReference != null) {
                        AnsweredQuestionnairesDataHolder.answeredQuestionnairesMap.values.firstOrNull { anCv_ ->
                            (it.parentId?.let{ anCv_.id == it} ?: false) || anCv_.documentReferenceId == it.parentDocumentReference }?.let {
                                handledItems[it.documentReferenceId] = it to ChangeType.ITEM_UPDATED }
                    } else handledItems[it.documentReferenceId] = it to change.changeType
                }
                ChangeType.ITEM_REMOVED -> {
                    AnsweredQuestionnairesDataHolder.answeredQuestionnairesMap.remove(change.documentReferenceId)?.let {
                        handledItems[change.documentReferenceId] = it to ChangeType.ITEM_REMOVED }
                }
            }
        }
        // Only top-level answers are returned; for example, a batch holding a removed child yields
        // nothing for that child.
        return handledItems.values.filter { it.first.parentId == null && it.first.parentDocumentReference == null }
    }

    /**
     * Sums scoring answers of the item and all its stored children. Example: the parent has 3
     * forScoring answers, 2 of them satisfactory, and one child has 4, 1 of them satisfactory; the
     * result is 3 satisfactory of 7. The finished flag holds only when the item's id and every
     * child's id are above 0.
     */
    fun createDataItem(answered: QuestionnairesAnswered): AuditQuestionnaireData {
        val answersTotalSize = answered.answers.filter { it.forScoring }.size
        val questionsAnsweredSatisfactory = answered.answers.filter { it.forScoring }.count { it.satisfactory }
        var answersTotalSizeResult = answersTotalSize
        var questionsAnsweredSatisfactoryResult = questionsAnsweredSatisfactory
        var childQuestionnairesIsFinished = answered.id > 0

        // Children are matched either by numeric parent id or by the parent's document id.
        val childResult : List<QuestionnairesAnswered> = AnsweredQuestionnairesDataHolder.answeredQuestionnairesMap.values.filter { anCv -> (anCv.parentId?.let{ anCv.parentId == answered.id} ?: false ) || anCv.parentDocumentReference == answered.documentReference.id }

        childResult.forEach { at ->
            val answersTotalSizeAnswersForScoring = at.answers.filter { aa -> aa.forScoring }.size
            val answersTotalSizeAnswersSatisfactory = at.answers.filter { aa -> aa.forScoring }.count { s -> s.satisfactory }
            val snChildIsFinished = (at.id ?: 0) > 0

            answersTotalSizeResult += answersTotalSizeAnswersForScoring
            questionsAnsweredSatisfactoryResult += answersTotalSizeAnswersSatisfactory
            childQuestionnairesIsFinished = childQuestionnairesIsFinished && snChildIsFinished
        }

        val actualChild = AnsweredQuestionnairesDataHolder.questionnairesMap[answered.questionnaireId]?.second?.size
        // If questionnairesMap has no entry for this questionnaire, actualChild is null and the
        // check is false.
        val areAllAnsweredQuestionnaireChildrenPresent = childResult.size == actualChild

        // The user is resolved from userList and is null if updatedBy is null or not yet loaded.
        return AuditQuestionnaireData(
                answered.id,
                answered.documentReference.id,
                answered.created,
                answered.updated,
                answered.completed,
                questionsAnsweredSatisfactoryResult,
                answersTotalSizeResult,
                areAllAnsweredQuestionnaireChildrenPresent,
                childQuestionnairesIsFinished,
                flexUser = answered.updatedBy?.let { uid -> userList.firstOrNull { u -> u.id == uid } }
        )
    }
}
