/*
 * Backs a space-details screen. getRoomDetails zips nine Firestore streams on a private
 * single-thread dispatcher and stores the result in the presenter's fields: the space copy, its
 * assignments, reservations, questionnaires and consumptions. From that state it builds a
 * SpaceData with assignment and questionnaire counts and hands it to the view on the main thread.
 * Change streams are buffered in replay relays from the start of loading. Their consumers
 * subscribe only after the first emission that holds a space, so no change is lost. The update
 * methods edit a copy of the space's cleanness or attributes and write them through
 * updateFirestoreModel; calculateAssignmentCount needs a zip emission first, because
 * assignmentsList is lateinit.
 */
package si.peldero.facility.spaces.details

import android.content.SharedPreferences
import android.os.Handler
import com.google.firebase.Timestamp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jakewharton.rxrelay2.ReplayRelay
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher
import si.peldero.common.models.Assignment
import si.peldero.common.models.Assignment.State.DONE
import si.peldero.common.models.AssignmentType
import si.peldero.common.models.AssignmentType.FlawCleaning
import si.peldero.common.models.AssignmentType.Issue
import si.peldero.common.models.AssignmentType.Repair
import si.peldero.common.models.AssignmentType.RoomOrder
import si.peldero.common.models.AssignmentType.Task
import si.peldero.common.models.Attributes.Companion.DO_NOT_DISTURB
import si.peldero.common.models.Attributes.Companion.ECO
import si.peldero.common.models.Attributes.Companion.GUEST_DECLINED_CLEANING
import si.peldero.common.models.Attributes.Companion.TURN_DOWN_DONE
import si.peldero.common.models.Attributes.Companion.TURN_DOWN_DO_NOT_DISTURB
import si.peldero.common.models.Attributes.Companion.TURN_DOWN_TO_DO
import si.peldero.common.models.Cleanness.CLEANED
import si.peldero.common.models.Cleanness.DIRTY
import si.peldero.common.models.Cleanness.FOR_APPROVAL
import si.peldero.common.models.Cleanness.FOR_APPROVAL_SECOND
import si.peldero.common.models.CleanupState
import si.peldero.common.models.DefaultFlexUser
import si.peldero.common.models.FlexRealm
import si.peldero.common.models.FlexUser
import si.peldero.common.models.Questionnaires
import si.peldero.common.models.QuestionnairesAnswered
import si.peldero.common.models.Reservation
import si.peldero.common.models.ReservationStatus.CHECKED_IN
import si.peldero.common.models.ReservationStatus.DUE_IN
import si.peldero.common.models.ReservationStatus.DUE_OUT
import si.peldero.common.models.Space
import si.peldero.common.models.SpaceConsumption
import si.peldero.common.models.SpacesType.Workday
import si.peldero.common.models.WorkOrderAudit
import si.peldero.common.preferences.getUserId
import si.peldero.common.utils.newSingleThreadDispatcher
import si.peldero.network.api.ChangedObject
import si.peldero.network.api.ChangedObjectReference
import si.peldero.network.api.FacilityApi
import si.peldero.network.api.FacilityFirestoreService
import si.peldero.network.mvp.BasePresenter
import timber.log.Timber

/**
 * facilityApi and sharedPreferences go only to BasePresenter; firestoreService is kept for the
 * input streams, the change relays and saving work-order audits.
 */
class SpaceDetailsPresenter(facilityApi: FacilityApi,
                            private val firestoreService: FacilityFirestoreService,
                            sharedPreferences: SharedPreferences) : BasePresenter<SpaceDetailsContract.View>(facilityApi, sharedPreferences), SpaceDetailsContract.Presenter {

    /**
     * All zip sources are observed on this one thread, so the combiner's writes to the fields
     * below never run in parallel with each other; detachView closes it.
     */
    internal val observableDispatcher: ExecutorCoroutineDispatcher = newSingleThreadDispatcher()
    /**
     * Null until the first zip emission, and stays null while no space in the list has id spaceId;
     * sendUpdatedSpace takes a further copy before editing.
     */
    var space: Space? = null
    var realm: FlexRealm? = null
    /**
     * Replaced on each zip emission with this space's reservations whose status is checked in, due
     * in or due out.
     */
    internal var alreadyShownReservations: MutableList<Reservation> = ArrayList()
    /**
     * First assigned in the zip combiner; reading it earlier, for example through
     * calculateAssignmentCount, throws UninitializedPropertyAccessException.
     */
    internal lateinit var assignmentsList: MutableList<Assignment>
    /**
     * Keyed by documentReferenceId and filled with putAll, so entries from earlier emissions stay
     * even when a later list no longer contains them.
     */
    internal var allQuestionnaireMap: MutableMap<String, Questionnaires> = LinkedHashMap()
    /**
     * Same accumulation as allQuestionnaireMap, but only for answers whose referenceId equals
     * spaceId.
     */
    internal var allQuestionnaireAnsweredMap: MutableMap<String, QuestionnairesAnswered> = LinkedHashMap()
    /**
     * Both ids stay -1 until getRoomDetails stores the real ones.
     */
    var spaceId: Long = -1
    var userId: Long = -1
    lateinit var defaultUser: DefaultFlexUser
    lateinit var users: List<FlexUser>
    /**
     * Looked up among all assignments, not just this space's, by document reference id; it is
     * completed through completeUrgentAssignment.
     */
    private var urgentAssignment: Assignment? = null
    /**
     * Holds the counted parent questionnaire ids, then the uncompleted and completed top-level
     * answer counts; it stays empty while the questionnaires menu item is absent.
     */
    var questionnaireCount: Triple<List<Long>, Int, Int> = Triple(listOf(), 0, 0)
    /**
     * Handler() with no argument binds to the looper of the constructing thread, so the presenter
     * must be created on a thread that has one, such as the main thread.
     */
    private val handler: HandlerDispatcher = Handler().asCoroutineDispatcher("space_details_presenter-show_in_future_timer")
    internal lateinit var consumptions: MutableList<SpaceConsumption>
    /**
     * One pending timer per assignment documentId, so rescheduling an assignment can cancel its
     * earlier timer first.
     */
    internal val handlerDisposableList: MutableMap<Long, DisposableHandle> = LinkedHashMap()

    /**
     * ReplayRelay.create() keeps every item it receives and replays them in order to a new
     * subscriber, so changes forwarded before changesSubscriptions runs still reach the consumers.
     */
    private var spaceChangesRelay: ReplayRelay<ChangedObject<Space>> = ReplayRelay.create()
    private var spaceConsumptionChangedBehaviorRelay: ReplayRelay<ChangedObject<SpaceConsumption>> = ReplayRelay.create()
    private var reservationChangesRelay: ReplayRelay<ChangedObjectReference<Reservation>> = ReplayRelay.create()
    private var assignmentBatchChangesRelay: ReplayRelay<List<ChangedObjectReference<Assignment>>> = ReplayRelay.create()
    private var questionnaireBatchChangesRelay: ReplayRelay<List<ChangedObjectReference<Questionnaires>>> = ReplayRelay.create()
    private var questionnaireAnsweredChangesRelay: ReplayRelay<List<ChangedObjectReference<QuestionnairesAnswered>>> = ReplayRelay.create()
    /**
     * Makes the consumers subscribe only once, however many times the zip emits; getRoomDetails
     * resets it.
     */
    private var changesSubscribed = false

    // Each screen gets its own presenter, so its thread ends when the screen is destroyed.
    override fun detachView() {
        super.detachView()
        observableDispatcher.close()
    }

    /**
     * flatId and languageId are accepted but not read here; only spaceId, userId and the urgent
     * assignment reference shape the result.
     */
    override fun getRoomDetails(spaceId: Long, flatId: Long, userId: Long, languageId: String, urgentAssignmentDocumentRefId: String?) {
        this.spaceId = spaceId
        this.userId = userId
        changesSubscribed = false

        // Called before the zip is built, so change events that arrive while the initial data is
        // loading are already being buffered.
        observeChanges(firestoreService)

        // zip emits only once all nine sources have emitted, and each later emission pairs the
        // next item from every source. One slow or silent source holds back the whole screen.
        // Every source arrives on observableDispatcher, where the change consumers also run.
        val dispatcherScheduler = Schedulers.from(observableDispatcher.executor)
        val zipObservable =
                Observable.zip(firestoreService.spacesListBehaviourRelay.observeOn(dispatcherScheduler),
                        firestoreService.reservationsObservable.observeOn(dispatcherScheduler),
                        firestoreService.realmObservable.observeOn(dispatcherScheduler),
                        firestoreService.assignmentsObservable.observeOn(dispatcherScheduler),
                        firestoreService.defaultUserObservable.observeOn(dispatcherScheduler),
                        firestoreService.usersObservable.observeOn(dispatcherScheduler),
                        firestoreService.spaceConsumptionsListBehaviourRelay.observeOn(dispatcherScheduler),
                         firestoreService.questionnairesListBehaviourRelay.observeOn(dispatcherScheduler),
                         firestoreService.questionnairesAnsweredBehaviourRelay.observeOn(dispatcherScheduler),
                        { spaces,
                          reservation,
                          flexRealm,
                          assignments,
                          defaultUser,
                          users,
                          spaceConsumptions,
                          questionnaires,
                          questionnaresAnswered ->

                            realm = flexRealm
                            // If no space matches, SpaceData carries a null space and the
                            // subscriber never attaches the change consumers.
                            val space: Space? = spaces.firstOrNull { it.id == spaceId }
                            // The whole consumption list is kept and handed to the space, without
                            // filtering it by spaceId.
                            this.consumptions = spaceConsumptions.toMutableList()
                            space?.setLocaleConsumptions(spaceConsumptions)
                            // Keys arrive as strings and become Long, so {"12": v} yields 12L to
                            // v; a non-numeric key throws, which ends the zip in showError, and a
                            // null map gives an empty map.
                            val attributes = flexRealm.reservation_attributes?.map {
                                it.key.toLong() to it.value
                            }?.toMap() ?: mapOf()
                            // Keeps only this space's assignments; for example, with ids 5, 7 and
                            // 5 and spaceId 5, two remain.
                            this.assignmentsList = assignments.filter { it.id_space == spaceId }.toMutableList()

                            // Each call first cancels that assignment's earlier timer, so a
                            // repeated emission does not stack timers.
                            assignmentsList.forEach { handleFutureAssignmentUpdateUI(it) }

                            urgentAssignment = if (urgentAssignmentDocumentRefId != null) {
                                assignments.find { it.documentReference.id == urgentAssignmentDocumentRefId }
                            } else {
                                null
                            }
                            alreadyShownReservations = reservation.filter {
                                it.id_space == spaceId
                                        && (it.status == CHECKED_IN.id || it.status == DUE_IN.id || it.status == DUE_OUT.id)
                            }.toMutableList()

                            allQuestionnaireMap.putAll(questionnaires.associateBy { it.documentReferenceId })
                            allQuestionnaireAnsweredMap.putAll(questionnaresAnswered.filter { it.referenceId == spaceId }
                                    .associateBy { it.documentReferenceId })

                            this.defaultUser = defaultUser
                            this.users = users
                            // The stored space is the copyDataModel result, not the emitted object
                            // taken from the relay.
                            this.space = space?.copyDataModel()
                            // The three types are counted as one pair; 3 active tasks and 1 active
                            // issue, 2 of them completed, give (4, 2).
                            val pairAssignmentsCount = calculateAssignmentCount(listOf(Task, RoomOrder, Issue))
                            val pairRepairs = calculateAssignmentCount(listOf(Repair))
                            val pairDeepCleanings = calculateAssignmentCount(listOf(FlawCleaning))
                            // Comparing with true turns a missing userGroup or menu list into
                            // false.
                            val showQuestionnaires = defaultUser.userGroup?.menu_items?.any {
                                it.tag == "questionnaires"
                            } == true
                            val sopsListEnabled = defaultUser.userGroup?.menu_items?.any{
                                it.tag == "sops_mobile"
                            } == true
                            // Runs after both questionnaire maps were filled above, since it reads
                            // only those maps.
                            questionnaireCount = if (showQuestionnaires) {
                                calculateQuestionnaireCount()
                            } else {
                                Triple(listOf(), 0, 0)
                            }
                            SpaceData(space,
                                    alreadyShownReservations,
                                    attributes,
                                    pairAssignmentsCount.first,
                                    pairAssignmentsCount.second,
                                    pairRepairs.first,
                                    pairRepairs.second,
                                    pairDeepCleanings.first,
                                    pairDeepCleanings.second,
                                    questionnaireCount.first,
                                    questionnaireCount.second,
                                    questionnaireCount.third,
                                    sopsListEnabled
                                    )
                        })

        // subscribeOn affects only the subscription; combining still happens on
        // observableDispatcher because of the inner observeOn, and results are delivered on the
        // main thread.
        val disposable = zipObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ spaceData ->
                    mvpView?.showData(spaceData)
                    // Whether the questionnaire consumers attach is fixed here, from the first
                    // non-null-space emission's counted ids; later emissions do not change it.
                    if (spaceData.space != null && !changesSubscribed) {
                        changesSubscribed = true
                        changesSubscriptions(spaceData.allQuestionnaire.isNotEmpty())
                    }
                }, {
                    // An error ends the zip subscription, and nothing here subscribes it again.
                    mvpView?.showError(it)
                })

        subscriptions.add(disposable)
    }

    /**
     * Maps every questionnaire to its direct children (those whose parentId equals its id) and
     * keeps the parents for which isRefForSpace holds. It drops any parent that has a child with
     * children of its own. It then counts the top-level answers for the remaining ids. Example: A
     * is kept and B dropped, with answers A completed, A open and B completed; the result is
     * ([A.id], 1, 1).
     */
    internal fun calculateQuestionnaireCount(): Triple<List<Long>, Int, Int> {
        val normalQuestionnaireChildMap = allQuestionnaireMap.values
                .map { it to allQuestionnaireMap.values.filter { q -> q.parentId == it.id } }.toMap()
        val questionnaireParentMap = normalQuestionnaireChildMap.filter { it.key.isRefForSpace() }

        val filteredQuestionnaires = questionnaireParentMap.filter { parent ->
            // NOTE: don't count a parent whose child has children of its own, nor a group without any children
            // AND not filled reference_view AND not filled questions AND not filled metas
            val parentQuestionnaire = parent.key
            val isGroupWithChildren = parentQuestionnaire.groupChildren != 0
            val groupChildrenId = parent.value.map {
                it.id
            }

            // The whole child map is searched for entries keyed by one of this parent's children
            // that have children themselves, so any nesting below the first level removes the
            // parent.
            val hasChildWithChildren = normalQuestionnaireChildMap.any {
                it.key.id in groupChildrenId && it.value.isNotEmpty()
            }
            !hasChildWithChildren && (isGroupWithChildren
                    || parentQuestionnaire.referenceView != null
                    || parentQuestionnaire.questions.isNotEmpty()
                    || parentQuestionnaire.metas.isNotEmpty())
        }
        // Re-keyed by id; if two kept parents share an id, the later one wins.
        val filteredQuestionnairesMap = filteredQuestionnaires.map { it.key.id to it.key }.toMap()

        val questionnaireAnsweredParentList = allQuestionnaireAnsweredMap.values.filter {
            // NOTE: If is child it must be null
            it.parentId == null
                    && it.parentDocumentReference == null
                    && filteredQuestionnairesMap.containsKey(it.questionnaireId)
        }

        val filledForSpaceQuestionnaires = mutableListOf<QuestionnairesAnswered>()
        // Walking the kept ids puts answers in parent order; each answer matches at most one key,
        // so none is added twice.
        filteredQuestionnairesMap.forEach {
            filledForSpaceQuestionnaires.addAll(questionnaireAnsweredParentList.filter { a -> a.questionnaireId == it.key })
        }

        var uncomplete = 0
        var complete = 0
        // An answer counts as complete when completed is set, whatever its value; otherwise it
        // counts as uncomplete.
        filledForSpaceQuestionnaires.forEach {
            if (it.completed != null) {
                complete++
            } else {
                uncomplete++
            }
        }
        return Triple(filteredQuestionnairesMap.keys.toList(), uncomplete, complete)
    }



    /**
     * Forwards each of the six service relays into this presenter's replay relays on the main
     * thread; an error goes to showError and ends only that one forwarding.
     */
    private fun observeChanges(firestoreService: FacilityFirestoreService) {
        var disposable = firestoreService.spaceChangedBehaviourRelay
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    spaceChangesRelay.accept(it)
                }, {
                    mvpView?.showError(it)
                })
        subscriptions.add(disposable)

        disposable = firestoreService.spaceConsumptionChangedBehaviorRelay
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                spaceConsumptionChangedBehaviorRelay.accept(it)
            }, {
                mvpView?.showError(it)
            })
        subscriptions.add(disposable)

        disposable = firestoreService.reservationChangedBehaviourRelay
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    reservationChangesRelay.accept(it)
                }, {
                    mvpView?.showError(it)
                })
        subscriptions.add(disposable)

        disposable = firestoreService.assignmentBatchChangesRelay
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    assignmentBatchChangesRelay.accept(it)
                }, {
                    mvpView?.showError(it)
                })
        subscriptions.add(disposable)

        disposable = firestoreService.questionnaireBatchChangesRelay
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    questionnaireBatchChangesRelay.accept(it)
                }, {
                    mvpView?.showError(it)
                })
        subscriptions.add(disposable)

        disposable = firestoreService.questionnaireAnsweredBatchChangesRelay
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    questionnaireAnsweredChangesRelay.accept(it)
                }, {
                    mvpView?.showError(it)
                })
        subscriptions.add(disposable)
    }

    /**
     * Called from the zip subscriber the first time it emits with a non-null space.
     */
    private fun changesSubscriptions(questionnaireEnabled: Boolean) {
        // Each consumer receives the presenter itself. The buffered items replay first, then live
        // changes follow, all on the main thread.
        var disposable = spaceChangesRelay
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(SubscriptionSpaceConsumer(this),
                        {
                            mvpView?.showError(it)
                        })
        subscriptions.add(disposable)

        disposable = spaceConsumptionChangedBehaviorRelay
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(SubscriptionConsumptionsConsumer(this),
                {
                    mvpView?.showError(it)
                })
        subscriptions.add(disposable)

        disposable = reservationChangesRelay
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ReservationChangeConsumer<Reservation>(this),
                        {
                            mvpView?.showError(it)
                        })
        subscriptions.add(disposable)

        disposable = assignmentBatchChangesRelay
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(AssignmentChangesConsumer(this),
                        {
                            mvpView?.showError(it)
                        })
        subscriptions.add(disposable)

        // Without questionnaires, these two relays keep buffering but are never read.
        if (questionnaireEnabled) {
            disposable = questionnaireBatchChangesRelay
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(QuestionnairesChangesConsumer(this),
                            {
                                mvpView?.showError(it)
                            })
            subscriptions.add(disposable)

            disposable = questionnaireAnsweredChangesRelay
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(QuestionnairesAnsweredChangesConsumer(this),
                            {
                                mvpView?.showError(it)
                            })
            subscriptions.add(disposable)
        }
    }

    /**
     * Counts only active, non-urgent assignments of the given types. The second value is null when
     * none match, and 0 only when some match but none are completed. Example: 3 matches with 1
     * completed give (3, 1); no matches give (0, null).
     */
    internal fun calculateAssignmentCount(states: List<AssignmentType>): Pair<Int, Int?> {
        val assignmentsList = assignmentsList.filter {
            states.contains(it.assignmentType) && !it.isUrgent && it.isForFilterActive
        }
        val totalAssignmentsCount = assignmentsList.size
        var completedAssignmentCount: Int? = null
        if (assignmentsList.isNotEmpty()) {
            completedAssignmentCount = assignmentsList.count {
                it.isForFilterCompleted
            }
        }
        return Pair(totalAssignmentsCount, completedAssignmentCount)
    }

    /**
     * Edits a fresh copy and returns it with updated, id_updated_by and attributes set; this.space
     * itself is not replaced here. It returns null after onSpaceError when there is no space, and
     * after onCleanupError when a cleanness type has no Workday cleanup; in both cases nothing is
     * written.
     */
    override fun sendUpdatedSpace(type: String, userId: Long, onSpaceError: () -> Unit, onCleanupError: () -> Unit): Space? {
        val space = this.space?.copyDataModel()
        if (space == null) {
            onSpaceError()
            return null
        }

        val now = Timestamp.now()

        val attributes: MutableList<String>
        // A cleanness change clears DO_NOT_DISTURB and GUEST_DECLINED_CLEANING and stamps the
        // Workday cleanup with now and userId; completeUrgentAssignment is passed as the function
        // argument of the write.
        if (type == CLEANED.value || type == DIRTY.value || type == FOR_APPROVAL.value || type == FOR_APPROVAL_SECOND.value) {
            val cleanup = space.getCleanup(Workday)
            if (cleanup == null) {
                onCleanupError()
                return null
            }
            attributes = space.attributes?.toMutableList() ?: mutableListOf()
            attributes.remove(DO_NOT_DISTURB)
            attributes.remove(GUEST_DECLINED_CLEANING)

            space.cleanness = type
            cleanup.checked = now
            cleanup.updated = now
            cleanup.updatedById = userId

            // True only when one of the two removed attributes was present; [DO_NOT_DISTURB, ECO]
            // becomes [ECO] and is flagged as changed.
            val isAttributeChanged = attributes != space.attributes
            if (isAttributeChanged) {
                if (attributes.size > 1) {
                    attributes.sortWith(SpaceStringComparator1())
                }
            }
            space.updateFirestoreModel(
                function = {
                    completeUrgentAssignment()
                },
                onError = {
                    mvpView?.recordNonFatalException(it)
                },
                block = SpaceCleanupUpdateMap(type, userId, now, isAttributeChanged, attributes)
            )
        } else if (type == DO_NOT_DISTURB) {
            // Toggles DO_NOT_DISTURB; turning it on also removes GUEST_DECLINED_CLEANING, so this
            // path never leaves both set.
            attributes = space.attributes?.toMutableList() ?: mutableListOf()

            if (attributes.contains(DO_NOT_DISTURB)) {
                attributes.remove(type)
            } else {
                attributes.add(type)
                attributes.remove(GUEST_DECLINED_CLEANING)
            }
            if (attributes.size > 1) {
                attributes.sortWith(SpaceStringComparator2())
            }
            space.updateFirestoreModel(onError = logErrorAndNotifyCrashlytics(), block = SpaceAttributesUpdateMap1(attributes, userId, now))
        } else if (type == GUEST_DECLINED_CLEANING) {
            // Mirror of the branch above: turning GUEST_DECLINED_CLEANING on removes
            // DO_NOT_DISTURB.
            attributes = space.attributes?.toMutableList() ?: mutableListOf()

            if (attributes.contains(GUEST_DECLINED_CLEANING)) {
                attributes.remove(type)
            } else {
                attributes.add(type)
                attributes.remove(DO_NOT_DISTURB)
            }
            if (attributes.size > 1) {
                attributes.sortWith(SpaceStringComparator3())
            }
            space.updateFirestoreModel(onError = logErrorAndNotifyCrashlytics(), block = SpaceAttributesUpdateMap2(attributes, userId, now))
        } else if (type == TURN_DOWN_DO_NOT_DISTURB) {
            // Delegates the toggle and the write decision to sendUpdatedAttributes, with
            // fromRoomNotes left at its default.
            attributes = sendUpdatedAttributes(type, userId, now).toMutableList()
        } else if (type == ECO) {
            attributes = sendUpdatedAttributes(type, userId, now).toMutableList()
        } else {
            // Any other type only re-sorts the existing attributes into the returned copy and
            // starts no write.
            attributes = space.attributes?.sortedWith(SpaceStringComparator4())?.toMutableList() ?: mutableListOf()
        }
        space.updated = now
        space.id_updated_by = userId
        space.attributes = attributes
        return space
    }

    /**
     * Builds a new handler per call; it reads space?.id when the error occurs, then logs the error
     * and records it in Crashlytics wrapped with that id.
     */
    private fun logErrorAndNotifyCrashlytics(): (Throwable) -> Unit {
        return {
            Timber.e(it," error when updating space with id of: ${space?.id}")
            FirebaseCrashlytics.getInstance().recordException(Throwable(" error when updating space with id of: ${space?.id} ", it))
        }
    }

    /**
     * Toggles one attribute on this.space's list: present means removed, absent means added, so
     * [ECO] toggled with ECO gives []. It writes only when fromRoomNotes is true, and always
     * returns the new sorted list.
     */
    override fun sendUpdatedAttributes(attribute: String, userId: Long, updated: Timestamp, fromRoomNotes: Boolean): List<String> {
        val attributes = space?.attributes?.toMutableList() ?: mutableListOf()

        if (attributes.contains(attribute)) {
            attributes.remove(attribute)
        } else {
            attributes.add(attribute)
        }
        if (attributes.size > 1) {
            attributes.sortWith(AttributesStringComparator())
        }
        if (fromRoomNotes) {
            space?.updateFirestoreModel(onError = logErrorAndNotifyCrashlytics(), block = AttributesUpdateMap(attributes, userId, updated))
        }
        return attributes
    }

    /**
     * Starts from the given list, else the space's list with TURN_DOWN_DO_NOT_DISTURB removed, and
     * then keeps exactly one of TURN_DOWN_DONE and TURN_DOWN_TO_DO. Example: state DONE with
     * [TURN_DOWN_TO_DO] yields [TURN_DOWN_DONE]. It returns silently when there is no space.
     */
    override fun changeTurnDownState(state: CleanupState, userId: Long, attributes: List<String>?) {
        val space = this.space ?: return
        val updatedAttributes: MutableList<String> = attributes?.toMutableList()
                ?: space.attributes?.toMutableList() ?: mutableListOf()

        // A caller-supplied list is trusted as is, which lets changeTurnDownDND keep the flag it
        // has just added.
        if (attributes == null) {
            updatedAttributes.remove(TURN_DOWN_DO_NOT_DISTURB)
        }
        val attr: String
        when (state) {
            CleanupState.DONE,
            CleanupState.APPROVED,
            CleanupState.DELETED -> {
                attr = TURN_DOWN_DONE
                updatedAttributes.remove(TURN_DOWN_TO_DO)
                if (!updatedAttributes.contains(attr)) {
                    updatedAttributes.add(attr)
                }
            }
            CleanupState.UNCOMPLETED,
            CleanupState.IN_PROGRESS,
            CleanupState.PAUSED -> {
                attr = TURN_DOWN_TO_DO
                updatedAttributes.remove(TURN_DOWN_DONE)
                if (!updatedAttributes.contains(attr)) {
                    updatedAttributes.add(attr)
                }
            }
        }

        space.updateFirestoreModel(
                onError = logErrorAndNotifyCrashlytics(),
                block = TurnDownStateUpdate(updatedAttributes, this, attributes, state, userId)
        )
    }

    /**
     * Turning DND on builds the list without writing, then changeTurnDownState writes it in one
     * update together with TURN_DOWN_TO_DO. Turning it off is a plain toggle through
     * sendUpdatedAttributes.
     */
    override fun changeTurnDownDND() {
        val updatedAttributes = space?.attributes?.toMutableList() ?: mutableListOf()
        if (!updatedAttributes.contains(TURN_DOWN_DO_NOT_DISTURB)) {
            val attributes = sendUpdatedAttributes(TURN_DOWN_DO_NOT_DISTURB, userId, Timestamp.now(), false)
            changeTurnDownState(CleanupState.UNCOMPLETED, userId, attributes)
        } else {
            sendUpdatedAttributes(TURN_DOWN_DO_NOT_DISTURB, userId, Timestamp.now())
        }
    }

    override fun sendWorkOrderAudit(workOrderAudit: WorkOrderAudit) {
        firestoreService.saveNewWorkOrderAudit(workOrderAudit)
    }

    /**
     * Does nothing when no urgent assignment was found or it is already completed; the user id
     * comes from shared preferences, not from the userId field.
     */
    override fun completeUrgentAssignment() {
        urgentAssignment?.let {
            if (!it.isCompleted) {
                it.changeStateOfAssignment(DONE, getUserId(sharedPreferences))
            }
        }
    }

    /**
     * The old timer is cancelled before the new countdown is read, so an assignment whose
     * countdown is now null or not positive ends with no pending timer. A positive countdown
     * schedules a call on Dispatchers.Main after that many milliseconds.
     */
    internal fun handleFutureAssignmentUpdateUI(assignment: Assignment) {
        handlerDisposableList[assignment.documentId]?.dispose()
        val timeInMillis = assignment.showInFutureCountdownMillis() ?: return
        if (timeInMillis > 0) {
            val futureCall = handler.invokeOnTimeout(timeInMillis, FutureAssignmentUpdateRunnable(this, assignment), Dispatchers.Main)
            handlerDisposableList[assignment.documentId] = futureCall
        }
    }

}
