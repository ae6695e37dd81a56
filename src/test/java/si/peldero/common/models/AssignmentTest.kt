/*
 * Tests Assignment in two ways. One test covers the filter flags derived from state, on-hold time,
 * deletion and future show time. The other covers changeStateOfAssignment writing to a Firestore
 * document and reading it back. Before each test, the Firestore data property is cleared and the
 * instance reset, so every test starts from an empty store.
 */
package si.peldero.common.models

import android.os.Looper
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import si.peldero.common.models.Assignment.State
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AssignmentTest {

    @Before
    fun emptyStore() {
        // Cleared so that the reset which follows loads no data file.
        System.clearProperty("firestore.data")
        FirebaseFirestore.reset()
    }

    @Test
    fun filtersFollowStateHoldDeletionAndFutureTime() {
        val open = Assignment()
        assertTrue(open.isForFilterUncompleted)
        assertFalse(open.isForFilterCompleted)

        val onHold = Assignment(on_hold = Timestamp.now())
        assertTrue(onHold.isForFilterOnHold)
        assertFalse(onHold.isForFilterUncompleted)

        val done = Assignment(stateId = State.DONE.value)
        // DONE counts as completed and is still active.
        assertTrue(done.isForFilterCompleted && done.isForFilterActive)
        assertFalse(done.isForFilterUncompleted)

        val archived = Assignment(stateId = State.ARCHIVED.value)
        // ARCHIVED is completed but no longer active.
        assertTrue(archived.isForFilterCompleted)
        assertFalse(archived.isForFilterActive)

        // Deletion hides even a DONE assignment from both the completed and the active filters.
        val deleted = Assignment(stateId = State.DONE.value).apply { this.deleted = Timestamp.now() }
        assertFalse(deleted.isForFilterCompleted || deleted.isForFilterActive)

        // One hour ahead (3,600,000 ms), far enough that the clock cannot reach it while the test
        // runs.
        val future = Assignment(show_in_future = Timestamp(Date(System.currentTimeMillis() + 3_600_000)))
        assertTrue(future.isForFilterShowInFuture)
        assertFalse(future.isForFilterUncompleted)
    }

    @Test
    fun stateChangeIsWrittenAndReopeningClearsCompletion() {
        val doc = FirebaseFirestore.getInstance().collection("assignments").document("1")
        doc.set(mapOf("id" to 1L, "id_facility" to 1L, "type" to AssignmentType.Repair.value,
            "id_state" to State.SUBMITTED.value, "created" to Timestamp.now()))
        // Built from the stored map and given the reference, so that changeStateOfAssignment
        // writes to this same document.
        val assignment = Assignment(doc.get().result.data!!).apply { documentReference = doc }

        assignment.changeStateOfAssignment(State.FIXED, userId = 7L)
        // Idling the main looper runs the queued work before the document is read back.
        shadowOf(Looper.getMainLooper()).idle()
        var stored = doc.get().result
        assertEquals(State.FIXED.value, stored.get("id_state"))
        assertEquals(7L, stored.get("id_completed_by"))
        assertNotNull(stored.get("completed"))

        // Going back to SUBMITTED must remove completed and id_completed_by, not just change
        // id_state.
        assignment.changeStateOfAssignment(State.SUBMITTED, userId = 8L)
        shadowOf(Looper.getMainLooper()).idle()
        stored = doc.get().result
        assertEquals(State.SUBMITTED.value, stored.get("id_state"))
        assertNull(stored.get("completed"))
        assertNull(stored.get("id_completed_by"))
        assertTrue(assignment.isForFilterUncompleted)
    }
}
