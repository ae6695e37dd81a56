/*
 * Checks which cleanness choices CleannessDialogUI.calculateData offers for a space, given its
 * status, cleanness and attributes. Every test goes through options, which fills calculateData's
 * long parameter list with defaults, and compares the returned DataItem list, order included, with
 * the expected one.
 */
package si.peldero.facility.spaces

import org.junit.Assert.assertEquals
import org.junit.Test
import si.peldero.facility.spaces.details.CleannessDialogUI
import si.peldero.facility.spaces.details.CleannessDialogUI.DataItem

class CleannessOptionsTest {

    /**
     * The single visible flag goes to all four visibility parameters, so visible = false hides
     * every gated step at once. The fixed "departure" argument is what lets a departure status,
     * but not an empty one, take the multi-step path in the multi-check test.
     */
    private fun options(status: String, cleanness: String, vararg attributes: String, multi: Boolean = false, canChange: Boolean = true,
                        visible: Boolean = true, isCleaned: Boolean = false, forceCheck: Boolean = false) =
        CleannessDialogUI.calculateData(status, cleanness, attributes.toList(), isCleaned, canChange, multi, "departure",
            forceCheck, false, visible, visible, visible, visible)

    @Test
    fun outOfOrderOffersNothing() {
        // An out-of-order space gets no options at all, whether outoforder is its status or one of
        // its attributes.
        assertEquals(emptyList<DataItem>(), options("outoforder", "dirty"))
        assertEquals(emptyList<DataItem>(), options("empty", "dirty", "outoforder"))
    }

    @Test
    fun singleCheckGoesFromDirtyToCleaned() {
        // A dirty space checked alone can go to INSPECTED or DND. A stayover adds
        // GUEST_DECLINED_CLEANING, and a cleaned space can only go back to DIRTY.
        assertEquals(listOf(DataItem.INSPECTED, DataItem.DND), options("empty", "dirty"))
        assertEquals(listOf(DataItem.INSPECTED, DataItem.DND, DataItem.GUEST_DECLINED_CLEANING), options("stayover", "dirty"))
        assertEquals(listOf(DataItem.DIRTY), options("empty", "cleaned"))
    }

    @Test
    fun multiCheckOffersTheStepsAfterTheCurrentOne() {
        assertEquals(listOf(DataItem.CLEAN, DataItem.FOR_INSPECTION, DataItem.INSPECTED, DataItem.DND), options("departure", "dirty", multi = true))
        assertEquals(listOf(DataItem.DIRTY, DataItem.FOR_INSPECTION, DataItem.INSPECTED), options("departure", "cleanness_approval", multi = true))
        // A status outside the multi-check list keeps the single step.
        assertEquals(listOf(DataItem.DIRTY, DataItem.INSPECTED), options("empty", "cleanness_approval", multi = true))
        // Steps the group does not see are left out.
        assertEquals(listOf(DataItem.DIRTY), options("departure", "cleanness_approval", multi = true, visible = false))
    }

    @Test
    fun forCheckOffersTheCheckResult() {
        // The forcheck attribute turns the options into a check result, with denied first and
        // approved last. With multi and forceCheck, CLEAN and FOR_INSPECTION sit between the two.
        assertEquals(listOf(DataItem.CHECKED_DENIED, DataItem.CHECKED_APPROVED), options("empty", "cleaned", "forcheck"))
        assertEquals(listOf(DataItem.CHECKED_DENIED, DataItem.CLEAN, DataItem.FOR_INSPECTION, DataItem.CHECKED_APPROVED),
            options("empty", "cleaned", "forcheck", multi = true, forceCheck = true))
        // Once checked it is an ordinary cleaned space.
        assertEquals(listOf(DataItem.DIRTY), options("empty", "cleaned", "forcheck", isCleaned = true))
    }

    @Test
    fun withoutTheRightOnlyAttributesRemain() {
        // Without the change right, the cleanness steps drop out and only the attribute items
        // stay. A donotdisturbe attribute adds DND after DIRTY, even on a cleaned space.
        assertEquals(listOf(DataItem.DND, DataItem.GUEST_DECLINED_CLEANING), options("stayover", "dirty", canChange = false))
        assertEquals(listOf(DataItem.DIRTY, DataItem.DND), options("empty", "cleaned", "donotdisturbe"))
    }
}
