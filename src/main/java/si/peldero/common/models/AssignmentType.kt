/*
 * Assignment kinds; value is the key AssignmentSettings maps are read by.
 */
package si.peldero.common.models

enum class AssignmentType(val value: String) {
	// Naloga
	Task("task"),

	//	Odpravi kvaro
	Repair("repair"),

	FlawCleaning("flaw_cleaning"),

	RoomOrder("room_order"),

	Issue("issue")
}
