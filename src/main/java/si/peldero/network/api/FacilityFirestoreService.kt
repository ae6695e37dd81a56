/*
 * Loads one user's working data for one facility from Cloud Firestore under realms/<customerName>,
 * keeps each kind in a map keyed by document ID, and republishes it through RxRelay relays.
 * initFirestoreRequests drops earlier state, creates fresh relays and starts a load chain that
 * moves from one read to the next. Most skip paths in the lost-and-found, questionnaire and
 * noticeboard methods call the next step directly. One-time reads go through getCollection; live
 * reads go through observeCollection or observeDocument, whose registrations are kept so
 * invalidateFirestore can remove them. Failures either reach generalErrorObservable through
 * handleError or are only logged, and the saveNew methods assign a fresh document reference before
 * handing the object to FirestoreUtil.
 */
package si.peldero.network.api

import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay

import java.io.Serializable
import java.util.concurrent.ExecutionException

import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext

import si.peldero.common.models.Assignment
import si.peldero.common.models.AssignmentCodeCategories
import si.peldero.common.models.AssignmentCodes
import si.peldero.common.models.AssignmentConsumption
import si.peldero.common.models.BillboardMessage
import si.peldero.common.models.ConsumptionAddonItem
import si.peldero.common.models.DefaultFlexUser
import si.peldero.common.models.DefaultUserGroup
import si.peldero.common.models.Event
import si.peldero.common.models.Facility
import si.peldero.common.models.FlexRealm
import si.peldero.common.models.FlexUser
import si.peldero.common.models.LoFoCategories
import si.peldero.common.models.LoFoModel
import si.peldero.common.models.Questionnaires
import si.peldero.common.models.QuestionnairesAnswered
import si.peldero.common.models.Reservation
import si.peldero.common.models.Sector
import si.peldero.common.models.Space
import si.peldero.common.models.SpaceConsumption
import si.peldero.common.models.UserGroup
import si.peldero.common.models.WorkOrderAudit
import si.peldero.common.throwable.FlexFirestoreException
import si.peldero.common.utils.LogError
import si.peldero.common.utils.launchOn
import si.peldero.common.utils.newSingleThreadDispatcher

import timber.log.Timber

/**
 * Holds every piece of session state: the Firestore root reference, the caches, the relays and the
 * listener registrations. One instance serves one session at a time. To switch user, customer or
 * facility, call destroyFirestore and then initFirestoreRequests again, because a second init call
 * is ignored while isInitialized is true.
 */
class FacilityFirestoreService : Serializable {
    val LOGS_DATA_TAG = "flexkeeping log FACILITY FIRESTORE SERVICE DATA LOGS,"

    /**
     * Set before any loading starts and cleared only by destroyFirestore, so a failed or
     * half-finished load still blocks a repeat initFirestoreRequests.
     */
    private var isInitialized = false

    val initialized: Boolean
        get() = isInitialized

    /**
     * There is one single-thread dispatcher per data kind. Blocks run through withContext or
     * launchOn on the same dispatcher never run at the same time, which is how the seen updates
     * touch eventsMap and the assignment methods touch assignmentsMap. invalidateFirestore calls
     * cancel on each of them.
     */
    internal val realmObservableDispatcher = newSingleThreadDispatcher()
    internal val defaultUserObservableDispatcher = newSingleThreadDispatcher()
    internal val collectionGetDispatcher = newSingleThreadDispatcher()
    internal val spaceObservableDispatcher = newSingleThreadDispatcher()
    internal val assignmentObservableDispatcher = newSingleThreadDispatcher()
    internal val reservationObservableDispatcher = newSingleThreadDispatcher()
    internal val lostAndFoundObservableDispatcher = newSingleThreadDispatcher()
    internal val spaceConsumptionObservableDispatcher = newSingleThreadDispatcher()
    internal val assignmentConsumptionObservableDispatcher = newSingleThreadDispatcher()
    internal val addonItemsObservableDispatcher = newSingleThreadDispatcher()
    internal val questionnaireObservableDispatcher = newSingleThreadDispatcher()
    internal val questionnairesAnsweredObservableDispatcher = newSingleThreadDispatcher()
    internal val eventObservableDispatcher = newSingleThreadDispatcher()
    internal val noticeboardMessageObservableDispatcher = newSingleThreadDispatcher()

    /**
     * Set in initFirestoreRequests to realms/<customerName>. Every read and write path in this
     * class hangs under it, so calling any of them before init throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var customerDocumentReference: DocumentReference

    /**
     * Holds -1 until init. It fills the visible_to_user filters and the not-equal filter of
     * observeUsers, and names the recipient in the seen updates.
     */
    internal var userId = -1L
    /**
     * Device time taken at init. The live queries on space consumptions, reservations, lost and
     * found, answered questionnaires and assignment consumptions match only documents whose
     * updated field is greater than this. For example, a reservation saved after init reaches
     * observeReservations, while older ones come only from getReservations.
     */
    private lateinit var timestampForUpdates: Timestamp

    /**
     * Holds -1 until init. Queries on id_facility compare with facilityId.toInt(), so a facility
     * id of 42 is sent as the Int 42, while the visible_facilities array filters use the Long
     * value.
     */
    internal var facilityId = -1L

    var writeSpaceLogs = false
    var writeAssignmentLogs = false

    // Loaded data, keyed by document ID
    internal val usersMap = mutableMapOf<String, FlexUser>()
    /**
     * Wherever this class emits a list from one of these maps, the list is the map's values in
     * insertion order, since mutableMapOf keeps that order and replacing a value keeps its
     * position.
     */
    internal val userGroupsMap = mutableMapOf<String, UserGroup>()
    internal val facilitiesMap = mutableMapOf<String, Facility>()
    internal val addonItemsMap = mutableMapOf<String, ConsumptionAddonItem>()
    internal val sectorsMap = mutableMapOf<String, Sector>()
    internal val spacesMap = mutableMapOf<String, Space>()
    internal val reservationsMap = mutableMapOf<String, Reservation>()
    internal val spaceConsumptionsMap = mutableMapOf<String, SpaceConsumption>()
    internal val assignmentConsumptionsMap = mutableMapOf<String, AssignmentConsumption>()
    internal val assignmentsMap = mutableMapOf<String, Assignment>()
    internal val assignmentCodesMap = mutableMapOf<String, AssignmentCodes>()
    internal val assignmentCategoriesMap = mutableMapOf<String, AssignmentCodeCategories>()
    internal val lostAndFoundMap = mutableMapOf<String, LoFoModel>()
    internal val lostAndFoundCategoriesMap = mutableMapOf<String, LoFoCategories>()
    internal val questionnairesMap = mutableMapOf<String, Questionnaires>()
    internal val questionnairesAnsweredMap = mutableMapOf<String, QuestionnairesAnswered>()
    /**
     * updateEventAsSeen, updateEventsAsSeen and getNextEvents look entries up by
     * eventId.toString(), while the seen updates store entries back under documentReferenceId.
     * Both keys must be the same string for the lookups to hit and for the map to keep one entry
     * per event.
     */
    internal val eventsMap = mutableMapOf<String, Event>()
    /**
     * Billboard messages are Event objects too, kept apart from eventsMap.
     * updateNoticeboardMessageAsSeen looks them up by document ID.
     */
    internal val noticeboardMessagesMap = mutableMapOf<String, Event>()

    /**
     * Both become null in invalidateFirestore. hasMenuItem reads defaultUser's group, so until
     * defaultUser is set every menu check returns null and the load methods treat the feature as
     * enabled.
     */
    internal var realm: FlexRealm? = null
    internal var defaultUser: DefaultFlexUser? = null

    /**
     * Holds the registration of every observeCollection and observeDocument call so
     * invalidateFirestore can detach them all. One-time gets are never added because they leave
     * nothing to remove.
     */
    private val snapshotListeners = mutableListOf<ListenerRegistration>()

    /**
     * All reset to false by invalidateFirestore together with the caches.
     */
    internal var observingRealm = false
    internal var observingDefaultUser = false
    internal var observingDefaultUserGroup = false
    internal var observingDefaultUserLanguage = false
    internal var observingDefaultFacility = false
    internal var observingSectors = false
    internal var observingUsers = false
    internal var observingSpaces = false
    internal var observingAssignments = false
    internal var observingAddonItems = false
    internal var observingQuestionnaires = false
    internal var observingEvents = false
    internal var observingBillboardMessages = false

    /**
     * loadingEvents makes getNextEvents ignore calls while a page is in flight. Both flags return
     * to their start values in invalidateFirestore.
     */
    var loadingEvents = false
    var hasMoreEvents = true

    /**
     * A BehaviorRelay, so a subscriber that arrives after the chain has finished still receives
     * the last value at once.
     */
    lateinit var initialLoadRelay: BehaviorRelay<Boolean>

    /**
     * Main observables
     */
    lateinit var realmObservable: BehaviorRelay<FlexRealm>
    /**
     * Every relay here is lateinit and created in initObservables, so touching one before the
     * first initFirestoreRequests throws. Each BehaviorRelay hands its latest value to every new
     * subscriber.
     */
    lateinit var defaultUserObservable: BehaviorRelay<DefaultFlexUser>
    lateinit var usersObservable: BehaviorRelay<List<FlexUser>>
    lateinit var userGroupsObservable: BehaviorRelay<List<UserGroup>>
    lateinit var facilityListBehaviorRelay: BehaviorRelay<List<Facility>>
    lateinit var consumptionAddonItemsObservable: BehaviorRelay<List<ConsumptionAddonItem>>
    lateinit var sectorListBehaviourRelay: BehaviorRelay<List<Sector>>
    lateinit var spacesListBehaviourRelay: BehaviorRelay<List<Space>>
    lateinit var reservationsObservable: BehaviorRelay<List<Reservation>>
    lateinit var assignmentCategoriesObservable: BehaviorRelay<List<AssignmentCodeCategories>>
    lateinit var assignmentCategoriesCodes: BehaviorRelay<List<AssignmentCodes>>
    lateinit var assignmentsObservable: BehaviorRelay<List<Assignment>>
    lateinit var urgentAssignmentsObservable: BehaviorRelay<List<Assignment>>
    lateinit var lofoListBehaviourRelay: BehaviorRelay<List<LoFoModel>>
    lateinit var lofoCategoriesListBehaviourRelay: BehaviorRelay<List<LoFoCategories>>
    lateinit var questionnairesListBehaviourRelay: BehaviorRelay<List<Questionnaires>>
    lateinit var questionnairesAnsweredBehaviourRelay: BehaviorRelay<List<QuestionnairesAnswered>>
    lateinit var spaceConsumptionsListBehaviourRelay: BehaviorRelay<List<SpaceConsumption>>
    lateinit var assignmentConsumptionsListBehaviourRelay: BehaviorRelay<List<AssignmentConsumption>>
    lateinit var eventsListBehaviourRelay: BehaviorRelay<List<Event>>
    lateinit var noticeboardMessagesListBehaviourRelay: BehaviorRelay<List<Event>>

    /**
     *   Changed observables
     */
    lateinit var spaceChangedBehaviourRelay: PublishRelay<ChangedObjectReference<Space>>
    /**
     * These PublishRelays keep no value, so a subscriber sees only changes emitted after it
     * subscribed.
     */
    lateinit var realmChangedBehaviourRelay: PublishRelay<ChangedObject<FlexRealm>>
    lateinit var defaultUserChangedBehaviourRelay: PublishRelay<DefaultFlexUser>
    lateinit var facilityChangedBehaviourRelay: PublishRelay<ChangedObject<Facility>>
    lateinit var consumptionAddonItemChangedBehaviorRelay: PublishRelay<ChangedObject<ConsumptionAddonItem>>
    lateinit var reservationChangedBehaviourRelay: PublishRelay<ChangedObjectReference<Reservation>>
    lateinit var lofoChangedBehaviourRelay: PublishRelay<ChangedObjectReference<LoFoModel>>
    lateinit var spaceConsumptionChangedBehaviorRelay: PublishRelay<ChangedObjectReference<SpaceConsumption>>
    lateinit var assignmentConsumptionChangedBehaviorRelay: PublishRelay<ChangedObject<AssignmentConsumption>>
    lateinit var assignmentChangedBehaviourRelay: PublishRelay<ChangedObjectReference<Assignment>>
    lateinit var eventChangedBehaviourRelay: PublishRelay<ChangedObject<Event>>

    /**
     * Batch relays carry all changes of one update as a single list, so a subscriber can apply a
     * whole snapshot in one step instead of item by item.
     */
    lateinit var spaceBatchChangesRelay: PublishRelay<List<ChangedObjectReference<Space>>>
    lateinit var userBatchChangesRelay: PublishRelay<List<ChangedObjectReference<FlexUser>>>
    lateinit var eventBatchChangesRelay: PublishRelay<List<ChangedObjectReference<Event>>>
    lateinit var noticeboardMessageBatchChangesRelay: PublishRelay<List<ChangedObjectReference<Event>>>
    lateinit var sectorBatchChangesRelay: PublishRelay<List<ChangedObjectReference<Sector>>>
    lateinit var questionnaireBatchChangesRelay: PublishRelay<List<ChangedObjectReference<Questionnaires>>>
    lateinit var questionnaireAnsweredBatchChangesRelay: PublishRelay<List<ChangedObjectReference<QuestionnairesAnswered>>>
    lateinit var assignmentBatchChangesRelay: PublishRelay<List<ChangedObjectReference<Assignment>>>

    /**
     * Error observables
     */
    lateinit var generalErrorObservable: PublishRelay<FlexFirestoreException>

    /**
     * Order matters here: the flag is set first, then old listeners and caches are dropped, the
     * timestamp is taken before any listener attaches, and the relays exist before the first
     * handler can emit to them. A document updated after the timestamp but before an initial get
     * can arrive from both reads. toChangeType maps an ADDED for an id that is already known to
     * ITEM_UPDATED.
     */
    fun initFirestoreRequests(
        userId: Long,
        customerName: String,
        facilityId: Long,
        writeSpaceLogs: Boolean,
        writeAssignmentLogs: Boolean
    ) {

        // Do not run if already initialized
        if (isInitialized) return

        isInitialized = true

        // Runs before initObservables. It touches listeners, dispatchers, caches and flags but no
        // relay, so it does not fail on the very first call when no relay exists yet.
        invalidateFirestore()

        this.writeSpaceLogs = writeSpaceLogs
        this.writeAssignmentLogs = writeAssignmentLogs

        val firestore = FirebaseFirestore.getInstance()
        // Taken from the device clock rather than the server, and compared against the documents'
        // updated values in the live queries.
        timestampForUpdates = Timestamp.now()
        Timber.d("flexkeeping firestore init triggered")
        this.userId = userId
        this.facilityId = facilityId
        initObservables()

        FieldValue.serverTimestamp()
        Timber.d("flexkeeping firestore flexkeeping firestore customer name $customerName")
        // Root firebase's path
        customerDocumentReference = firestore.collection("realms").document(customerName)

        Timber.d("firestoreService loading start")
        // Restarted for each init; its declaration below gives it a construction-time value until
        // then.
        startTime = System.currentTimeMillis()
        // Starts the loading chain. The user comes first, then group, facility and language.
        // After the language come users, user groups, facilities, realm, events, noticeboard,
        // sectors and spaces. Spaces start reservations, then assignment codes and categories,
        // assignments, lost and found, questionnaires, add-on items and space consumptions. The
        // chain ends in getAssignmentConsumptions, which emits on initialLoadRelay.
        observeDefaultUser()
    }

    /**
     * Returns realms/<customer>/facilities/<facilityId>. The questionnaires,
     * questionnaires_answered, consumption_addon_items and assignment_consumptions collections
     * live under this document. The other kinds live at customer level and filter on id_facility
     * instead.
     */
    fun getFacilityDocumentRef(facilityId: Long): DocumentReference {
        return customerDocumentReference.collection("facilities")
            .document(facilityId.toString())
    }

    /**
     * Construction-time value, overwritten at each init.
     */
    internal var startTime = System.currentTimeMillis()

    // Initialize all data relations from user before
    private fun observeDefaultUser() {
        // The query matches only the logged user's id, and the listener stays attached, so the
        // handler runs again whenever that user document changes. Errors go to
        // generalErrorObservable. An empty result is not rejected here because canNotBeEmpty stays
        // false, so the handler receives it.
        Timber.d("firestoreService observeDefaultUser")
        val collection = customerDocumentReference.collection("users")

        observeCollection(
            collection = collection,
            query = { it.whereEqualTo("id", userId) },
            mustSucceed = true,
            onComplete = DefaultUserSnapshotHandler(this, collection)
        )
    }

    /**
     * Like the other default-user steps it uses mustSucceed, so a failed read is reported, not
     * just logged. The group id goes both to the filter and to the handler.
     */
    internal fun observeDefaultUserGroup(groupId: Long) {
        Timber.i("firestoreService observeDefaultUserGroup groupId: $groupId")
        val groupsCollection = customerDocumentReference.collection("user_groups")

        observeCollection(
            collection = groupsCollection,
            mustSucceed = true,
            query = DefaultUserGroupFilter(groupId),
            onComplete = DefaultUserGroupSnapshotListener(this, groupId, groupsCollection)
        )
    }

    /**
     * Walks the changes in order and keeps one MODIFIED entry per document. A later MODIFIED for a
     * document drops the earlier one and is appended at the end, so "A modified, B added, A
     * modified" becomes "B added, A modified" (the second one). ADDED and REMOVED entries are
     * never dropped. An ADDED followed by a MODIFIED of the same document keeps both, since the
     * type must also match. Each step searches the list, so cost grows with the square of the
     * change count.
     */
    internal fun getLatestChanges(snapshot: QuerySnapshot): List<DocumentChange> {
        val latestChanges = mutableListOf<DocumentChange>()
        for (change in snapshot.documentChanges) {
            // Keep only the newest modification of each document
            if (change.type == DocumentChange.Type.MODIFIED) {
                val index = latestChanges.indexOfFirst {
                    it.document.id == change.document.id && it.type == change.type
                }
                if (index > -1) {
                    latestChanges.removeAt(index)
                }
            }
            latestChanges.add(change)
        }
        return latestChanges
    }

    /**
     * Uses mustSucceed, so a failed read reaches generalErrorObservable. The listener stays
     * attached and calls the handler again on each change to the matched facility.
     */
    internal fun observeDefaultUserFacility(facilityId: Long) {
        Timber.i("firestoreService observeDefaultUserFacility facilityId: $facilityId")
        val collection = customerDocumentReference.collection("facilities")

        observeCollection(
            collection = collection,
            mustSucceed = true,
            query = FacilityIdQueryFilter(facilityId),
            onComplete = DefaultUserFacilityObserver(this, collection, facilityId)
        )
    }

    /**
     * The language id is an Int, while the user, group and facility ids used here are Long.
     */
    internal fun observeDefaultUserLanguage(languageId: Int) {
        Timber.d("firestoreService observeDefaultUserLanguage")
        val collection = customerDocumentReference.collection("languages")

        observeCollection(
            collection = collection,
            mustSucceed = true,
            query = DefaultUserLanguageFilter(languageId),
            onComplete = DefaultUserLanguageSnapshotHandler(this, collection)
        )
    }

    /**
     * Matches every other user who can see the current facility. The not-equal filter excludes the
     * logged user, and Firestore also leaves out documents that lack the id field in such a query.
     * mustSucceed is false, so a failed read is only logged.
     */
    internal fun observeUsers() {
        Timber.d("firestoreService observeUsers")
        val collection = customerDocumentReference.collection("users")
        observeCollection(
            collection = collection,
            query = { it.whereNotEqualTo("id", userId).whereArrayContains("visible_facilities", facilityId) },
            onComplete = UserSnapshotListener(this)
        )
    }

    /**
     * Reads every group of the customer with no filter. canNotBeEmpty is true, so an empty
     * collection is reported as an error, and neither the handler nor anything it would start next
     * runs.
     */
    internal fun getUserGroups() {
        Timber.d("firestoreService getUserGroups")
        val collection = customerDocumentReference.collection("user_groups")

        getCollection(
            collection = collection,
            canNotBeEmpty = true,
            onComplete = GetUserGroupsListener(this)
        )
    }

    /**
     * Returns only facilities whose visible_to_user array holds the user id. As with user groups,
     * an empty result counts as an error.
     */
    internal fun getFacilities() {
        Timber.d("firestoreService getFacilities")
        val collection = customerDocumentReference.collection("facilities")

        getCollection(
            collection = collection,
            query = { it.whereArrayContains("visible_to_user", userId) },
            canNotBeEmpty = true,
            onComplete = FacilitiesSnapshotHandler(this)
        )
    }

    /**
     * One-time read of all space consumptions of the facility, with no updated filter;
     * observeSpaceConsumptions adds the live part.
     */
    internal fun getSpaceConsumptions() {
        Timber.d("firestoreService getSpaceConsumptions")

        val collection = customerDocumentReference.collection("space_consumptions")
        getCollection(
            collection = collection,
            query = { it.whereEqualTo("id_facility", facilityId.toInt()) },
            onComplete = SpaceConsumptionsSnapshotListener(this)
        )
    }

    internal fun observeSpaceConsumptions() {
        Timber.d("firestoreServic observeSpaceConsumptions")
        val collection = customerDocumentReference.collection("space_consumptions")
        // Only documents updated after init are watched; the full set was loaded by
        // getSpaceConsumptions. A document that was already loaded and then changes arrives first
        // as ADDED. Its id is still known, so it is reported as ITEM_UPDATED.
        observeCollection(
            collection = collection,
            query = {
                it.whereEqualTo("id_facility", facilityId.toInt())
                    .whereGreaterThan("updated", timestampForUpdates)
            },
            onComplete = SpaceConsumptionsSnapshotListener(this, liveChanges = true)
        )
    }

    /**
     * Codes are chosen by the visible_facilities array holding the Long facility id, not by
     * id_facility.
     */
    internal fun getAssignmentCodes() {
        Timber.d("firestoreService getAssignmentCodes")
        val collection = customerDocumentReference.collection("assignment_codes")

        getCollection(
            collection = collection,
            query = { it.whereArrayContains("visible_facilities", facilityId) },
            onComplete = AssignmentCodesSnapshotHandler(this)
        )
    }

    /**
     * Reads all categories of the customer with no facility filter. An empty result still reaches
     * the handler.
     */
    internal fun getAssignmentCategories() {
        Timber.d("firestoreService getAssignmentCategories")
        val collection = customerDocumentReference.collection("assignment_codes_categories")

        getCollection(
            collection = collection,
            onComplete = AssignmentCategoriesSnapshotHandler(this)
        )
    }

    /**
     * hasMenuItem returns null when the user, the group or its menu list is missing, and ?: true
     * turns that into a load. Only a menu list without the lost-and-found tag skips. The skip
     * jumps to getLostAndFound, which checks again and skips too.
     */
    internal fun getLofoCategories() {
        Timber.i("firestoreService getLofoCategories")
        val loadLofoItems = hasMenuItem("lost-and-found") ?: true
        if (loadLofoItems) {
            val collection = customerDocumentReference.collection("lofo_categories")
            getCollection(
                collection = collection,
                onComplete = LofoCategoriesSnapshotHandler(this)
            )
        } else {
            Timber.i("firestoreService getLofoCategories: skipping load...")
            getLostAndFound()
        }
    }

    /**
     * On the skip path no handler runs, so the method emits an empty list itself and calls the
     * next chain steps directly: observeLostAndFound, which also skips, and then
     * observeQuestionnaires.
     */
    internal fun getLostAndFound() {
        Timber.d("firestoreService getLostAndFound")
        val loadLofoItems = hasMenuItem("lost-and-found") ?: true
        if (loadLofoItems) {
            val collection = customerDocumentReference.collection("lofo_reports")
            getCollection(
                collection = collection,
                query = { it.whereEqualTo("id_facility", facilityId.toInt()) },
                onComplete = LostAndFoundSnapshotHandler(this)
            )
        } else {
            lofoListBehaviourRelay.accept(emptyList())
            Timber.d("firestoreService getLostAndFound: skipping load...")
            observeLostAndFound()
            observeQuestionnaires(facilityId)
        }
    }

    /**
     * canNotBeEmpty false is also the default, so a facility with no reservations still reaches
     * the handler with an empty snapshot.
     */
    internal fun getReservations() {
        Timber.i("firestoreService getReservations")
        val collection = customerDocumentReference.collection("reservations")
        getCollection(
            collection = collection,
            query = { it.whereEqualTo("id_facility", facilityId.toInt()) },
            canNotBeEmpty = false,
            onComplete = ReservationsSnapshotListener(this)
        )
    }

    /**
     * Watches the customer root document itself rather than a collection. With mustExist and
     * mustSucceed, both a failed listen and a missing document go to generalErrorObservable.
     * Otherwise the handler runs on every change to the document.
     */
    internal fun getRealm() {
        Timber.d("firestoreService getRealm")
        observeDocument(
            document = customerDocumentReference,
            mustExist = true,
            mustSucceed = true,
            onComplete = RealmListener(this, customerDocumentReference)
        )
    }

    /**
     * Combines the facility filter with the user's visibility. mustSucceed is set, so listen
     * errors reach generalErrorObservable.
     */
    internal fun observeSpaces() {
        Timber.i("firestoreService observeSpaces")
        val collection = customerDocumentReference.collection("spaces")
        observeCollection(
            collection = collection,
            query = {
                it.whereEqualTo("id_facility", facilityId.toInt())
                    .whereArrayContains("visible_to_user", userId)
            },
            mustSucceed = true,
            onComplete = SpaceSnapshotListener(this)
        )
    }

    /**
     * mustSucceed is false, so failures here are only logged and never block the chain's error
     * stream.
     */
    internal fun observeSectors() {
        Timber.i("firestoreService observeSectors")
        val collection = customerDocumentReference.collection("sectors")
        observeCollection(
            collection = collection,
            query = { it.whereEqualTo("id_facility", facilityId.toInt()) },
            mustSucceed = false,
            onComplete = SectorsSnapshotListener(this)
        )
    }

    /**
     * Results are ordered by notification_type first and only then by descending id. With types
     * "a" and "b", every "a" event comes before any "b" event whatever its id, and the limit of 20
     * applies in that order. The listener keeps this first page live.
     */
    internal fun observeEvents() {
        Timber.d("firestoreService observeEvents")
        val collection = customerDocumentReference.collection("events")
        observeCollection(
            collection = collection,
            query = {
                it.whereEqualTo("id_facility", facilityId.toInt())
                    .whereNotEqualTo("notification_type", "billboard_msg")
                    .whereArrayContains("visible_to_user", userId)
                    .orderBy("notification_type")
                    .orderBy("id", Query.Direction.DESCENDING)
                    .limit(20)
            },
            onComplete = EventsSnapshotHandler(this)
        )
    }

    /**
     * Loads up to 20 more events into the same eventsMap. loadingEvents blocks a second request
     * while one is running. NextEventsSnapshotHandler clears it once the page is merged; it stays
     * set when the read fails, since getCollection then skips onComplete.
     */
    fun getNextEvents(lastEventId: Long) {
        // A call made while loadingEvents is true is dropped, not queued, so the caller must call
        // again once the page has arrived.
        if (!loadingEvents) {
            loadingEvents = true
            Timber.d("firestoreService getNextEvents [lastEventId: $lastEventId]")
            val collection = customerDocumentReference.collection("events")
            getCollection(
                collection = collection,
                query = {
                    it.whereEqualTo("id_facility", facilityId.toInt())
                        .whereNotEqualTo("notification_type", "billboard_msg")
                        .whereArrayContains("visible_to_user", userId)
                        .orderBy("notification_type")
                        .orderBy("id", Query.Direction.DESCENDING)
                        // The cursor names both ordered fields: the last event's type, then its id.
                        .startAfter(eventsMap[lastEventId.toString()]?.type, lastEventId)
                        .limit(20)
                },
                onComplete = NextEventsSnapshotHandler(this, lastEventId)
            )
        }
    }

    /**
     * The check != false behaves like ?: true in the other methods: only an explicit false skips.
     * On skip, observeSectors is called directly because no handler will run to continue the
     * chain.
     */
    internal fun observeNoticeboardMessages() {
        Timber.d("firestoreService observeNoticeboardMessages")
        val useNoticeboard = hasMenuItem("noticeboard") != false
        if (useNoticeboard) {
            val collection = customerDocumentReference.collection("events")
            observeCollection(
                collection = collection,
                query = {
                    it.whereEqualTo("id_facility", facilityId.toInt())
                        .whereEqualTo("notification_type", "billboard_msg")
                        .whereArrayContains("visible_to_user", userId)
                },
                onComplete = ObserveNoticeboardMessagesListener(this)
            )
        } else {
            Timber.d("firestoreService observeNoticeboardMessages: skipping...")
            observeSectors()
        }
    }

    /**
     * Covers only reservations updated after init; getReservations supplied the rest. liveChanges
     * marks this handler instance as the live one.
     */
    internal fun observeReservations() {
        Timber.i("firestoreService observeReservations")
        val collection = customerDocumentReference.collection("reservations")
        observeCollection(
            collection = collection,
            query = {
                it.whereEqualTo("id_facility", facilityId.toInt())
                    .whereGreaterThan("updated", timestampForUpdates)
            },
            onComplete = ReservationsSnapshotListener(this, liveChanges = true)
        )
    }


    /**
     * Unlike reservations, assignments are watched in full with no updated filter, so the first
     * callback carries every visible assignment of the facility. mustSucceed reports listen
     * errors.
     */
    internal fun observeAssignments() {
        Timber.i("firestoreService observeAssignments")
        val collection = customerDocumentReference.collection("assignments")
        observeCollection(
            collection = collection,
            query = { it.whereEqualTo("id_facility", facilityId.toInt()).whereArrayContains("visible_to_user", userId) },
            mustSucceed = true,
            onComplete = ObserveAssignmentsSnapshotHandler(this)
        )
    }


    /**
     * The skip path does nothing more, because getLostAndFound has already started
     * observeQuestionnaires on its own skip path.
     */
    internal fun observeLostAndFound() {
        Timber.d("firestoreService observeLostAndFound")
        val loadLofoItems = hasMenuItem("lost-and-found") ?: true
        if (loadLofoItems) {
            val collection = customerDocumentReference.collection("lofo_reports")
            observeCollection(
                collection = collection,
                query = {
                    it.whereEqualTo("id_facility", facilityId.toInt())
                        .whereGreaterThan("updated", timestampForUpdates)
                },
                onComplete = LostAndFoundSnapshotHandler(this, liveChanges = true)
            )
        } else {
            Timber.d("firestoreService observeLostAndFound: skipping...")
        }
    }

    /**
     * The parameter shadows the facilityId field, and both the path and the handler use the
     * parameter. On skip, the relay receives the map's current values and the chain moves on to
     * getQuestionnairesAnswered.
     */
    internal fun observeQuestionnaires(facilityId: Long) {
        Timber.d("firestoreService observeQuestionnaires")
        val loadQuestionnaires = hasMenuItem("questionnaires") ?: true
        if (loadQuestionnaires) {
            val collection = getFacilityDocumentRef(facilityId).collection("questionnaires")
            observeCollection(
                collection = collection,
                query = { it.whereArrayContains("visible_to_user", userId) },
                onComplete = ObserveQuestionnairesListener(this, facilityId)
            )
        } else {
            Timber.d("firestoreService observeQuestionnaires: skipping...")
            questionnairesListBehaviourRelay.accept(questionnairesMap.values.toList())
            getQuestionnairesAnswered(facilityId)
        }
    }

    /**
     * Reads every answered questionnaire of the facility with no filter. On skip it emits an empty
     * list, then calls observeQuestionnairesAnswered, which also skips, and observeAddonItems to
     * keep the chain going.
     */
    internal fun getQuestionnairesAnswered(facilityId: Long) {
        Timber.d("firestoreService getQuestionnairesAnswered")
        val loadQuestionnaires = hasMenuItem("questionnaires") ?: true
        if (loadQuestionnaires) {
            val collection = getFacilityDocumentRef(facilityId).collection("questionnaires_answered")
            getCollection(
                collection = collection,
                onComplete = QuestionnairesAnsweredListener(this, facilityId)
            )
        } else {
            Timber.d("firestoreService getQuestionnairesAnswered: skipping load...")
            questionnairesAnsweredBehaviourRelay.accept(emptyList())
            observeQuestionnairesAnswered(facilityId)
            observeAddonItems(facilityId)
        }
    }

    /**
     * Covers only answers updated after init; the initial set comes from
     * getQuestionnairesAnswered.
     */
    internal fun observeQuestionnairesAnswered(facilityId: Long) {
        Timber.d("firestoreService observeQuestionnairesAnswered")
        val loadQuestionnaires = hasMenuItem("questionnaires") ?: true
        if (loadQuestionnaires) {
            val collection = getFacilityDocumentRef(facilityId).collection("questionnaires_answered")
            observeCollection(
                collection = collection,
                query = { it.whereGreaterThan("updated", timestampForUpdates) },
                onComplete = QuestionnairesAnsweredSnapshotListener(this)
            )
        } else {
            Timber.d("firestoreService observeQuestionnairesAnswered: skipping...")
        }
    }

    /**
     * Has no menu check and no filter, so every add-on item of the facility is watched in full.
     */
    internal fun observeAddonItems(facilityId: Long) {
        Timber.d("firestoreService observeAddonItems")
        val collection = getFacilityDocumentRef(facilityId).collection("consumption_addon_items")
        observeCollection(
            collection = collection,
            onComplete = ObserveAddonItemsListener(this)
        )
    }

    /**
     * Uses the facilityId field, while observeAssignmentConsumptions takes the id as a parameter.
     */
    internal fun getAssignmentConsumptions() {
        Timber.d("firestoreService getAssignmentConsumptions")

        // A plain get instead of getCollection. The complete listener also runs on a failed or
        // canceled read. Such failures are only logged and never reach generalErrorObservable.
        getFacilityDocumentRef(facilityId).collection("assignment_consumptions")
                .get()
                .addOnCompleteListener(AssignmentConsumptionsCompleteListener(this))
                .addOnFailureListener(AssignmentConsumptionsFailureListener)
                .addOnCanceledListener(AssignmentConsumptionsCanceledListener)
    }

    /**
     * Covers only consumptions updated after init; getAssignmentConsumptions loaded the rest.
     */
    internal fun observeAssignmentConsumptions(facilityId: Long) {
        Timber.d("firestoreService observeAssignmentConsumptions")
        val collection = getFacilityDocumentRef(facilityId).collection("assignment_consumptions")
        observeCollection(
            collection = collection,
            query = { it.whereGreaterThan("updated", timestampForUpdates) },
            onComplete = AssignmentConsumptionsSnapshotListener(this)
        )
    }

    /**
     * Updates the cache first on the noticeboard dispatcher, so the relays show the message as
     * seen before the server write starts. Tasks.await then blocks the calling thread until the
     * write ends and throws if it failed, so this must not run on the main thread, where
     * Tasks.await refuses to run. The server write runs even when the message is not cached.
     * Unlike updateEventAsSeen, nothing goes to a per-item relay.
     */
    suspend fun updateNoticeboardMessageAsSeen(documentReferenceId: String, seen: Timestamp) {
        withContext(noticeboardMessageObservableDispatcher) {
            noticeboardMessagesMap[documentReferenceId]?.also { event ->
                event.updateSeenLocal(userId, seen)
                // Stores the event back under its own documentReferenceId. The lookup above used
                // the argument, so both must name the same document for the map to keep a single
                // entry.
                noticeboardMessagesMap[event.documentReferenceId] = event
                val itemBatch = listOf(ChangedObjectReference(
                    event.documentReferenceId,
                    ChangeType.ITEM_UPDATED,
                    event,
                    null
                ))

                // The full list goes out before the one-item batch, so a batch subscriber that
                // reads the list relay already sees the new state.
                noticeboardMessagesListBehaviourRelay.accept(noticeboardMessagesMap.values.toList())
                noticeboardMessageBatchChangesRelay.accept(itemBatch)
            }
        }

        Tasks.await(
            customerDocumentReference.collection("events")
                .document(documentReferenceId)
                .update(
                    mapOf(
                        Event.getRecipientSeenField(userId) to seen,
                        "sync_flag" to 2
                    )
                )
        )
    }

    /**
     * Follows the same steps as updateNoticeboardMessageAsSeen, but for events. The cache is
     * looked up by eventId.toString() and the write goes to events/<eventId>. Tasks.await wraps a
     * failed write in ExecutionException, as declared.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    suspend fun updateEventAsSeen(eventId: Long, seen: Timestamp) {
        withContext(eventObservableDispatcher) {
            eventsMap[eventId.toString()]?.also { event ->
                event.updateSeenLocal(userId, seen)
                eventsMap[event.documentReferenceId] = event
                val itemBatch = listOf(ChangedObjectReference(
                    event.documentReferenceId,
                    ChangeType.ITEM_UPDATED,
                    event,
                    null
                ))

                eventsListBehaviourRelay.accept(eventsMap.values.toList())
                // Besides the list and the batch, each changed item also goes to
                // eventChangedBehaviourRelay for subscribers that take single changes.
                eventBatchChangesRelay.accept(itemBatch)
                itemBatch.forEach { item ->
                    eventChangedBehaviourRelay.accept(item)
                }
            }
        }

        Tasks.await(
            customerDocumentReference.collection("events")
                .document(eventId.toString())
                .update(
                    mapOf(
                        Event.getRecipientSeenField(userId) to seen,
                        "sync_flag" to 2
                    )
                )
        )
    }

    /**
     * Ids that are not cached are skipped locally but still go into the server batch. When none of
     * the ids are cached, no relay emits at all.
     */
    suspend fun updateEventsAsSeen(eventIds: List<Long>, seen: Timestamp) {
        if (eventIds.isEmpty()) {
            return
        }

        withContext(eventObservableDispatcher) {
            val itemBatch = mutableListOf<ChangedObjectReference<Event>>()
            eventIds.forEach { id ->
                eventsMap[id.toString()]?.also { event ->
                    event.updateSeenLocal(userId, seen)
                    eventsMap[event.documentReferenceId] = event
                    itemBatch.add(ChangedObjectReference(
                        event.documentReferenceId,
                        ChangeType.ITEM_UPDATED,
                        event,
                        null
                    ))
                }
            }

            if (itemBatch.isNotEmpty()) {
                eventsListBehaviourRelay.accept(eventsMap.values.toList())
                eventBatchChangesRelay.accept(itemBatch)
                itemBatch.forEach { item ->
                    eventChangedBehaviourRelay.accept(item)
                }
            }
        }

        // The batch receives every requested id, not only those found in eventsMap, with the same
        // seen timestamp.
        FirestoreUtil.batch(FacilityFirestoreServiceUpdateEventsAsSeen3(this, eventIds, seen))
    }

    /**
     * Runs on the event dispatcher. It picks this assignment's unread events where the given user
     * is a recipient and marks them locally. Their ids then go to updateEventsAsSeen with the same
     * timestamp, which marks them again, emits and writes the batch. If no events match, the list
     * is empty and updateEventsAsSeen returns at once.
     */
    fun updateAssignmentEventsAsSeen(assignmentId: Long, userId: Long) {
        eventObservableDispatcher.launchOn {
            val timestamp = Timestamp.now()
            // The local mark happens inside the mapNotNull lambda, so events change while the id
            // list is still being built.
            val ids = eventsMap.values.mapNotNull { event ->
                if (event.assignmentId != null
                        && event.assignmentId == assignmentId
                        && event.isUserRecipient(userId)
                        && !event.isRead(userId)
                ) {
                    event.updateSeenLocal(userId, timestamp)
                    event.id
                } else {
                    null
                }
            }
            updateEventsAsSeen(ids, timestamp)
        }
    }

    /**
     * Runs on the assignment dispatcher. An unknown document ID is ignored because of the safe
     * call.
     */
    fun changeAssignmentStateTo(state: Assignment.State, assignmentDocumentReferenceId: String, userId: Long, createCleanup: Boolean) {
        assignmentObservableDispatcher.launchOn {
            assignmentsMap[assignmentDocumentReferenceId]?.changeStateOfAssignment(state, userId, createCleanup)
        }
    }

    /**
     * Same pattern as changeAssignmentStateTo: serialised on the assignment dispatcher and does
     * nothing for an unknown ID.
     */
    fun changeAssignees(assignees: List<Long>, assignmentDocumentReferenceId: String, userId: Long) {
        assignmentObservableDispatcher.launchOn {
            assignmentsMap[assignmentDocumentReferenceId]?.updateAssignees(userId, assignees)
        }
    }

    /**
     * New documents get sync_flag 3, while seen updates send 2. document() with no argument makes
     * a fresh random ID on the client, so the reference exists before anything is written.
     */
    fun saveNewLofo(lofo: LoFoModel) {
        lofo.sync_flag = 3
        lofo.documentReference = customerDocumentReference.collection("lofo_reports").document()
        FirestoreUtil.set(lofo)
    }

    /**
     * Overwrites the caller's facility, id, updated and sync fields. The id is the negated current
     * time in milliseconds: a clock reading of 5000 gives -5000, so new local ids are negative.
     * The reference and its ID are both filled before FirestoreUtil.set.
     */
    fun saveNewAssignment(assignment: Assignment) {
        assignment.id_facility = facilityId
        assignment.id = -System.currentTimeMillis()
        assignment.updated = assignment.created
        assignment.sync_flag = 3
        assignment.documentReference = customerDocumentReference.collection("assignments").document()
        assignment.documentReferenceId = assignment.documentReference.id
        FirestoreUtil.set(assignment)
    }

    /**
     * Both callbacks go to FirestoreUtil.set unchanged, and either may be null.
     */
    fun saveNewSpaceConsumption(
        spaceConsumption: SpaceConsumption,
        onError: ((Throwable) -> Unit)?,
        onSuccess: (() -> Unit)?
    ) {
        spaceConsumption.syncFlag = 3
        spaceConsumption.documentReference = customerDocumentReference.collection("space_consumptions").document()
        FirestoreUtil.set(spaceConsumption, onError, onSuccess)
    }

    /**
     * Unlike saveNewLofo and saveNewBillboardMessage, this also copies the new ID into
     * documentReferenceId.
     */
    fun saveNewWorkOrderAudit(workOrderAudit: WorkOrderAudit) {
        workOrderAudit.documentReference = customerDocumentReference.collection("work_order_audits").document()
        workOrderAudit.documentReferenceId = workOrderAudit.documentReference.id
        FirestoreUtil.set(workOrderAudit)
    }

    /**
     * Writes to the billboard_msg collection, while observeNoticeboardMessages reads billboard
     * messages from events with notification_type billboard_msg.
     */
    fun saveNewBillboardMessage(billboardMessage: BillboardMessage) {
        billboardMessage.documentReference = customerDocumentReference.collection("billboard_msg").document()
        FirestoreUtil.set(billboardMessage)
    }

    /**
     * Lets callers check before touching the relay. It is false until the first
     * initFirestoreRequests and stays true after destroyFirestore, because relays are never reset.
     */
    fun isEventsListBehaviourRelayInitialized(): Boolean {
        return ::eventsListBehaviourRelay.isInitialized
    }

    /**
     * Each init replaces every relay with a new instance. Subscriptions made to an earlier
     * session's relays receive nothing further and must be made again.
     */
    private fun initObservables() {
        this.userGroupsObservable = BehaviorRelay.create()
        this.usersObservable = BehaviorRelay.create()
        this.assignmentCategoriesObservable = BehaviorRelay.create()
        this.assignmentCategoriesCodes = BehaviorRelay.create()
        this.assignmentsObservable = BehaviorRelay.create()
        this.urgentAssignmentsObservable = BehaviorRelay.create()
        this.consumptionAddonItemsObservable = BehaviorRelay.create()
        this.sectorListBehaviourRelay = BehaviorRelay.create()
        this.reservationsObservable = BehaviorRelay.create()
        this.reservationChangedBehaviourRelay = PublishRelay.create()
        this.realmObservable = BehaviorRelay.create()
        this.defaultUserObservable = BehaviorRelay.create()
        this.facilityListBehaviorRelay = BehaviorRelay.create()
        this.spacesListBehaviourRelay = BehaviorRelay.create()
        this.eventsListBehaviourRelay = BehaviorRelay.create()
        this.noticeboardMessagesListBehaviourRelay = BehaviorRelay.create()
        this.spaceConsumptionsListBehaviourRelay = BehaviorRelay.create()
        this.assignmentConsumptionsListBehaviourRelay = BehaviorRelay.create()
        this.lofoListBehaviourRelay = BehaviorRelay.create()
        this.lofoCategoriesListBehaviourRelay = BehaviorRelay.create()
        this.questionnairesListBehaviourRelay = BehaviorRelay.create()
        this.questionnairesAnsweredBehaviourRelay = BehaviorRelay.create()

        this.initialLoadRelay = BehaviorRelay.create()

        this.defaultUserChangedBehaviourRelay = PublishRelay.create()
        this.userBatchChangesRelay = PublishRelay.create()
        this.lofoChangedBehaviourRelay = PublishRelay.create()
        this.consumptionAddonItemChangedBehaviorRelay = PublishRelay.create()
        this.spaceConsumptionChangedBehaviorRelay = PublishRelay.create()
        this.assignmentConsumptionChangedBehaviorRelay = PublishRelay.create()
        this.assignmentChangedBehaviourRelay = PublishRelay.create()
        this.assignmentBatchChangesRelay = PublishRelay.create()
        this.sectorBatchChangesRelay = PublishRelay.create()
        this.spaceChangedBehaviourRelay = PublishRelay.create()
        this.spaceBatchChangesRelay = PublishRelay.create()
        this.realmChangedBehaviourRelay = PublishRelay.create()
        this.facilityChangedBehaviourRelay = PublishRelay.create()

        this.generalErrorObservable = PublishRelay.create()

        this.questionnaireBatchChangesRelay = PublishRelay.create()
        this.questionnaireAnsweredBatchChangesRelay = PublishRelay.create()
        this.eventChangedBehaviourRelay = PublishRelay.create()
        this.eventBatchChangesRelay = PublishRelay.create()
        this.noticeboardMessageBatchChangesRelay = PublishRelay.create()
    }

    /**
     * Detaches listeners before clearing the caches, so live snapshots stop feeding them. One-time
     * gets still in flight are not tracked here. Relays, customerDocumentReference, userId,
     * facilityId and isInitialized are left as they are.
     */
    private fun invalidateFirestore() {
        snapshotListeners.forEach { it.remove() }
        snapshotListeners.clear()

        // If requests are not finished, cancel them
        realmObservableDispatcher.cancel()
        defaultUserObservableDispatcher.cancel()
        collectionGetDispatcher.cancel()
        spaceObservableDispatcher.cancel()
        assignmentObservableDispatcher.cancel()
        reservationObservableDispatcher.cancel()
        lostAndFoundObservableDispatcher.cancel()
        spaceConsumptionObservableDispatcher.cancel()
        assignmentConsumptionObservableDispatcher.cancel()
        addonItemsObservableDispatcher.cancel()
        eventObservableDispatcher.cancel()
        questionnaireObservableDispatcher.cancel()
        questionnairesAnsweredObservableDispatcher.cancel()
        noticeboardMessageObservableDispatcher.cancel()

        realm = null
        defaultUser = null
        usersMap.clear()
        userGroupsMap.clear()
        facilitiesMap.clear()
        addonItemsMap.clear()
        sectorsMap.clear()
        spacesMap.clear()
        assignmentsMap.clear()
        assignmentCodesMap.clear()
        assignmentCategoriesMap.clear()
        reservationsMap.clear()
        lostAndFoundMap.clear()
        lostAndFoundCategoriesMap.clear()
        questionnairesMap.clear()
        questionnairesAnsweredMap.clear()
        spaceConsumptionsMap.clear()
        assignmentConsumptionsMap.clear()
        eventsMap.clear()
        noticeboardMessagesMap.clear()

        observingRealm = false
        observingDefaultUser = false
        observingDefaultUserGroup = false
        observingDefaultUserLanguage = false
        observingDefaultFacility = false
        observingSectors = false
        observingUsers = false
        observingSpaces = false
        observingAssignments = false
        observingAddonItems = false
        observingQuestionnaires = false
        observingEvents = false
        observingBillboardMessages = false

        loadingEvents = false
        hasMoreEvents = true
    }

    /**
     * Clears isInitialized after the reset, so the next initFirestoreRequests runs in full.
     */
    fun destroyFirestore() {
        invalidateFirestore()
        isInitialized = false
    }

    /**
     * Returns true or false when the user's group has a menu list, and null when the user, the
     * group or the list is missing. Callers in this class treat null as enabled.
     */
    fun hasMenuItem(menuTag: String): Boolean? {
        return defaultUser?.userGroup?.menu_items?.any { it.tag == menuTag }
    }

    // Error messages
    private fun messageGetException(collectionName: String, appendUserData: Boolean = false) = "Firestore get collection '$collectionName' threw an exception.${getDevMessage(appendUserData)}"
    /**
     * Each message comes in two forms from the same function. The short form names the collection
     * ID; the long form gives the full path and, through getDevMessage, the user and facility ids.
     */
    private fun messageGetNotSuccessful(collectionName: String, appendUserData: Boolean = false) = "Firestore get collection '$collectionName' was not successful.${getDevMessage(appendUserData)}"
    private fun messageGetResultNull(collectionName: String, appendUserData: Boolean = false) = "Firestore get collection '$collectionName' is NULL.${getDevMessage(appendUserData)}"
    private fun messageGetResultEmpty(collectionName: String, appendUserData: Boolean = false) = "Firestore get collection '$collectionName' is empty.${getDevMessage(appendUserData)}"
    private fun messageSnapshotException(collectionName: String, appendUserData: Boolean = false) = "Firestore snapshot collection '$collectionName' threw an exception.${getDevMessage(appendUserData)}"
    private fun messageSnapshotNull(collectionName: String, appendUserData: Boolean = false) = "Firestore snapshot collection '$collectionName' is NULL.${getDevMessage(appendUserData)}"
    private fun messageSnapshotEmpty(collectionName: String, appendUserData: Boolean = false) = "Firestore snapshot collection '$collectionName' is empty.${getDevMessage(appendUserData)}"
    private fun messageSnapshotNotExist(collectionName: String, appendUserData: Boolean = false) = "Firestore snapshot document '$collectionName' does not exist.${getDevMessage(appendUserData)}"
    internal fun messageNoRealm(collectionName: String, appendUserData: Boolean = false) = "Firestore get collection '$collectionName' contains no realm for logged user.${getDevMessage(appendUserData)}"
    internal fun messageNoDefaultUser(collectionName: String, appendUserData: Boolean = false) = "Firestore get collection '$collectionName' contains no data for logged user.${getDevMessage(appendUserData)}"
    internal fun messageNoDefaultUserGroup(collectionName: String, appendUserData: Boolean = false) = "Firestore get collection '$collectionName' contains no group for logged user.${getDevMessage(appendUserData)}"
    internal fun messageNoDefaultUserLanguage(collectionName: String, appendUserData: Boolean = false) = "Firestore get collection '$collectionName' contains no language for logged user.${getDevMessage(appendUserData)}"
    internal fun messageNoDefaultUserFacility(collectionName: String, appendUserData: Boolean = false) = "Firestore get collection '$collectionName' contains no data for logged user.${getDevMessage(appendUserData)}"
    internal fun messageDefaultUserNotActive(collectionName: String, appendUserData: Boolean = false) = "Firestore get collection '$collectionName' contains logged user, but field 'is_active' is FALSE.${getDevMessage(appendUserData)}"
    internal fun messageDefaultUserNullGroup(collectionName: String, appendUserData: Boolean = false) = "Firestore get collection '$collectionName' contains logged user, but field 'id_group' is NULL.${getDevMessage(appendUserData)}"
    internal fun messageDefaultUserNullLanguage(collectionName: String, appendUserData: Boolean = false) = "Firestore get collection '$collectionName' contains logged user, but field 'id_language' is NULL.${getDevMessage(appendUserData)}"
    internal fun messageDefaultUserNullFacility(collectionName: String, appendUserData: Boolean = false) = "Firestore get collection '$collectionName' contains logged user, but selected facility ID is NULL.${getDevMessage(appendUserData)}"

    /**
     * With userId 7 and facilityId 3 this gives "->[userId: 7, facilityId: 3]"; without the flag
     * nothing is appended.
     */
    private fun getDevMessage(appendUserData: Boolean) =
        if (appendUserData) "->[userId: $userId, facilityId: $facilityId]"
        else ""

    /**
     * Every reported failure is logged and then emitted on generalErrorObservable. logError alone,
     * used by observers without mustSucceed, never emits.
     */
    internal fun handleError(exception: FlexFirestoreException) {
        logError(exception)
        generalErrorObservable.accept(exception)
    }

    private fun logError(exception: FlexFirestoreException) {
        LogError(exception, "flexkeeping log [FlexFirestoreService] logError - message: ${exception.message}")
    }

    private fun logWarn(message: String) {
        Timber.w(message)
    }

    /**
     * One-time read. onComplete runs only when the task succeeded with a non-null result that
     * passes the empty check. In every other case the error is reported, and the chain step behind
     * onComplete never runs.
     */
    private fun getCollection(
        collection: CollectionReference,
        query: (CollectionReference) -> Query = CollectionIdentity,
        canNotBeEmpty: Boolean = false,
        onComplete: (QuerySnapshot) -> Unit
    ) {

        query(collection)
            .get()
            .addOnCompleteListener {
                Timber.d("getCollection $query")
                // Read before the success check, because a failed task carries an exception while
                // a canceled one carries none.
                val exception = it.exception
                // The result of a failed task cannot be read
                val result = if (it.isSuccessful) it.result else null
                // Branch order matters. An exception wins first. A canceled task, with no
                // exception and not successful, falls to the second branch. Only then are null and
                // empty results checked, and result is known to be non-null after the third
                // branch.
                when {

                    // On exception
                    exception != null -> handleError(
                        FlexFirestoreException(
                            messageGetException(collection.id),
                            messageGetException(collection.path, true),
                            exception
                        )
                    )

                    // If listener fails
                    !it.isSuccessful -> handleError(
                        FlexFirestoreException(
                            messageGetNotSuccessful(collection.id),
                            messageGetNotSuccessful(collection.path, true)
                        )
                    )

                    // If result is null
                    result == null -> handleError(
                        FlexFirestoreException(
                            messageGetResultNull(collection.id),
                            messageGetResultNull(collection.path, true)
                        )
                    )

                    // If result is empty when canNotBeEmpty is set to true
                    result.isEmpty && canNotBeEmpty -> handleError(
                        FlexFirestoreException(
                            messageGetResultEmpty(collection.id),
                            messageGetResultEmpty(collection.path, true)
                        )
                    )

                    // Pass the result, if all is well
                    else -> onComplete.invoke(result)
                }
            }
            .addOnFailureListener(CollectionFailureLogger)
            .addOnCanceledListener(CollectionCanceledLogger)
    }

    /**
     * Attaches a live listener, and each callback carries the whole current result. Without
     * mustSucceed, a listen error is only logged and a null result only warned about, so nothing
     * reaches generalErrorObservable. An empty result is an error only with canNotBeEmpty, which
     * no caller here sets. Once Firestore reports an error to a listener, that listener receives
     * no more events.
     */
    private fun observeCollection(
        collection: CollectionReference,
        query: (Query) -> Query = ObserveCollectionIdentity,
        mustSucceed: Boolean = false,
        canNotBeEmpty: Boolean = false,
        onComplete: (QuerySnapshot) -> Unit
    ) {

        val listener = query(collection)
            .addSnapshotListener { result, exception ->

                when {

                    // On exception
                    exception != null -> {
                        if (mustSucceed) {
                            handleError(
                                FlexFirestoreException(
                                    messageSnapshotException(collection.id),
                                    messageSnapshotException(collection.path, true),
                                    exception
                                )
                            )
                        } else {
                            logError(
                                FlexFirestoreException(
                                    messageSnapshotException(collection.id),
                                    messageSnapshotException(collection.path, true),
                                    exception
                                )
                            )
                        }
                    }
                    // If result is null
                    result == null -> {
                        if (mustSucceed) {
                            handleError(
                                FlexFirestoreException(
                                    messageSnapshotNull(collection.id),
                                    messageSnapshotNull(collection.path, true),
                                    exception
                                )
                            )
                        } else {
                            logWarn(messageSnapshotNull(collection.id))
                        }
                    }
                    // If result is empty when canNotBeEmpty is set to true
                    result.isEmpty && canNotBeEmpty -> handleError(
                        FlexFirestoreException(
                            messageSnapshotEmpty(collection.id),
                            messageSnapshotEmpty(collection.path, true)
                        )
                    )
                    // Pass the result, if all is well
                    else -> onComplete.invoke(result)

                }
            }
        // Every registration is kept so invalidateFirestore can remove it; the contains check
        // stops the same registration being listed twice.
        if (!snapshotListeners.contains(listener)) {
            snapshotListeners.add(listener)
        }
    }

    /**
     * Works like observeCollection, but for one document, with mustExist in place of an empty
     * check. A missing document without mustExist only logs a warning with the "is empty" text.
     */
    private fun observeDocument(
            document: DocumentReference,
            mustSucceed: Boolean,
            mustExist: Boolean,
            onComplete: (DocumentSnapshot) -> Unit
    ) {

        val listener = document.addSnapshotListener { result, exception ->

            when {

                // On exception
                exception != null -> {
                    if (mustSucceed) {
                        handleError(
                            FlexFirestoreException(
                                messageSnapshotException(document.id),
                                messageSnapshotException(document.path, true),
                                exception
                            )
                        )
                    } else {
                        logError(
                            FlexFirestoreException(
                                messageSnapshotException(document.id),
                                messageSnapshotException(document.path, true),
                                exception
                            )
                        )
                    }
                }

                // If result is null
                result == null -> {
                    if (mustSucceed) {
                        handleError(
                            FlexFirestoreException(
                                messageSnapshotNull(document.id),
                                messageSnapshotNull(document.path, true),
                                exception
                            )
                        )
                    } else {
                        logWarn(messageSnapshotNull(document.id))
                    }
                }

                // If document does not exist
                !result.exists() -> {
                    if (mustExist) {
                        handleError(
                            FlexFirestoreException(
                                messageSnapshotNotExist(document.id),
                                messageSnapshotNotExist(document.path, true),
                                exception
                            )
                        )
                    } else {
                        logWarn(messageSnapshotEmpty(document.id))
                    }
                }
                // Pass the result, if all is well
                else -> onComplete.invoke(result)

            }
        }
        // Same bookkeeping as in observeCollection, so this document listener is also removed by
        // invalidateFirestore.
        if (!snapshotListeners.contains(listener)) {
            snapshotListeners.add(listener)
        }
    }

    /**
     * isNewItem is the caller's list of document IDs, and this method changes it. An ADDED whose
     * ID is removed from the list becomes ITEM_UPDATED, or null when isSpaceObservable is set; any
     * other ADDED is ITEM_ADDED. With isNewItem ["a1"], the first ADDED for a1 empties the list
     * and gives ITEM_UPDATED, and a second ADDED for a1 gives ITEM_ADDED. MODIFIED and REMOVED map
     * directly.
     */
    internal fun toChangeType(change: DocumentChange, isNewItem: MutableList<String>, isSpaceObservable: Boolean): ChangeType? {
        return when (change.type) {
            DocumentChange.Type.ADDED -> {
                when {
                    isNewItem.remove(change.document.id) -> {
                        if (isSpaceObservable) null else ChangeType.ITEM_UPDATED
                    }

                    else -> ChangeType.ITEM_ADDED
                }
            }

            DocumentChange.Type.MODIFIED -> ChangeType.ITEM_UPDATED
            DocumentChange.Type.REMOVED -> ChangeType.ITEM_REMOVED
        }
    }

    /**
     * The same mapping called on the change itself, as the snapshot handlers do inside
     * with(service).
     */
    @JvmName("toChangeTypeOf")
    internal fun DocumentChange.toChangeType(isNewItem: MutableList<String>, isSpaceObservable: Boolean): ChangeType? =
        toChangeType(this, isNewItem, isSpaceObservable)

    companion object {
    }

}
