/*
 * Re-exposes the string value of SpaceAttribute entries as companion properties, letting callers
 * write Attributes.ARRIVAL rather than SpaceAttribute.ARRIVAL.value. They are plain vals, not
 * consts, so each is read from the enum when the companion initialises.
 */
package si.peldero.common.models

class Attributes {
	@Suppress("unused")
	companion object {
		val ARRIVAL = SpaceAttribute.ARRIVAL.value
		val WASH_NEEDED = SpaceAttribute.WASH_NEEDED.value
		val ABSENCE = SpaceAttribute.ABSENCE.value
		/**
		 * Reads the GUEST_-prefixed entry despite the shorter name.
		 */
		val DECLINED_MINIBAR_REFILL = SpaceAttribute.GUEST_DECLINED_MINIBAR_REFILL.value
		val DO_NOT_DISTURB = SpaceAttribute.DO_NOT_DISTURB.value
		val GUEST_IN_SPACE = SpaceAttribute.GUEST_IN_SPACE.value
		val CHANGE_BED_LINEN = SpaceAttribute.CHANGE_BED_LINEN.value
		val RELOCATE = SpaceAttribute.RELOCATE.value
		val FOR_CHECK = SpaceAttribute.FOR_CHECK.value
		val GUEST_DECLINED_CLEANING = SpaceAttribute.GUEST_DECLINED_CLEANING.value
		val OUT_OF_ORDER = SpaceAttribute.OUT_OF_ORDER.value
		val OCCUPIED_BY_GUEST = SpaceAttribute.OCCUPIED_BY_GUEST.value
		val WAS_DEPARTURE_TODAY = SpaceAttribute.WAS_DEPARTURE_TODAY.value
		val WAS_EMPTY_TODAY = SpaceAttribute.WAS_EMPTY_TODAY.value
		val CLEANUP_REPAIR = SpaceAttribute.CLEANUP_REPAIR.value
		val ECO = SpaceAttribute.ECO.value
		val TURN_DOWN_DO_NOT_DISTURB = SpaceAttribute.TURN_DOWN_DO_NOT_DISTURB.value
		val TURN_DOWN_TO_DO = SpaceAttribute.TURN_DOWN_TO_DO.value
		val TURN_DOWN_DONE = SpaceAttribute.TURN_DOWN_DONE.value
	}
}
