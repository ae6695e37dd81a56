/*
 * Holds per-assignment-type group settings as process-wide mutable state. parseData fills each Map
 * field by merging a base settings map with an optional override map, and getGroupIds and
 * containsGroup then read a field's entry under an AssignmentType.value. Entries are strings of
 * group ids wrapped in tags, such as "<g>5</g><g>3</g>". containsGroup also needs userGroupId to
 * be set first, and parseData does not set it; parseData also leaves assignmentStates untouched.
 */
package si.peldero.common.models

object AssignmentSettings {
	var userGroupId: Long? = null

	var default_due_datetime_now_plus_minutes: Map<String, String>? = null
	var groups_assignment_add_codes_mandatory: Map<String, String>? = null
	var groups_assignment_add_message_mandatory: Map<String, String>? = null
	var groups_btn_check_is_clickable_assignment: Map<String, String>? = null
	var groups_btn_delete_is_visible_assignment: Map<String, String>? = null
	var groups_btn_edit_is_visible_assignment: Map<String, String>? = null
	var groups_btn_onhold_is_visible_assignment: Map<String, String>? = null
	var groups_can_not_add: Map<String, String>? = null
	var groups_can_not_check_assignment: Map<String, String>? = null
	var groups_can_reassign: Map<String, String>? = null
	var groups_can_see_assignment_add_consumption: Map<String, String>? = null
	var groups_can_see_assignment_outsource: Map<String, String>? = null
	var groups_can_self_assign: Map<String, String>? = null
	var groups_can_unassign: Map<String, String>? = null
	var groups_nassignment_confirm: Map<String, String>? = null
	var groups_reassign_to_groups: Map<String, String>? = null
	var minutes_pre_show_future_to_submitted: Map<String, String>? = null

	var assignmentStates: Map<String, Map<String, AssignmentState>>? = null

	/**
	 * Extracts every run of text between a '>' and the next '<', keeps the runs that parse as
	 * Long, and sorts them ascending; for example "<g>12</g><g>3</g>" gives [3, 12]. A null map, a
	 * missing type key or an entry with no numeric tags gives an empty list.
	 */
	fun getGroupIds(map: Map<String, String>?, type: AssignmentType): List<Long> {
		return map
			?.getOrElse(type.value) { null }
			?.let { """(?<=>)([^<>]+?)(?=<)""".toRegex().findAll(it) }
			?.mapNotNull { it.value.toLongOrNull() }
			?.sorted()
			?.toList()
			?: emptyList()
	}

	/**
	 * Returns false when userGroupId is null, type is null or the type has no entry. Otherwise it
	 * checks for the exact tag "<g>id</g>", so id 5 does not match "<g>15</g>".
	 */
	fun containsGroup(map: Map<String, String>?, type: AssignmentType?): Boolean {
		return userGroupId?.let { id ->
			map?.get(type?.value)?.contains("<g>${id}</g>")
		} == true
	}

	/**
	 * Overwrites each Map field from the merged settings, so a key absent from both maps resets
	 * its field to null. Returns the object itself so calls can be chained.
	 */
	fun parseData(
		baseMap: Map<String, Map<String, String>>,
		map: Map<String, Map<String, String>>? = null
	): AssignmentSettings {
		default_due_datetime_now_plus_minutes = baseMap.getSettingValueMap("default_due_datetime_now_plus_minutes", map)
		groups_assignment_add_codes_mandatory = baseMap.getSettingValueMap("groups_assignment_add_codes_mandatory", map)
		groups_assignment_add_message_mandatory =
			baseMap.getSettingValueMap("groups_assignment_add_message_mandatory", map)
		groups_btn_delete_is_visible_assignment =
			baseMap.getSettingValueMap("groups_btn_delete_is_visible_assignment", map)
		groups_btn_edit_is_visible_assignment = baseMap.getSettingValueMap("groups_btn_edit_is_visible_assignment", map)
		groups_btn_onhold_is_visible_assignment =
			baseMap.getSettingValueMap("groups_btn_onhold_is_visible_assignment", map)
		groups_can_not_check_assignment = baseMap.getSettingValueMap("groups_can_not_check_assignment", map)
		groups_can_not_add = baseMap.getSettingValueMap("groups_can_not_add", map)
		groups_can_reassign = baseMap.getSettingValueMap("groups_can_reassign", map)
		groups_can_see_assignment_add_consumption =
			baseMap.getSettingValueMap("groups_can_see_assignment_add_consumption", map)
		groups_btn_check_is_clickable_assignment =
			baseMap.getSettingValueMap("groups_btn_check_is_clickable_assignment", map)
		groups_can_see_assignment_outsource =
			baseMap.getSettingValueMap("groups_can_see_assignment_outsource", map)
		groups_can_self_assign = baseMap.getSettingValueMap("groups_can_self_assign", map)
		groups_can_unassign = baseMap.getSettingValueMap("groups_can_unassign", map)
		groups_nassignment_confirm = baseMap.getSettingValueMap("groups_nassignment_confirm", map)
		groups_reassign_to_groups = baseMap.getSettingValueMap("groups_reassign_to_groups", map)
		minutes_pre_show_future_to_submitted =
			baseMap.getSettingValueMap("minutes_pre_show_future_to_submitted", map)

		return this
	}

	/** Merges the entries of [key] from both maps; values from [secondaryMap] take precedence. */
	private fun Map<String, Map<String, String>>.getSettingValueMap(
		key: String,
		secondaryMap: Map<String, Map<String, String>>?
	): Map<String, String>? {
		// Takes the union of inner keys in encounter order, base keys first, with duplicates
		// dropped. For example, base {task: a, repair: b} with secondary {task: c} yields {task:
		// c, repair: b}.
		val keys = ((this[key]?.keys ?: emptyList()) + (secondaryMap?.get(key)?.keys ?: emptyList())).distinct()

		return if (keys.isEmpty()) {
			null
		} else {
			buildMap {
				keys.forEach { key1 ->
					(secondaryMap?.get(key)?.get(key1) ?: this@getSettingValueMap[key]?.get(key1))?.let { value ->
						put(key1, value)
					}
				}
			}.ifEmpty {
				null
			}
		}
	}
}
