/*
 * Defines the items the spaces list filters by, each deciding alone through matches whether one
 * space passes. Fixed enums cover status, attributes, minibar consumption, cleanness and
 * predefined sets, and ReservationAttribute holds a list set at runtime. Enum items use their
 * constant name as key.
 */
package si.peldero.facility.spaces.filter

import java.util.Calendar
import si.peldero.common.models.AssignmentType
import si.peldero.common.models.Attributes
import si.peldero.common.models.Cleanness
import si.peldero.common.models.Reservation
import si.peldero.common.models.Space
import si.peldero.common.models.Status
import si.peldero.common.models.common.AddonType
import si.peldero.facility.util.isTomorrow

/**
 * The filters of the spaces list. Every item belongs to one group, and SpaceFilterUtil stores the
 * selection as facilityId -> group -> key, so group and key must stay stable.
 */
object Filter {

    /**
     * Renaming an enum constant or a group string changes what is stored for the selection.
     */
    interface Item {
        val group: String
        val key: String
        fun matches(space: Space): Boolean
    }

    /** Reservations of the space that are due in, due out or checked in. */
    private val Space.reservations: List<Reservation>
        get() = dueInReservations + dueOutReservations + stayOverReservations

    enum class SpaceStatus : Item {
        STAY_OVER,
        DEPARTURE_TOMORROW,
        DEPARTURE,
        EMPTY,
        OUT_OF_ORDER;

        override val group: String get() = "SpaceStatus"
        override val key: String get() = name

        /**
         * Each status item compares space.status with one Status value; OUT_OF_ORDER also matches
         * the out-of-order attribute, and DEPARTURE_TOMORROW reads reservations instead.
         */
        override fun matches(space: Space): Boolean = when (this) {
            STAY_OVER -> space.status == Status.STAY_OVER.value
            // Same rule as the departure-tomorrow icon of the space card.
            DEPARTURE_TOMORROW -> space.stayOverReservations.any { it.departure?.isTomorrow() == true }
            DEPARTURE -> space.status == Status.DEPARTURE.value
            EMPTY -> space.status == Status.EMPTY.value
            OUT_OF_ORDER -> space.status == Status.OUT_OF_ORDER.value || space.attributes.contains(Attributes.OUT_OF_ORDER)
        }
    }

    enum class SpaceAttributes(private val attribute: String) : Item {
        CHECK_OUT(Attributes.ABSENCE),
        ARRIVAL(Attributes.ARRIVAL),
        DO_NOT_DISTURB(Attributes.DO_NOT_DISTURB),
        LINEN_CHANGE(Attributes.WASH_NEEDED),
        GUEST_DECLINED_CLEANING(Attributes.GUEST_DECLINED_CLEANING),
        GUEST_DECLINED_MINIBAR_REFILL(Attributes.DECLINED_MINIBAR_REFILL),
        ECO_ROOM(Attributes.ECO);

        override val group: String get() = "SpaceAttributes"
        override val key: String get() = name

        /**
         * Each constant holds the Attributes value it looks for, so CHECK_OUT matches ABSENCE and
         * LINEN_CHANGE matches WASH_NEEDED.
         */
        override fun matches(space: Space): Boolean = space.attributes.contains(attribute)
    }

    /**
     * Minibar by its consumption count: none recorded is unchecked, 0 is checked and empty, more
     * is a consumption (the same split as the minibar icon of the space card).
     */
    enum class SpaceConsumption : Item {
        MINIBAR_CHECKED,
        MINIBAR_NOT_CHECKED,
        MINIBAR_CONSUMPTION;

        override val group: String get() = "SpaceConsumption"
        override val key: String get() = name

        /**
         * Traced: no count gives MINIBAR_NOT_CHECKED, 0 gives MINIBAR_CHECKED, 3 gives
         * MINIBAR_CONSUMPTION, and a negative count matches none of the three.
         */
        override fun matches(space: Space): Boolean {
            val count = space.getConsumption(AddonType.MINIBAR)
            return when (this) {
                MINIBAR_CHECKED -> count == 0
                MINIBAR_NOT_CHECKED -> count == null
                MINIBAR_CONSUMPTION -> count != null && count > 0
            }
        }
    }

    /**
     * DIRTY, FOR_INSPECTION (cleanness approval) and SECOND_INSPECTION (second approval) follow the
     * cleanness alone. A cleaned space is CLEAN while a guest stays in it and INSPECTED otherwise.
     */
    enum class SpaceCleanness : Item {
        DIRTY,
        CLEAN,
        INSPECTED,
        FOR_INSPECTION,
        SECOND_INSPECTION;

        override val group: String get() = "SpaceCleanness"
        override val key: String get() = name

        override fun matches(space: Space): Boolean = when (this) {
            DIRTY -> space.cleanness == Cleanness.DIRTY.value
            // For example a cleaned space with status EMPTY is INSPECTED, not CLEAN.
            CLEAN -> space.cleanness == Cleanness.CLEANED.value && space.status == Status.STAY_OVER.value
            INSPECTED -> space.cleanness == Cleanness.CLEANED.value && space.status != Status.STAY_OVER.value
            FOR_INSPECTION -> space.cleanness == Cleanness.FOR_APPROVAL.value
            SECOND_INSPECTION -> space.cleanness == Cleanness.FOR_APPROVAL_SECOND.value
        }
    }

    enum class SpacePredefined : Item {
        ALL_ARRIVALS,
        WALK_IN,
        ROOMS_WITH_REPAIR;

        override val group: String get() = "SpacePredefined"
        override val key: String get() = name

        override fun matches(space: Space): Boolean = when (this) {
            // Either the arrival attribute or any due-in reservation is enough.
            ALL_ARRIVALS -> space.attributes.contains(Attributes.ARRIVAL) || space.dueInReservations.isNotEmpty()
            // A walk-in is a reservation made on its arrival day.
            WALK_IN -> space.reservations.any { isSameDay(it.created.toDate().time, it.arrival.toDate().time) }
            ROOMS_WITH_REPAIR -> space.assignments.any {
                // Only active, unfinished repair assignments that count for the filter qualify.
                it.assignmentType == AssignmentType.Repair && it.isForFilterActive && !it.isCompleted
            }
        }

        /**
         * Compares calendar year and day of year in the device's default time zone, reusing one
         * Calendar; created at 23:30 with arrival at 00:10 the next day are different days.
         */
        private fun isSameDay(first: Long, second: Long): Boolean {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = first
            val year = calendar.get(Calendar.YEAR)
            val day = calendar.get(Calendar.DAY_OF_YEAR)
            calendar.timeInMillis = second
            return year == calendar.get(Calendar.YEAR) && day == calendar.get(Calendar.DAY_OF_YEAR)
        }
    }

    /**
     * A guest attribute of the realm, matched against the attribute ids of the space's
     * reservations. The list comes from the realm and is replaced through setValues.
     */
    class ReservationAttribute(val id: Long, override val key: String, val title: String) : Item {

        override val group: String get() = "ReservationAttributes"

        /**
         * Matches when any due-in, due-out or stay-over reservation lists this attribute id.
         */
        override fun matches(space: Space): Boolean = space.reservations.any { it.attributes.contains(id) }

        companion object {
            @Volatile
            private var attributes: Array<ReservationAttribute> = emptyArray()

            /**
             * Empty until setValues is first called.
             */
            fun values(): Array<ReservationAttribute> = attributes

            fun setValues(values: List<ReservationAttribute>) {
                attributes = values.toTypedArray()
            }
        }
    }
}
