/*
 * Runs FacilityFirestoreService against a Firestore loaded from the example JSON and checks both
 * the initial load and live change delivery. Before each test it points Firestore at the data file
 * and resets it. It routes uncaught thread exceptions and the service's general errors into one
 * list. It then starts the service for user 7 in realm demo, facility 1, and waits for the
 * initial-load relay. Every wait goes through await, which idles the main looper and fails on any
 * collected error. After each test the handler, the service, Firestore and the process-wide
 * settings the load filled are restored.
 */
package si.peldero.network.api

import android.os.Looper
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import si.peldero.common.models.AssignmentSettings
import si.peldero.common.models.Reservation
import si.peldero.common.models.ReservationStatus
import si.peldero.common.models.Settings
import si.peldero.common.models.Space
import si.peldero.common.models.Space.UIState

/**
 * Runs the service's whole loading chain against the Firestore stand-in filled from
 * stubs/firestore-example.json, logged in as the maid (user 7) of realm "demo", facility 1.
 */
@RunWith(RobolectricTestRunner::class)
class FacilityFirestoreServiceTest {

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own service.
     */
    private val service = FacilityFirestoreService()
    /**
     * Filled from dispatcher threads and from the Rx subscription, hence a thread-safe list; await
     * checks it after every idle.
     */
    private val errors = CopyOnWriteArrayList<Throwable>()
    private val realm get() = FirebaseFirestore.getInstance().collection("realms").document("demo")
    /**
     * Captured when the test instance is built, so tearDown can put back the handler that was
     * there before setUp replaced it.
     */
    private val uncaughtHandler = Thread.getDefaultUncaughtExceptionHandler()

    @Before
    fun loadRealm() {
        System.setProperty("firestore.data", "stubs/firestore-example.json")
        // Starts Firestore afresh, so data changed by an earlier test is not carried over.
        FirebaseFirestore.reset()
        // A handler that fails to parse throws on its dispatcher thread; fail with that cause.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> errors += e }
        // Constructed as ObservableModule.provideFacilityFirestoreService does.
        service.initFirestoreRequests(7, "demo", 1, false, false)
        // Errors the service reports on this stream fail the next await with their message and
        // cause.
        service.generalErrorObservable.subscribe { errors += it }
        await("initial load") { service.initialLoadRelay.value }
    }

    @After
    fun tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler)
        // The service is destroyed before Firestore is reset, and then the shared settings are
        // cleared for the next test.
        service.destroyFirestore()
        FirebaseFirestore.reset()
        // The chain fills these process-wide settings from the realm and the user's group.
        Settings.parseData(emptyMap())
        Settings.userGroupId = null
        AssignmentSettings.userGroupId = null
    }

    @Test
    fun loadsTheRealmAndDeliversAnotherDevicesSpaceChange() {
        // The default user is resolved with its group, language and facility already joined.
        val user = service.defaultUserObservable.value!!
        assertEquals(3L, user.userGroup?.id)
        assertEquals("en-US", user.userLanguage?.locale)
        assertEquals("Demo Hotel", user.userFacility?.title)
        assertEquals(setOf(7L, 8L), service.usersObservable.value!!.map { it.id }.toSet())

        // Room 103 is visible to the supervisor only. The uiState comes from status, cleanness
        // and attributes, and for 102 from the realm's occupied-colour switch naming group 3.
        val spaces = service.spacesListBehaviourRelay.value!!.associateBy { it.id }
        assertEquals(
            mapOf(
                101L to UIState.DIRTY,
                102L to UIState.CLEANED_STAY_OVER,
                104L to UIState.OUT_OF_ORDER,
                201L to UIState.DO_NOT_DISTURB,
                202L to UIState.CLEANED
            ),
            spaces.mapValues { it.value.uiState }
        )
        // Each space's document reference id is its numeric id as a string, the same form change
        // events carry.
        spaces.values.forEach { assertEquals(it.id.toString(), it.documentReferenceId) }

        // Reservations carry their guests and the realm's attribute titles in the user's language.
        val reservations = service.reservationsObservable.value!!.associateBy { it.id_space }
        assertEquals(listOf("Anna", "Marco"), reservations.getValue(102L).guests.map { it.firstname })
        assertEquals(listOf("VIP"), reservations.getValue(102L).attrVipCommonList)
        assertEquals(listOf("LCO"), reservations.getValue(101L).attrVipIntegrationList)

        assertEquals(setOf(501L, 502L, 503L, 504L, 505L, 506L), service.assignmentsObservable.value!!.map { it.id }.toSet())
        assertEquals(listOf(501L), service.urgentAssignmentsObservable.value!!.map { it.id })
        assertEquals(listOf(81L), service.lofoListBehaviourRelay.value!!.map { it.id })
        assertEquals(listOf(91L, 92L, 93L, 94L), service.questionnairesListBehaviourRelay.value!!.map { it.id })
        assertEquals(5, service.consumptionAddonItemsObservable.value!!.size)
        assertEquals(listOf(31L), service.spaceConsumptionsListBehaviourRelay.value!!.map { it.id })
        assertEquals(listOf(301L), service.eventsListBehaviourRelay.value!!.map { it.id })
        assertEquals(listOf(302L), service.noticeboardMessagesListBehaviourRelay.value!!.map { it.id })

        // Another device marks room 201 as cleaned.
        val changes = CopyOnWriteArrayList<ChangedObjectReference<Space>>()
        service.spaceChangedBehaviourRelay.subscribe { changes += it }
        realm.collection("spaces").document("201").update(
            mapOf("cleanness" to "cleaned", "attributes" to emptyList<String>(), "id_updated_by" to 8L,
                "updated" to FieldValue.serverTimestamp())
        )
        // await returns the first change that arrives, and the size check below requires exactly
        // one event for the single update.
        val change = await("space change") { changes.firstOrNull() }
        assertEquals(ChangeType.ITEM_UPDATED, change.changeType)
        assertEquals("201", change.documentReferenceId)
        assertEquals("cleaned", change.changedObject?.cleanness)
        // Cleaned with no attributes, room 201 becomes CLEANED_STAY_OVER, not the CLEANED of room
        // 202, so the space's other fields still weigh in.
        assertEquals(UIState.CLEANED_STAY_OVER, change.changedObject?.uiState)
        assertEquals(1, changes.size)
    }

    @Test
    fun aReservationEditedAfterLoadingArrivesAsAnUpdate() {
        // The live reservations query only sees documents updated after init, so an edited
        // reservation is new to it; its id is already loaded, so it must come out as an update.
        val changes = CopyOnWriteArrayList<ChangedObjectReference<Reservation>>()
        service.reservationChangedBehaviourRelay.subscribe { changes += it }
        // The fresh updated timestamp is what lets the live query pick the document up.
        realm.collection("reservations").document("9002").update(
            mapOf("status" to ReservationStatus.DUE_OUT.id.toLong(), "updated" to FieldValue.serverTimestamp())
        )
        val change = await("reservation change") { changes.firstOrNull() }
        assertEquals(ChangeType.ITEM_UPDATED, change.changeType)
        assertEquals(ReservationStatus.DUE_OUT.id, change.changedObject?.status)
        // The edited reservation keeps its realm attribute titles, resolved just as at load.
        assertEquals(listOf("VIP"), change.changedObject?.attrVipCommonList)
        // Still two reservations: the update replaced the loaded one instead of adding a copy.
        assertEquals(2, service.reservationsObservable.value!!.size)
    }

    /** Idles the main looper, where Firestore and the chain's main-context steps run, until [probe] gives a value. */
    private fun <T : Any> await(what: String, probe: () -> T?): T {
        // Each wait gives up after 20 seconds of wall-clock time.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            // Idles first, so callbacks posted to the main looper run before the probe reads their
            // result.
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            // Checked after the probe, so a value that has arrived is returned even if an error
            // came in alongside it.
            check(errors.isEmpty()) { "$what: ${errors.joinToString { "${it.message} (${it.cause})" }}" }
            check(System.currentTimeMillis() < deadline) { "$what: timed out" }
            // The short sleep gives background threads time to post more work before the next
            // idle.
            Thread.sleep(10)
        }
    }
}
