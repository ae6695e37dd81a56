/*
 * Pins down how Space.transform derives uiState from status, cleanness, attributes and the default
 * cleanup's checked time. The state helper's defaults give a dirty departure with no attributes
 * and an unchecked default cleanup, so each case changes only the field it tests. Settings is
 * global, so the group and the occupied colour switch are reset after every test to keep one test
 * from colouring another.
 */
package si.peldero.common.models

import com.google.firebase.Timestamp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import si.peldero.common.models.Space.UIState

class SpaceUiStateTest {

    @After
    fun resetSettings() {
        Settings.userGroupId = null
        Settings.groups_occupied_color_switch = null
    }

    private fun state(
        status: String? = Status.DEPARTURE.value,
        cleanness: String? = Cleanness.DIRTY.value,
        attributes: List<String> = emptyList(),
        defaultCleanupChecked: Boolean = false
    ): UIState {
        // checked holds a timestamp only when defaultCleanupChecked is true.
        val cleanup = Cleanup(checked = if (defaultCleanupChecked) Timestamp.now() else null)
        val space = Space(status = status, cleanness = cleanness, attributes = attributes,
            cleanups = mapOf(Cleanup.DEFAULT_TYPE.key to cleanup))
        // uiState is read only after transform has run on the space.
        space.transform()
        return space.uiState
    }

    @Test
    fun outOfOrderWinsOverCleanness() {
        assertEquals(UIState.OUT_OF_ORDER, state(status = Status.OUT_OF_ORDER.value, cleanness = Cleanness.CLEANED.value))
        // An out-of-order attribute is enough, even with the default departure status.
        assertEquals(UIState.OUT_OF_ORDER, state(attributes = listOf(SpaceAttribute.OUT_OF_ORDER.value)))
    }

    @Test
    fun doNotDisturbShowsOnlyOnDirtySpaceWithUncheckedCleanup() {
        val dnd = listOf(SpaceAttribute.DO_NOT_DISTURB.value)
        assertEquals(UIState.DO_NOT_DISTURB, state(attributes = dnd))
        // A checked default cleanup turns do-not-disturb back into DIRTY, and a cleaned space
        // shows CLEANED despite the attribute.
        assertEquals(UIState.DIRTY, state(attributes = dnd, defaultCleanupChecked = true))
        assertEquals(UIState.CLEANED, state(cleanness = Cleanness.CLEANED.value, attributes = dnd))
    }

    @Test
    fun stayOverColoursNeedTheOccupiedColourSwitch() {
        val stay = Status.STAY_OVER.value
        // Without the switch, a cleaned stay-over looks like any cleaned space.
        assertEquals(UIState.CLEANED, state(status = stay, cleanness = Cleanness.CLEANED.value))
        Settings.userGroupId = 3
        Settings.groups_occupied_color_switch = "<g>3</g>"
        assertEquals(UIState.CLEANED_STAY_OVER, state(status = stay, cleanness = Cleanness.CLEANED.value))
        assertEquals(UIState.FOR_APPROVAL_STAY_OVER, state(status = stay, cleanness = Cleanness.FOR_APPROVAL.value))
        // A second approval has no separate stay-over state, and a departure awaiting approval
        // stays plain FOR_APPROVAL even with the switch on.
        assertEquals(UIState.FOR_APPROVAL_SECOND, state(status = stay, cleanness = Cleanness.FOR_APPROVAL_SECOND.value))
        assertEquals(UIState.FOR_APPROVAL, state(cleanness = Cleanness.FOR_APPROVAL.value))
    }

    @Test
    fun missingCleannessCountsAsDirtyAndUnknownIsInvalid() {
        assertEquals(UIState.DIRTY, state(status = null, cleanness = null))
        // Null status and cleanness fall back to DIRTY, while an unrecognised cleanness value
        // gives INVALID.
        assertEquals(UIState.INVALID, state(cleanness = "polished"))
    }
}
