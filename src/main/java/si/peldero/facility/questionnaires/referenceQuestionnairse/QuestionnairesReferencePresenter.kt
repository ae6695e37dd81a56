/*
 * Builds the rows of a questionnaire reference screen, where each row is a space or an active user
 * together with that row's answered questionnaires for one questionnaire id. loadData first starts
 * forwarding live answer changes for that questionnaire into a local replay relay. It then picks
 * one loader for the view type. The loader takes one snapshot of the answers, fills dataMap and
 * questionnaireAnsweredMap, and shows the rows. Only after showData does it subscribe to the
 * relay, so batches that arrived during loading are replayed and applied to the rows already
 * shown. Changes are sent to the view as per-row updates.
 */
package si.peldero.facility.questionnaires.referenceQuestionnairse

import android.content.Context
import android.content.SharedPreferences
import com.jakewharton.rxrelay2.ReplayRelay
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import si.peldero.common.models.FlexUser
import si.peldero.common.models.QuestionnairesAnswered
import si.peldero.common.models.Settings
import si.peldero.common.models.Space
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.newSingleThreadDispatcher
import si.peldero.common.utils.withMainContext
import si.peldero.network.api.ChangeType
import si.peldero.network.api.ChangedObjectReference
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter

/**
 * Rows are built with localeContext when one is set, and with the constructor context otherwise.
 */
class QuestionnairesReferencePresenter(private val context: Context, facilityApi: FacilityApi, private val firestoreService: FacilityFirestoreService, sharedPreferences:SharedPreferences) :
    BasePresenter<QuestionnairesReferenceContract.View>(facilityApi, sharedPreferences) {


    /**
     * Keyed by row identifier. The map keeps insertion order, so the sorted order of the loader is
     * the order the view receives. The change handler looks rows up here by an answer's
     * referenceId.
     */
    private val dataMap = linkedMapOf<Long, QuestionnaireReferenceDataItem>()
    /**
     * Holds only answers of the loaded questionnaire, keyed by documentReferenceId. If two answers
     * share a key, the later one wins. The change handler regroups the whole map to rebuild each
     * row's answer list.
     */
    private val questionnaireAnsweredMap = linkedMapOf<String, QuestionnairesAnswered>()


    /**
     * A ReplayRelay keeps every accepted batch and replays all of them to each new subscriber.
     * That is how changes that arrive before loading ends still reach the rows.
     */
    private val questionnaireAnsweredBatchChangesRelay: ReplayRelay<List<ChangedObjectReference<QuestionnairesAnswered>>> =
        ReplayRelay.create()

    /**
     * The coroutine blocks in getAllSpaces and in the change handler run on this one thread, so
     * those blocks never run at the same time as each other.
     */
    private val observableDispatcher: ExecutorCoroutineDispatcher = newSingleThreadDispatcher()

    private var localeContext: Context? = null

    /**
     * Lets the view supply a context, for example one with a different locale, for building row
     * texts until the view detaches.
     */
    fun overrideContext(context:Context) {
        localeContext = context
    }

    /**
     * Clears the override before the base detach so later row building falls back to the
     * constructor context.
     */
    override fun detachView() {
        localeContext = null
        super.detachView()
    }



    /**
     * The change listener is registered before the snapshot load starts, so no change is lost
     * between reading the snapshot and subscribing to changes.
     */
    fun loadData(questionnaireId:Long, referenceView:String) {

        //setup change listener
        observeQuestionnaireAnsweredChanges(questionnaireId)

        // A referenceView that matches no branch loads nothing. Only the change listener is set
        // up.
        when (referenceView) {
            "VIEW_REF_QUESTIONNAIRE_USERS_ALL_SELECT", "VIEW_REF_QUESTIONNAIRE_USERS_HEAD_HOUSEHOLD_SELECT" ,
            "VIEW_REF_QUESTIONNAIRE_USERS_SUPERVISORS_SELECT", "VIEW_REF_QUESTIONNAIRE_USERS_HEAD_RECEPTION_SELECT" ,
            "VIEW_REF_QUESTIONNAIRE_USERS_MAID_SELECT" ->
                getUsers(questionnaireId)


            "VIEW_REF_QUESTIONNAIRE_SPACES_SELECT" -> getAllSpaces(questionnaireId)

            "VIEW_REF_QUESTIONNAIRE_SPACES_FOR_CLEANUP_SELECT" -> getSpaces(questionnaireId, true)

            "VIEW_REF_QUESTIONNAIRE_SPACES_ACL_SELECT" -> getSpaces(questionnaireId)
        }
    }


    /**
     * Loads all spaces from the settings together with their answered questionnaires.
     */
    private fun getAllSpaces(questionnaireId:Long) {
        // Spaces come from the static Settings.spaces_lang map, not from a Firestore stream. Only
        // the first answers emission is used.
        subscriptions.add(
            firestoreService.questionnairesAnsweredBehaviourRelay
                .take(1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ questionnairesAnswered ->

                    launchOn(observableDispatcher) {
                        val languageId = getLanguageId(sharedPreferences)
                        // Each entry's string key becomes the row id and the title in the current
                        // language becomes the label. A null map gives an empty list.
                        val spaces = Settings.spaces_lang?.map { Pair(it.key.toLong(), it.value[languageId]) } ?: listOf()


                        val spacesList = ArrayList<Pair<Long, String?>>()

                        // Titles that parse as numbers come first in numeric order, then all other
                        // titles in text order. For example "10","B","2","A" becomes
                        // "2","10","A","B". Null titles fall into the second group and sort before
                        // non-null ones.
                        spacesList.addAll(spaces.filter { it.second?.toLongOrNull() != null }.sortedBy { it.second?.toLong() })
                        spacesList.addAll(spaces.filter { it.second?.toLongOrNull() == null }.sortedBy { it.second })


                        val questionnaireAnswered = questionnairesAnswered.filter { it.questionnaireId == questionnaireId }

                        questionnaireAnsweredMap.clear()

                        questionnaireAnsweredMap.putAll(questionnaireAnswered.map { Pair(it.documentReferenceId, it) })

                        // Groups the answers by the space or user they refer to, so each row gets
                        // only its own answers.
                        val questionnaireAnsweredByRef = questionnaireAnswered.groupBy { it.referenceId }

                        dataMap.clear()

                        spacesList.forEach {

                            // A row with no answers gets null rather than an empty list.
                            val questionnaireItemList = questionnaireAnsweredByRef[it.first]?.sortedBy { item -> item.completed }

                            val dataItem = QuestionnaireReferenceDataItem.fromPair(
                                localeContext ?: context,
                                it,
                                questionnaireItemList)

                            dataMap[dataItem.identifier] = dataItem
                        }

                        // Copies the values before leaving this thread, so the view does not get
                        // the live map.
                        val dataItemList = dataMap.values.toList()

                        // showData must come before subscribing, so that replayed changes update
                        // rows the view already holds.
                        withMainContext {
                            mvpView?.showData(dataItemList)

                            // Subscribe to changes
                            subscribeToQuestionnaireAnsweredChanges()
                        }
                    }
                }, { error -> mvpView?.showError(error) })
        )
    }


    /**
     * Loads spaces (optionally only those with a default cleanup) together with their answered questionnaires.
     */
    private fun getSpaces(questionnaireId:Long, forCleanup:Boolean = false) {
        // Each source is limited to one item, so zip emits exactly once, after both snapshots
        // exist. The combining function runs on the io scheduler.
        subscriptions.add(
            Observable.zip(
                firestoreService.spacesListBehaviourRelay.take(1),
                firestoreService.questionnairesAnsweredBehaviourRelay.take(1),
                BiFunction<List<Space>, List<QuestionnairesAnswered>, List<QuestionnaireReferenceDataItem>>
                { spaces, questionnaireAnswered ->

                    val languageId = getLanguageId(sharedPreferences)

                    // For the cleanup view, spaces with no default cleanup are left out.
                    val listSpace = if (forCleanup) spaces.filter { it.getDefaultCleanup() != null } else spaces

                    // Sort and copy to a new list because original is immutable
                    val spacesList = ArrayList<Space>()

                    // This is the same numeric-then-text order as in getAllSpaces, using the
                    // space's lang_title for the current language.
                    spacesList.addAll(listSpace.filter { it.lang_title?.get(languageId)?.toLongOrNull() != null }.sortedBy { it.lang_title?.get(languageId)?.toLong() })
                    spacesList.addAll(listSpace.filter { it.lang_title?.get(languageId)?.toLongOrNull() == null }.sortedBy { it.lang_title?.get(languageId) })


                    val questionnaireAnsweredList = questionnaireAnswered.filter { it.questionnaireId == questionnaireId }

                    questionnaireAnsweredMap.clear()
                    questionnaireAnsweredMap.putAll(questionnaireAnsweredList.map { Pair(it.documentReferenceId, it) })

                    val questionnaireAnsweredListByRef = questionnaireAnsweredList.groupBy { it.referenceId }

                    dataMap.clear()
                    spacesList.forEach { space ->

                        val questionnaireItemList = questionnaireAnsweredListByRef[space.id]?.sortedBy { item -> item.completed }

                        val dataItem = QuestionnaireReferenceDataItem.fromSpace(
                            localeContext ?: context, space,
                            languageId, questionnaireItemList)

                        dataMap[dataItem.identifier] = dataItem
                    }

                    // The result of zip is the ordered row list, which is delivered to the main
                    // thread.
                    dataMap.values.toList()
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ dataItemList ->

                    mvpView?.showData(dataItemList)

                    // Subscribe to changes
                    subscribeToQuestionnaireAnsweredChanges()

                }, { error -> mvpView?.showError(error) })
        )
    }


    /**
     * Loads active users together with their answered questionnaires.
     */
    private fun getUsers(questionnaireId:Long) {
        subscriptions.add(
                Observable.zip(
                        firestoreService.usersObservable.take(1),
                        firestoreService.questionnairesAnsweredBehaviourRelay.take(1),
                        BiFunction<List<FlexUser>, List<QuestionnairesAnswered>, List<QuestionnaireReferenceDataItem>>
                        { users, questionnaireAnswered ->

                            val listUsers = users.filter { it.isUserActive }

                            val questionnaireAnsweredList = questionnaireAnswered.filter { it.questionnaireId == questionnaireId }

                            questionnaireAnsweredMap.clear()
                            questionnaireAnsweredMap.putAll(questionnaireAnsweredList.map { Pair(it.documentReferenceId, it) })

                            val questionnaireAnsweredListByRef = questionnaireAnsweredList.groupBy { it.referenceId }

                            dataMap.clear()
                            listUsers.forEach {

                                // Answers are matched to users by user id.
                                val questionnaireItemList = questionnaireAnsweredListByRef[it.id]?.sortedBy { item -> item.completed }

                                val dataItem = QuestionnaireReferenceDataItem.fromUser(localeContext ?: context,
                                    it, questionnaireItemList)

                                dataMap[dataItem.identifier] = dataItem
                            }


                            dataMap.values.toList()
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ dataItemList ->
                            mvpView?.showData(dataItemList)

                            // Subscribe to changes
                            subscribeToQuestionnaireAnsweredChanges()
                        }, { error -> mvpView?.showError(error) })
        )
    }


    /**
     * Setup observable that will listen to questionnaire changes
     * and pass on only the changes of the given questionnaireId
     */
    private fun observeQuestionnaireAnsweredChanges(questionnaireId:Long) {
        // Only changes whose object belongs to the loaded questionnaire pass the filter. The
        // filtering runs on the computation scheduler.
        subscriptions.add(firestoreService.questionnaireAnsweredBatchChangesRelay
                .map { listDataChanges ->
                    listDataChanges.filter { dataChanges ->
                        dataChanges.changedObject?.questionnaireId == questionnaireId
                    }
                }
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ parentChangesList ->

                    if (parentChangesList.isNotEmpty()) {
                        questionnaireAnsweredBatchChangesRelay.accept(parentChangesList)
                    }

                }, { error -> mvpView?.showError(error)}))
    }


    /**
     * Called after the data is loaded.
     * Applies batched answered questionnaire changes to the loaded data items.
     */
    private fun subscribeToQuestionnaireAnsweredChanges() {
        // Called only after a loader has shown data. Because of the replay, every batch received
        // since loadData is processed again on this subscription.
        subscriptions.add(
                questionnaireAnsweredBatchChangesRelay
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ listChanges ->

                            launchOn(observableDispatcher) {

                                // Collects one ITEM_UPDATED entry per affected row. Added, updated
                                // and removed answers all become row updates.
                                val changedList =
                                    java.util.ArrayList<QuestionnairesReferenceContract.ChangedObjectIdentifier<QuestionnaireReferenceDataItem>>()

                                listChanges.forEach { parentChanges ->
                                    when (parentChanges.changeType) {
                                        // The answer is stored or replaced under its document id.
                                        // The row is found through the answer's referenceId, and
                                        // an answer with no matching row changes only the map.
                                        ChangeType.ITEM_ADDED, ChangeType.ITEM_UPDATED -> {

                                            // Get new or updated one of questionnaire children
                                            parentChanges.changedObject?.let { changedObject ->
                                                questionnaireAnsweredMap[parentChanges.documentReferenceId] = changedObject

                                                // Update data item for change
                                                dataMap[changedObject.referenceId]?.let { existingDataItem ->

                                                    // Check if reference Id is already in this notify list (because this list can have ADDED/UPDATED changes
                                                    // Upsert

                                                    changedList.indexOfFirst { it.identifier == existingDataItem.identifier && it.changeType == ChangeType.ITEM_UPDATED }.apply {
                                                        // If a row already appears in the list, its earlier
                                                        // entry is removed and a new one is appended, so
                                                        // each row appears once. For example, changes
                                                        // touching rows 5, 7 and 5 give the order 7, 5.
                                                        if (this > -1) changedList.removeAt(this)
                                                    }

                                                    changedList.add(QuestionnairesReferenceContract.ChangedObjectIdentifier(existingDataItem.identifier, ChangeType.ITEM_UPDATED, existingDataItem))
                                                }
                                            }
                                        }

                                        // The removed answer is looked up by document id, because
                                        // its stored copy is needed to know which row it belonged
                                        // to. An unknown document id changes nothing.
                                        ChangeType.ITEM_REMOVED -> {

                                            // Find item that was removed
                                            questionnaireAnsweredMap.remove(parentChanges.documentReferenceId)?.also { removedQuestionnaireAnswered ->

                                                // Update data item for change
                                                dataMap[removedQuestionnaireAnswered.referenceId]?.also { existingDataItem ->

                                                    // Check if reference Id is already in this notify list (because this list can have ADDED/UPDATED changes
                                                    // Upsert

                                                    changedList.indexOfFirst { it.identifier == existingDataItem.identifier && it.changeType == ChangeType.ITEM_UPDATED }.apply {
                                                        if (this > -1) changedList.removeAt(this)
                                                    }

                                                    changedList.add(QuestionnairesReferenceContract.ChangedObjectIdentifier(existingDataItem.identifier, ChangeType.ITEM_UPDATED, existingDataItem))
                                                }
                                            }
                                        }
                                    }
                                }


                                // Update data items
                                questionnaireAnsweredMap.values.groupBy { it.referenceId }.also {
                                    changedList.forEach { changedObject ->
                                        changedObject.changedObject?.updateAnsweredQuestionnaires(localeContext ?: context,
                                            it[changedObject.identifier]?.sortedBy { item -> item.completed })
                                    }
                                }

                                // Notify data changes
                                withMainContext {
                                    // Delivers every row update of the batch to the view in one
                                    // call on the main thread.
                                    mvpView?.batchDataChanges(changedList)
                                }
                            }

                        }, { error -> mvpView?.showError(error) })
        )
    }
}
