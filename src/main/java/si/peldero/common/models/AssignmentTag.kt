/*
 * Enumerates assignment tags, each carrying a snake_case string in value.
 */
package si.peldero.common.models

enum class AssignmentTag(val value: String) {
	AssignedToSpaceCleaningMaid("assigned_to_space_cleaning_maid"),
	OutSource("outsource"),
	ReportedByGuest("reported_by_guest"),
	MinibarCheck("minibar_check"),
	SpaceCheck("space_check"),
	CosmeticsCheck("cosmetics_check")
}
