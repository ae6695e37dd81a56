/*
 * Writes new attributes, the turn-down cleanup state and updater id and timestamps into a
 * caller-supplied data map, overwriting existing keys.
 */
package si.peldero.facility.spaces.details

import com.google.firebase.Timestamp
import si.peldero.common.models.CleanupState
import si.peldero.common.models.Space
import si.peldero.common.models.SpacesType

internal class TurnDownStateUpdate(
    private val attrs: List<*>,
    presenter: SpaceDetailsPresenter,
    private val customAttrs: List<*>?,
    private val state: CleanupState,
    private val userId: Long
) : (MutableMap<String, Any?>) -> Unit {

    override fun invoke(dataMap: MutableMap<String, Any?>) {
        dataMap["attributes"] = attrs
        dataMap["id_updated_by"] = userId
        // Timestamp.now() is called again below, so the two timestamps may differ slightly.
        dataMap["updated"] = Timestamp.now()

        // Cleanup keys come from Space.getCleanupField, and the enum's state value is stored
        // rather than the enum itself.
        dataMap[Space.getCleanupField(SpacesType.TurnDown, "state")] = state.state
        dataMap[Space.getCleanupField(SpacesType.TurnDown, "updated")] = Timestamp.now()
        dataMap[Space.getCleanupField(SpacesType.TurnDown, "id_updated_by")] = userId
    }
}
