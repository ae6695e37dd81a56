/*
 * Reservation is a Firestore document model that can be built in two ways: the map constructor
 * creates a new instance, and parseData overwrites an existing one using the same field keys.
 * handleAttributes fills two lists of short titles that are not stored in Firestore, and
 * copyDataModel carries those lists into the copy. dataChanges compares the stored fields with
 * another reservation and records a separate flag for each field that differs.
 */
package si.peldero.common.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName
import si.peldero.common.models.common.DataChanges

data class Reservation(

    @get:PropertyName("id")
    @set:PropertyName("id")
    var id: Long = -1L,

    @get:PropertyName("id_ref")
    @set:PropertyName("id_ref")
    var id_ref: String? = null,
    
    @get:PropertyName("id_space")
    @set:PropertyName("id_space")
    var id_space: Long = -1L,

    @get:PropertyName("id_facility")
    @set:PropertyName("id_facility")
    var id_facility: Long = -1L,

    @get:PropertyName("status")
    @set:PropertyName("status")
    var status: Int = -1,

    @get:PropertyName("attributes")
    @set:PropertyName("attributes")
    var attributes: List<Long> = emptyList(),

    @get:PropertyName("arrival")
    @set:PropertyName("arrival")
    var arrival: Timestamp = Timestamp.now(),

    @get:PropertyName("departure")
    @set:PropertyName("departure")
    var departure: Timestamp? = null,

    @get:PropertyName("check_in")
    @set:PropertyName("check_in")
    var check_in: Timestamp? = null,

    @get:PropertyName("check_out")
    @set:PropertyName("check_out")
    var check_out: Timestamp? = null,

    @get:PropertyName("space_checkin")
    @set:PropertyName("space_checkin")
    var space_checkin: Timestamp? = null,

    @get:PropertyName("guest_count")
    @set:PropertyName("guest_count")
    var guest_count: Int = 0,

    @get:PropertyName("guests")
    @set:PropertyName("guests")
    var guests: List<Guest> = emptyList(),

    @get:PropertyName("traces")
    @set:PropertyName("traces")
    var traces: List<Trace> = emptyList(),

    @get:PropertyName("created")
    @set:PropertyName("created")
    var created: Timestamp = Timestamp.now(),

    @get:PropertyName("updated")
    @set:PropertyName("updated")
    var updated: Timestamp? = null

) : FirestoreModel<Reservation>(), ChangedModel<Reservation> {

    // Declared in the class body, so it is left out of the data-class equals, hashCode and copy.
    // @Exclude keeps it out of Firestore. Only handleAttributes fills it.
    @get:Exclude
    @set:Exclude
    var attrVipIntegrationList = mutableListOf<String>()

    @get:Exclude
    @set:Exclude
    var attrVipCommonList = mutableListOf<String>()

    // The keys for id, id_space, id_facility, status, arrival, guest_count and created use hard
    // casts, so a missing key or a value of another type throws. Optional keys use as?, which
    // falls back to null or an empty list. Numbers are read as Long and then narrowed to Int with
    // toInt.
    constructor(map: Map<String, Any?>) : this(
        id = map[FIELD_RESERVATION] as Long,
        id_ref = map[FIELD_REFERENCE] as? String,
        id_space = map[FIELD_SPACE] as Long,
        id_facility = map[FIELD_FACILITY] as Long,
        status = (map[FIELD_STATUS] as Long).toInt(),
        attributes = map[FIELD_ATTRIBUTES] as? List<Long> ?: emptyList(),
        arrival = map[FIELD_ARRIVAL] as Timestamp,
        departure = map[FIELD_DEPARTURE] as? Timestamp,
        check_in = map[FIELD_CHECK_IN] as? Timestamp,
        check_out = map[FIELD_CHECK_OUT] as? Timestamp,
        space_checkin = map[FIELD_SPACE_CHECK_IN] as? Timestamp,
        guest_count = (map[FIELD_GUEST_COUNT] as Long).toInt(),
        guests = (map[FIELD_GUESTS] as? List<Map<String, Any?>>)?.map { Guest(it) } ?: listOf(),
        traces = (map[FIELD_TRACES] as? List<Map<String, Any?>>)?.map { Trace(it) } ?: listOf(),
        created = map[FIELD_CREATED] as Timestamp,
        updated = map[FIELD_UPDATED] as? Timestamp
    )

    // Writes the same fields as the map constructor into this instance and returns it. If a cast
    // fails partway through, the fields before it are already overwritten. The excluded attribute
    // lists are not touched, so call handleAttributes again after parsing.
    override fun parseData(map: Map<String, Any?>): Reservation {
        id = map[FIELD_RESERVATION] as Long
        id_ref = map[FIELD_REFERENCE] as? String
        id_space = map[FIELD_SPACE] as Long
        id_facility = map[FIELD_FACILITY] as Long
        status = (map[FIELD_STATUS] as Long).toInt()
        // The as? check only confirms that the value is a List; the element types are not checked
        // here.
        attributes = map[FIELD_ATTRIBUTES] as? List<Long> ?: emptyList()
        arrival = map[FIELD_ARRIVAL] as Timestamp
        departure = map[FIELD_DEPARTURE] as? Timestamp
        check_in = map[FIELD_CHECK_IN] as? Timestamp
        check_out = map[FIELD_CHECK_OUT] as? Timestamp
        space_checkin = map[FIELD_SPACE_CHECK_IN] as? Timestamp
        guest_count = (map[FIELD_GUEST_COUNT] as Long).toInt()
        // Each map in the list becomes one Guest. If the key is absent or not a list, guests
        // becomes empty.
        guests = (map[FIELD_GUESTS] as? List<Map<String, Any?>>)?.map { Guest(it) } ?: listOf()
        traces = (map[FIELD_TRACES] as? List<Map<String, Any?>>)?.map { Trace(it) } ?: listOf()
        created = map[FIELD_CREATED] as Timestamp
        updated = map[FIELD_UPDATED] as? Timestamp
        return this
    }

    // Sorts the reservation attributes into integration and common VIP short titles
    @Exclude
    fun handleAttributes(realm: FlexRealm, langId: Int) {
        // Clearing first means repeated calls rebuild both lists instead of appending duplicates.
        attrVipIntegrationList.clear()
        attrVipCommonList.clear()
        attributes.forEach {
            // An attribute id that the realm does not resolve is skipped without any error.
            realm.getReservationAttribute(it)?.let { attr ->
                when (attr.getType()) {
                    GuestAttribute.Type.INTEGRATION -> attrVipIntegrationList.add(attr.getShortTitle(langId))
                    GuestAttribute.Type.COMMON -> attrVipCommonList.add(attr.getShortTitle(langId))
                    else -> {}
                }
            }
        }
    }

    // copy() is shallow, so the new object would otherwise share these mutable lists. Giving the
    // copy its own lists means a later clear or add on one object does not change the other.
    override fun copyDataModel(): Reservation {
        return copy().also { new ->
            new.attrVipCommonList = attrVipCommonList.toMutableList()
            new.attrVipIntegrationList = attrVipIntegrationList.toMutableList()
        }
    }

    // When model is null, every non-null field counts as changed, but nullable fields that are
    // null compare equal to null. For example, with departure null, CHANGE_DEPARTURE is not added.
    // Lists are compared element by element, so the equality of Guest and Trace decides whether
    // guests and traces are flagged.
    override fun dataChanges(model: Reservation?): DataChanges {
        val changes = DataChanges()
        if (id != model?.id) changes.withChange(CHANGE_RESERVATION)
        if (id_ref != model?.id_ref) changes.withChange(CHANGE_REFERENCE)
        if (id_space != model?.id_space) changes.withChange(CHANGE_SPACE)
        if (id_facility != model?.id_facility) changes.withChange(CHANGE_FACILITY)
        if (status != model?.status) changes.withChange(CHANGE_STATUS)
        if (attributes != model?.attributes) changes.withChange(CHANGE_ATTRIBUTES)
        if (arrival != model?.arrival) changes.withChange(CHANGE_ARRIVAL)
        if (departure != model?.departure) changes.withChange(CHANGE_DEPARTURE)
        if (check_in != model?.check_in) changes.withChange(CHANGE_CHECK_IN)
        if (check_out != model?.check_out) changes.withChange(CHANGE_CHECK_OUT)
        if (space_checkin != model?.space_checkin) changes.withChange(CHANGE_SPACE_CHECK_IN)
        if (guest_count != model?.guest_count) changes.withChange(CHANGE_GUEST_COUNT)
        if (guests != model?.guests) changes.withChange(CHANGE_GUESTS)
        if (traces != model?.traces) changes.withChange(CHANGE_TRACES)
        if (created != model?.created) changes.withChange(CHANGE_CREATED)
        if (updated != model?.updated) changes.withChange(CHANGE_UPDATED)
        return changes
    }

    companion object {

        /**
         * Name of the Firestore collection that holds these documents.
         */
        const val COLLECTION = "reservations"

        /**
         * These keys must match the PropertyName strings on the properties, because the map
         * constructor and parseData read data with them.
         */
        const val FIELD_RESERVATION = "id"
        const val FIELD_REFERENCE = "id_ref"
        const val FIELD_SPACE = "id_space"
        const val FIELD_FACILITY = "id_facility"
        const val FIELD_STATUS = "status"
        const val FIELD_ATTRIBUTES = "attributes"
        const val FIELD_ARRIVAL = "arrival"
        const val FIELD_DEPARTURE = "departure"
        const val FIELD_CHECK_IN = "check_in"
        const val FIELD_CHECK_OUT = "check_out"
        const val FIELD_SPACE_CHECK_IN = "space_checkin"
        const val FIELD_GUEST_COUNT = "guest_count"
        const val FIELD_GUESTS = "guests"
        const val FIELD_TRACES = "traces"
        const val FIELD_CREATED = "created"
        const val FIELD_UPDATED = "updated"

        /**
         * Each flag is a different single bit, from 0x00001 up to 0x08000, so all sixteen field
         * flags stay distinct.
         */
        val CHANGE_RESERVATION: DataChanges = DataChanges(0x00001L)
        val CHANGE_REFERENCE: DataChanges = DataChanges(0x00002L)
        val CHANGE_SPACE: DataChanges = DataChanges(0x00004L)
        val CHANGE_FACILITY: DataChanges = DataChanges(0x00008L)
        val CHANGE_STATUS: DataChanges = DataChanges(0x00010L)
        val CHANGE_ATTRIBUTES: DataChanges = DataChanges(0x00020L)
        val CHANGE_ARRIVAL: DataChanges = DataChanges(0x00040L)
        val CHANGE_DEPARTURE: DataChanges = DataChanges(0x00080L)
        val CHANGE_CHECK_IN: DataChanges = DataChanges(0x00100L)
        val CHANGE_CHECK_OUT: DataChanges = DataChanges(0x00200L)
        val CHANGE_SPACE_CHECK_IN: DataChanges = DataChanges(0x00400L)
        val CHANGE_GUEST_COUNT: DataChanges = DataChanges(0x00800L)
        val CHANGE_GUESTS: DataChanges = DataChanges(0x01000L)
        val CHANGE_TRACES: DataChanges = DataChanges(0x02000L)
        val CHANGE_CREATED: DataChanges = DataChanges(0x04000L)
        val CHANGE_UPDATED: DataChanges = DataChanges(0x08000L)
    }

}
