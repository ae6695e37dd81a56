/*
 * Space maps one Firestore document of a cleanable space onto a mutable object and adds local,
 * non-persisted state around it. The map constructor calls parseData, which casts each raw field
 * and then calls transform to cache uiState. Callers then fill the @Exclude lists and
 * localConsumptions from other records through setReservations, setLocaleConsumptions and
 * setSpaceAssignments; each of these keeps only the records whose space id equals this id.
 * copyDataModel clones both the persisted and the local state, dataChanges compares a space
 * against another version as bit flags, and equals/hashCode look only at the persisted constructor
 * fields.
 */
package si.peldero.common.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName
import java.util.concurrent.CopyOnWriteArrayList
import si.peldero.common.models.common.AddonType
import si.peldero.common.models.common.DataChanges

/**
 * Each property has PropertyName on both getter and setter, so the Firestore mapper reads and
 * writes it under the companion's FIELD constant rather than the Kotlin name. Because every
 * parameter has a default, Kotlin generates the no-argument constructor that the map constructor
 * delegates to.
 */
data class Space(
    @get:PropertyName(FIELD_SPACE) @set:PropertyName(FIELD_SPACE)
    var id: Long = -1,
    @get:PropertyName(FIELD_FACILITY) @set:PropertyName(FIELD_FACILITY)
    var facilityId: Long = -1,
    @get:PropertyName(FIELD_CREDITS) @set:PropertyName(FIELD_CREDITS)
    var cleaning_credits: Float? = DEFAULT_CLEANING_CREDITS,
    @get:PropertyName(FIELD_ATTRIBUTES) @set:PropertyName(FIELD_ATTRIBUTES)
    var attributes: List<@JvmSuppressWildcards String> = emptyList(),
    @get:PropertyName(FIELD_SECTOR) @set:PropertyName(FIELD_SECTOR)
    var id_sector: Long = -1,
    @get:PropertyName(FIELD_CLEANNESS) @set:PropertyName(FIELD_CLEANNESS)
    var cleanness: String? = null,
    @get:PropertyName(FIELD_CLEANUPS) @set:PropertyName(FIELD_CLEANUPS)
    var cleanups: Map<String, @JvmSuppressWildcards Cleanup> = emptyMap(),
    @get:PropertyName(FIELD_SPACE_PARENT) @set:PropertyName(FIELD_SPACE_PARENT)
    var id_space_parent: Int? = null,
    @get:PropertyName(FIELD_LANG_SPACE_TYPE_TITLE) @set:PropertyName(FIELD_LANG_SPACE_TYPE_TITLE)
    var lang_space_type_title: Map<String, @JvmSuppressWildcards String> = emptyMap(),
    @get:PropertyName(FIELD_LANG_TITLE) @set:PropertyName(FIELD_LANG_TITLE)
    var lang_title: Map<String, @JvmSuppressWildcards String> = emptyMap(),
    @get:PropertyName(FIELD_STATUS) @set:PropertyName(FIELD_STATUS)
    var status: String? = null,
    @get:PropertyName(FIELD_SPACE_TYPE) @set:PropertyName(FIELD_SPACE_TYPE)
    var id_space_type: Int? = null,
    @get:PropertyName(FIELD_UPDATED_BY) @set:PropertyName(FIELD_UPDATED_BY)
    var id_updated_by: Long? = null,
    @get:PropertyName(FIELD_SORT_ORDER) @set:PropertyName(FIELD_SORT_ORDER)
    var order: Int = 0,
    @get:PropertyName(FIELD_CALCULATED_STATUS) @set:PropertyName(FIELD_CALCULATED_STATUS)
    var calculatedStatus: Int = 0,
    @get:PropertyName(FIELD_LAST_LAUNDRY_DATE) @set:PropertyName(FIELD_LAST_LAUNDRY_DATE)
    var lastLaundryDate: Timestamp? = null,
    @get:PropertyName(FIELD_UPDATED_DATE) @set:PropertyName(FIELD_UPDATED_DATE)
    var updated: Timestamp? = null,
    @get:PropertyName(FIELD_FOR_CLEANING) @set:PropertyName(FIELD_FOR_CLEANING)
    var forCleaning: Boolean = false,
    @get:PropertyName(FIELD_VISIBLE_TO_USER) @set:PropertyName(FIELD_VISIBLE_TO_USER)
    var visibleToUser: List<@JvmSuppressWildcards Long> = emptyList(),
    @get:PropertyName(FIELD_SYNC_FLAG) @set:PropertyName(FIELD_SYNC_FLAG)
    var sync_flag: Int = -1
) : FirestoreModel<Space>(), BaseModel, ChangedModel<Space>, TransformableObject {
    // Derived display state, produced only by getUIState. INVALID covers a cleanness string that
    // matches none of the Cleanness values it checks.
    enum class UIState {
        OUT_OF_ORDER,
        DO_NOT_DISTURB,
        DIRTY,
        CLEANED_STAY_OVER,
        CLEANED,
        FOR_APPROVAL,
        FOR_APPROVAL_STAY_OVER,
        FOR_APPROVAL_SECOND,
        INVALID
    }

    // @Exclude keeps this list out of Firestore. setReservations clears and refills it.
    // CopyOnWriteArrayList iterators work on a snapshot, so a loop over the list does not throw if
    // the list is refilled meanwhile.
    @get:Exclude
    val dueInReservations: CopyOnWriteArrayList<Reservation> = CopyOnWriteArrayList()

    @get:Exclude
    val dueOutReservations: CopyOnWriteArrayList<Reservation> = CopyOnWriteArrayList()

    @get:Exclude
    val stayOverReservations: CopyOnWriteArrayList<Reservation> = CopyOnWriteArrayList()

    // The key is an addon id as a string and the value is a summed item count. The value is null
    // when no consumption of that addon exists. Both accessors are excluded, so the map is neither
    // written nor read by the Firestore mapper.
    @get:Exclude
    @set:Exclude
    var localConsumptions: Map<String, Int?> = emptyMap()

    // Holds only assignments whose id_space equals this id. setSpaceAssignments replaces the whole
    // content.
    @get:Exclude
    val assignments: CopyOnWriteArrayList<Assignment> = CopyOnWriteArrayList()

    // Stays DIRTY until transform runs. A bare copy() therefore resets it, which is why
    // copyDataModel assigns it explicitly.
    @get:Exclude
    @set:Exclude
    var uiState: UIState = UIState.DIRTY

    // Starts from the defaults, then parseData overwrites every persisted field and computes
    // uiState. A missing or mistyped required field makes this constructor throw.
    constructor(map: Map<String, Any?>) : this() {
        parseData(map)
    }

    // uiState is cached. It is recomputed here and in parseData, but not when status, cleanness,
    // attributes, cleanups or the Settings groups change later, so callers must call transform
    // again after such changes.
    override fun transform() {
        // Null status and cleanness are passed as "empty" and "dirty" because getUIState takes
        // non-null strings.
        uiState = getUIState(
            status ?: "empty",
            cleanness ?: "dirty",
            attributes.toTypedArray(),
            isDefaultCleanupChecked(),
            Settings.containsGroup(Settings.groups_occupied_color_switch)
        )
    }

    // Resolves the displayed state. Out of order wins over everything; otherwise the cleanness
    // decides, a do-not-disturb sign shows only on a dirty space whose default cleanup is not
    // checked yet, and stay-over colours are used only with the occupied colour switch. A
    // cleanness value outside Cleanness gives INVALID.
    private fun getUIState(
        status: String,
        cleanness: String,
        attributes: Array<String>,
        defaultCleanupChecked: Boolean,
        occupiedColorSwitch: Boolean
    ): UIState {
        // For example, with the switch on and status equal to STAY_OVER, a cleaned space gives
        // CLEANED_STAY_OVER. With the switch off, the same space gives plain CLEANED.
        val stayOver = occupiedColorSwitch && status == Status.STAY_OVER.value
        return when {
            // This branch comes first, so a dirty space that has the out-of-order attribute still
            // shows OUT_OF_ORDER and never DO_NOT_DISTURB.
            status == Status.OUT_OF_ORDER.value || SpaceAttribute.OUT_OF_ORDER.value in attributes -> UIState.OUT_OF_ORDER
            // For example, a dirty space with the do-not-disturb attribute whose default cleanup
            // is already checked shows DIRTY.
            cleanness == Cleanness.DIRTY.value ->
                if (!defaultCleanupChecked && SpaceAttribute.DO_NOT_DISTURB.value in attributes) UIState.DO_NOT_DISTURB
                else UIState.DIRTY
            cleanness == Cleanness.CLEANED.value -> if (stayOver) UIState.CLEANED_STAY_OVER else UIState.CLEANED
            cleanness == Cleanness.FOR_APPROVAL.value -> if (stayOver) UIState.FOR_APPROVAL_STAY_OVER else UIState.FOR_APPROVAL
            // The second approval step ignores stayOver and has no stay-over variant.
            cleanness == Cleanness.FOR_APPROVAL_SECOND.value -> UIState.FOR_APPROVAL_SECOND
            else -> UIState.INVALID
        }
    }

    // Only id and cleanness are printed, so two spaces that differ elsewhere can log the same
    // text.
    override fun toString(): String {
        return "id: $id, cleanness: $cleanness"
    }

    @Suppress("UNCHECKED_CAST")
    override fun parseData(map: Map<String, Any?>): Space {
        id = map[FIELD_SPACE] as Long
        facilityId = map[FIELD_FACILITY] as Long
        // Only a Double converts. A whole number stored as Long, such as 1, fails the `as?` cast
        // and leaves null, not DEFAULT_CLEANING_CREDITS.
        cleaning_credits = (map[FIELD_CREDITS] as? Double)?.toFloat()
        attributes = map[FIELD_ATTRIBUTES] as? List<String> ?: emptyList()
        id_sector = map[FIELD_SECTOR] as Long
        cleanness = map[FIELD_CLEANNESS] as? String
        // cleanups is required. Each nested map becomes a Cleanup under the same key, so a missing
        // cleanups field throws.
        cleanups = (map[FIELD_CLEANUPS] as Map<String, Map<String, Any>>).map { it.key to Cleanup(it.value) }.toMap()
        id_space_parent = (map[FIELD_SPACE_PARENT] as? Long)?.toInt()
        lang_title = map[FIELD_LANG_TITLE] as? Map<String, String> ?: emptyMap()
        lang_space_type_title = map[FIELD_LANG_SPACE_TYPE_TITLE] as? Map<String, String> ?: emptyMap()
        status = map[FIELD_STATUS] as? String
        id_space_type = (map[FIELD_SPACE_TYPE] as? Long)?.toInt()
        id_updated_by = map[FIELD_UPDATED_BY] as? Long
        order = (map[FIELD_SORT_ORDER] as Long).toInt()
        calculatedStatus = (map[FIELD_CALCULATED_STATUS] as Long).toInt()
        lastLaundryDate = map[FIELD_LAST_LAUNDRY_DATE] as? Timestamp
        updated = map[FIELD_UPDATED_DATE] as? Timestamp
        forCleaning = map[FIELD_FOR_CLEANING] as Boolean
        visibleToUser = map[FIELD_VISIBLE_TO_USER] as? List<Long> ?: emptyList()
        sync_flag = (map[FIELD_SYNC_FLAG] as Long).toInt()
        // transform runs last so that getUIState sees the freshly parsed status, cleanness,
        // attributes and cleanups.
        transform()
        return this
    }

    @Exclude
    fun getTitle(languageId: String): String {
        // Asks getTranslation for the language, passing "/" as its second argument, and returns
        // "/" when the result is null.
        return lang_title.getTranslation(languageId, "/") ?: "/"
    }

    @Exclude
    fun getCleannessType(): Cleanness? = Cleanness.values().find { it.value == cleanness }

    @Exclude
    fun getConsumption(addonType: AddonType): Int? {
        // Looks up the addon id as a string, the same key format setLocaleConsumptions writes. It
        // returns null both for an addon that was never set and for one with no consumptions.
        return localConsumptions[addonType.id.toString()]
    }

    @Exclude
    fun getCleanup(cleanupType: SpacesType): Cleanup? {
        return cleanups[cleanupType.key]
    }

    @Exclude
    fun isCleanupChecked(cleanupType: SpacesType): Boolean {
        // A cleanup counts as checked when its checked value is non-null, whatever that value is.
        // A missing cleanup gives false.
        return getCleanup(cleanupType)?.checked != null
    }

    @Exclude
    fun isCleanupVisibleToUser(spacesType: SpacesType, cleanupTypeVisible: Boolean = false): Boolean {
        // Every case requires forCleaning. TurnDown also always requires its own cleanup entry.
        // Other types require their entry only when cleanupTypeVisible is true. Example: Workday
        // with forCleaning true, no workday entry and the default flag false returns true.
        return if (spacesType == SpacesType.TurnDown) forCleaning && cleanups.containsKey(spacesType.key) else {
            when {
                !cleanupTypeVisible -> forCleaning
                else -> forCleaning && cleanups.containsKey(spacesType.key)
            }
        }
    }

    @Exclude
    fun isCleanupAssignedToUser(cleanupType: SpacesType, userId: Long): Boolean {
        // A missing cleanup yields null, which never equals a Long, so the result is false.
        return getCleanup(cleanupType)?.assignedToId == userId
    }

    @Exclude
    fun getDefaultCleanup(): Cleanup? {
        // Goes through the same lookup as getCleanup, using Cleanup.DEFAULT_TYPE.
        return getCleanup(Cleanup.DEFAULT_TYPE)
    }

    @Exclude
    fun isDefaultCleanupChecked(): Boolean {
        return isCleanupChecked(Cleanup.DEFAULT_TYPE)
    }

    // Matches reservations by id_space against this id, so id must already be parsed. Reservations
    // with a status other than DUE_IN, DUE_OUT or CHECKED_IN are dropped. Each list is cleared
    // before filling, so a call replaces, rather than adds to, the previous content.
    fun setReservations(reservations: Collection<Reservation>) {
        val roomReservations = reservations.filter { it.id_space == id }
        dueInReservations.apply {
            clear()
            addAll(roomReservations.filter { it.status == ReservationStatus.DUE_IN.id })
        }
        dueOutReservations.apply {
            clear()
            addAll(roomReservations.filter { it.status == ReservationStatus.DUE_OUT.id })
        }
        stayOverReservations.apply {
            clear()
            addAll(roomReservations.filter { it.status == ReservationStatus.CHECKED_IN.id })
        }
    }

    // Starts from the current map, so keys other than these three addons keep their values. Each
    // addon value is the sum of all addonItems values over matching consumptions. Two minibar
    // records with items {2, 1} and {3} give 6. Records with null addonItems add 0, and no
    // matching records give null.
    fun setLocaleConsumptions(consumptions: Collection<SpaceConsumption>) {
        localConsumptions = localConsumptions.toMutableMap().apply {
            val cosmeticsConsumptions = consumptions.filter { it.addonId == AddonType.COSMETICS.id && it.spaceId == id }
            set(AddonType.COSMETICS.id.toString(), if (cosmeticsConsumptions.isEmpty()) null else cosmeticsConsumptions.sumOf { it.addonItems?.values?.sumOf { it.toInt() } ?: 0 })

            val minibarConsumptions = consumptions.filter { it.addonId == AddonType.MINIBAR.id && it.spaceId == id }
            set(AddonType.MINIBAR.id.toString(), if (minibarConsumptions.isEmpty()) null else minibarConsumptions.sumOf { it.addonItems?.values?.sumOf { it.toInt() } ?: 0 })

            val laundryConsumptions = consumptions.filter { it.addonId == AddonType.LAUNDRY.id && it.spaceId == id }
            set(AddonType.LAUNDRY.id.toString(), if (laundryConsumptions.isEmpty()) null else laundryConsumptions.sumOf { it.addonItems?.values?.sumOf { it.toInt() } ?: 0 })
        }
    }

    // The parameter shadows the property, so the property is reached through this.assignments.
    fun setSpaceAssignments(assignments: Collection<Assignment>) {
        this.assignments.apply {
            clear()
            addAll(assignments.filter { it.id_space == id })
        }
    }

    // copy() duplicates only constructor properties and shares their collections. This body
    // rebuilds the rest: cleanups gets copies through Cleanup.copyDataModel, the document identity
    // fields are carried over, and the reservation and assignment lists become new lists holding
    // the same element objects. localConsumptions becomes a new map.
    override fun copyDataModel(): Space {
        return copy().apply {
            this.cleanups = this.cleanups.map { it.key to it.value.copyDataModel() }.toMap()
            this.documentId = this@Space.documentId
            this.documentReference = this@Space.documentReference
            this.documentReferenceId = this@Space.documentReferenceId
            this.dueInReservations.apply {
                clear()
                addAll(this@Space.dueInReservations.toList())
            }
            this.dueOutReservations.apply {
                clear()
                addAll(this@Space.dueOutReservations.toList())
            }
            this.stayOverReservations.apply {
                clear()
                addAll(this@Space.stayOverReservations.toList())
            }
            this.assignments.apply {
                clear()
                addAll(this@Space.assignments.toList())
            }
            this.localConsumptions = this@Space.localConsumptions.toMap()
            this.uiState = this@Space.uiState
        }
    }

    // Compares this object against data and sets one bit per differing area. With data null, the
    // non-null collections, calculatedStatus, sync_flag and any non-null cleanness or status are
    // all flagged.
    override fun dataChanges(data: Space?): DataChanges {
        val changes = DataChanges()

        if (cleanness != data?.cleanness) changes.withChange(CHANGE_CLEANNESS)
        if (status != data?.status) changes.withChange(CHANGE_STATUS)
        if (attributes != data?.attributes) changes.withChange(CHANGE_ATTRIBUTES)
        // Only the Workday and TurnDown entries are examined, starting from this object's entry. A
        // change in another cleanup key, or an entry present only in data, sets no flag.
        if (cleanups != data?.cleanups) {
            val oldCleanups: Map<String, Cleanup> = data?.cleanups ?: emptyMap()
            val oldWorkdayCleanup = cleanups[SpacesType.Workday.key]
            val workdayChanges = oldWorkdayCleanup?.dataChanges(oldCleanups[SpacesType.Workday.key])
            val oldTurnDownCleanup = cleanups[SpacesType.TurnDown.key]
            val turnDownChanges = oldTurnDownCleanup?.dataChanges(oldCleanups[SpacesType.TurnDown.key])

            workdayChanges?.let { dc ->
                if (dc.hasChange()) {
                    changes.withChange(CHANGE_CLEANUP_WORKDAY)
                    if (dc.hasChange(Cleanup.CHANGE_ASSIGNED_TO)) {
                        changes.withChange(CHANGE_CLEANUP_WORKDAY_ASSIGNEE)
                    }
                }
            }
            turnDownChanges?.let { dc ->
                if (dc.hasChange()) {
                    changes.withChange(CHANGE_CLEANUP_TURN_DOWN)
                    if (dc.hasChange(Cleanup.CHANGE_ASSIGNED_TO)) {
                        changes.withChange(CHANGE_CLEANUP_TURN_DOWN_ASSIGNEE)
                    }
                }
            }
        }
        // Both title maps share one flag, so a caller cannot tell which of them changed.
        if (lang_title != data?.lang_title || lang_space_type_title != data?.lang_space_type_title) changes.withChange(CHANGE_TITLE)
        if (lastLaundryDate != data?.lastLaundryDate) changes.withChange(CHANGE_LAST_LAUNDRY_DATE)

        val oldConsumptions = localConsumptions.toMap()
        val newConsumptions = data?.localConsumptions?.toMap()

        // Each of the six fixed keys is compared on its own. A missing key reads as null, so a key
        // holding null and an absent key count as equal.
        if (oldConsumptions != newConsumptions) {
            if (oldConsumptions[CONSUMPTION_KEY_MINIBAR] != newConsumptions?.get(CONSUMPTION_KEY_MINIBAR))
                changes.withChange(CHANGE_CONSUMPTION_MINIBAR)
            if (oldConsumptions[CONSUMPTION_KEY_LAUNDRY] != newConsumptions?.get(CONSUMPTION_KEY_LAUNDRY))
                changes.withChange(CHANGE_CONSUMPTION_LAUNDRY)
            if (oldConsumptions[CONSUMPTION_KEY_COSMETICS] != newConsumptions?.get(CONSUMPTION_KEY_COSMETICS))
                changes.withChange(CHANGE_CONSUMPTION_COSMETICS)
            if (oldConsumptions[CONSUMPTION_KEY_TASK] != newConsumptions?.get(CONSUMPTION_KEY_TASK))
                changes.withChange(CHANGE_CONSUMPTION_TASK)
            if (oldConsumptions[CONSUMPTION_KEY_REPAIR] != newConsumptions?.get(CONSUMPTION_KEY_REPAIR))
                changes.withChange(CHANGE_CONSUMPTION_REPAIR)
            if (oldConsumptions[CONSUMPTION_KEY_QUICK_INSPECTION] != newConsumptions?.get(CONSUMPTION_KEY_QUICK_INSPECTION))
                changes.withChange(CHANGE_CONSUMPTION_QUICK_INSPECTION)
        }

        // A null data always flags these two fields, even at their default values.
        if (data == null || calculatedStatus != data.calculatedStatus) changes.withChange(CHANGE_CALCULATED_STATUS)
        if (data == null || sync_flag != data.sync_flag) changes.withChange(CHANGE_SYNC_FLAG)
        return changes
    }

    // Local state is ignored: the reservation and assignment lists, localConsumptions, uiState and
    // the document ids. Two spaces that differ only in consumptions are equal here, while
    // dataChanges still flags them.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Space) return false

        return id == other.id
                && facilityId == other.facilityId
                && cleaning_credits == other.cleaning_credits
                && attributes == other.attributes
                && id_sector == other.id_sector
                && cleanness == other.cleanness
                && cleanups == other.cleanups
                && id_space_parent == other.id_space_parent
                && lang_space_type_title == other.lang_space_type_title
                && lang_title == other.lang_title
                && status == other.status
                && id_space_type == other.id_space_type
                && id_updated_by == other.id_updated_by
                && order == other.order
                && calculatedStatus == other.calculatedStatus
                && lastLaundryDate == other.lastLaundryDate
                && updated == other.updated
                && forCleaning == other.forCleaning
                && visibleToUser == other.visibleToUser
                && sync_flag == other.sync_flag
    }

    // Uses the same fields as equals, so adding a field to one of these methods requires adding it
    // to the other as well.
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + facilityId.hashCode()
        result = 31 * result + (cleaning_credits?.hashCode() ?: 0)
        result = 31 * result + attributes.hashCode()
        result = 31 * result + id_sector.hashCode()
        result = 31 * result + (cleanness?.hashCode() ?: 0)
        result = 31 * result + cleanups.hashCode()
        result = 31 * result + (id_space_parent?.hashCode() ?: 0)
        result = 31 * result + lang_space_type_title.hashCode()
        result = 31 * result + lang_title.hashCode()
        result = 31 * result + (status?.hashCode() ?: 0)
        result = 31 * result + (id_space_type?.hashCode() ?: 0)
        result = 31 * result + (id_updated_by?.hashCode() ?: 0)
        result = 31 * result + order
        result = 31 * result + calculatedStatus
        result = 31 * result + (lastLaundryDate?.hashCode() ?: 0)
        result = 31 * result + (updated?.hashCode() ?: 0)
        result = 31 * result + (if (forCleaning) 1 else 0)
        result = 31 * result + visibleToUser.hashCode()
        result = 31 * result + sync_flag
        return result
    }

    companion object {
        const val COLLECTION = "spaces"

        /**
         * These keys are used both by the PropertyName annotations and by parseData. Renaming one
         * changes the stored field name for both.
         */
        const val FIELD_SPACE = "id"
        const val FIELD_FACILITY = "id_facility"
        const val FIELD_CREDITS = "cleaning_credits"
        const val FIELD_CLEANUPS = "cleanups"
        const val FIELD_ATTRIBUTES = "attributes"
        const val FIELD_STATUS = "status"
        const val FIELD_SECTOR = "id_sector"
        const val FIELD_SPACE_TYPE = "id_space_type"
        const val FIELD_SPACE_PARENT = "id_space_parent"
        const val FIELD_CLEANNESS = "cleanness"
        const val FIELD_LANG_TITLE = "lang_title"
        const val FIELD_LANG_SPACE_TYPE_TITLE = "lang_space_type_title"
        const val FIELD_SYNC_FLAG = "sync_flag"
        const val FIELD_UPDATED_BY = "id_updated_by"
        const val FIELD_UPDATED_DATE = "updated"
        const val FIELD_SORT_ORDER = "order"
        const val FIELD_CALCULATED_STATUS = "calculated_status"
        const val FIELD_FOR_CLEANING = "is_for_cleaning"
        const val FIELD_VISIBLE_TO_USER = "visible_to_user"
        const val FIELD_LAST_LAUNDRY_DATE = "last_washneeded"

        /**
         * Only the no-argument defaults use this value. parseData replaces it with null when the
         * stored value is not a Double.
         */
        const val DEFAULT_CLEANING_CREDITS = 1.0f

        /**
         * Builds a dotted path into the cleanups map, for example "cleanups.<type>.<field>". It
         * uses the SpacesType type property, whereas getCleanup looks entries up by key.
         */
        fun getCleanupField(spacesType: SpacesType, field: String) = "$FIELD_CLEANUPS.${spacesType.type}.$field"

        /**
         * Each flag is a single bit, so withChange can combine several of them in one DataChanges,
         * and hasChange can test for each one individually.
         */
        val CHANGE_CLEANNESS = DataChanges(1)
        val CHANGE_STATUS = DataChanges(1L shl 1)
        val CHANGE_ATTRIBUTES = DataChanges(1L shl 3)
        val CHANGE_TITLE = DataChanges(1L shl 4)
        val CHANGE_CLEANUP_WORKDAY = DataChanges(1L shl 5)
        val CHANGE_CLEANUP_WORKDAY_ASSIGNEE = DataChanges(1L shl 6)
        val CHANGE_CLEANUP_TURN_DOWN = DataChanges(1L shl 7)
        val CHANGE_CLEANUP_TURN_DOWN_ASSIGNEE = DataChanges(1L shl 8)
        val CHANGE_CONSUMPTION_MINIBAR = DataChanges(1L shl 9)
        val CHANGE_CONSUMPTION_LAUNDRY = DataChanges(1L shl 10)
        val CHANGE_CONSUMPTION_COSMETICS = DataChanges(1L shl 11)
        val CHANGE_CONSUMPTION_TASK = DataChanges(1L shl 12)
        val CHANGE_CONSUMPTION_REPAIR = DataChanges(1L shl 13)
        val CHANGE_CONSUMPTION_QUICK_INSPECTION = DataChanges(1L shl 14)
        val CHANGE_CALCULATED_STATUS = DataChanges(1L shl 15)
        val CHANGE_LAST_LAUNDRY_DATE = DataChanges(1L shl 16)
        val CHANGE_SYNC_FLAG = DataChanges(1L shl 17)

        /**
         * Keys into localConsumptions compared by dataChanges. A mismatch in any one of them sets
         * the corresponding CHANGE_CONSUMPTION flag.
         */
        const val CONSUMPTION_KEY_MINIBAR = "1"
        const val CONSUMPTION_KEY_LAUNDRY = "2"
        const val CONSUMPTION_KEY_COSMETICS = "3"
        const val CONSUMPTION_KEY_TASK = "4"
        const val CONSUMPTION_KEY_REPAIR = "5"
        const val CONSUMPTION_KEY_QUICK_INSPECTION = "6"
    }
}
