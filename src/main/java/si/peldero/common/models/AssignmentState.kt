/*
 * Pairs a state id with an override id; the map constructor reads both by the field constants,
 * giving null for non-Long values.
 */
package si.peldero.common.models

data class AssignmentState(
	val id_state: Long? = -1L,
	val id_state_override: Long? = -1L
) {
	companion object {
		const val FIELD_STATE: String = "id_state"
		const val FIELD_STATE_OVERRIDE: String = "id_state_override"
	}

	constructor(map: Map<String, *>) : this(
		id_state = map[FIELD_STATE] as? Long,
		id_state_override = map[FIELD_STATE_OVERRIDE] as? Long
	)
}
