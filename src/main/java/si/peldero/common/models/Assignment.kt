/*
 * Models one assignments document: parseData reads it from a Firestore map, getters derive its
 * type, state, repeating rule and additional data from the stored values, the isForFilter checks
 * and calculateFilters sort it into lists, and the action methods write user changes back. Each
 * action method changes the in-memory fields first, then sends only the touched fields through
 * write to updateFirestoreModel. addComment instead goes straight to documentReference and leaves
 * the local fields as they are. parentAssignment, subAssignments and matchingFilters are local
 * only, so copyDataModel sets them by hand. dataChanges compares two snapshots into the
 * companion's bit flags.
 */
package si.peldero.common.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.Timestamp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject
import si.peldero.common.R
import si.peldero.common.models.common.DataChanges
import si.peldero.common.models.common.TimelineItem
import si.peldero.common.utils.DayOfWeek
import si.peldero.common.utils.UserAssignmentSettings
import si.peldero.common.utils.isMatchingFilter
import timber.log.Timber

/**
 * Firestore document of the "assignments" collection: a task, repair, flaw cleaning, room order or
 * issue. Every parameter has a default so Firestore can use the no-arg constructor. The state is
 * stored as its value in id_state, the repeating rule as JSON text and the additional data as the
 * JSON text the backend writes.
 */
data class Assignment(
    @get:PropertyName(FIELD_ID) @set:PropertyName(FIELD_ID)
    var id: Long = -1L,
    @get:PropertyName(FIELD_FACILITY) @set:PropertyName(FIELD_FACILITY)
    var id_facility: Long = -1L,
    @get:PropertyName(FIELD_PARENT) @set:PropertyName(FIELD_PARENT)
    var id_parent: Long? = null,
    @get:PropertyName(FIELD_SPACE) @set:PropertyName(FIELD_SPACE)
    var id_space: Long? = null,
    @get:PropertyName(FIELD_CUSTOM_SPACE) @set:PropertyName(FIELD_CUSTOM_SPACE)
    var custom_space: String? = null,
    @get:PropertyName(FIELD_TYPE) @set:PropertyName(FIELD_TYPE)
    var type: String = AssignmentType.Task.value,
    @get:PropertyName(FIELD_STATE) @set:PropertyName(FIELD_STATE)
    var stateId: Long = State.SUBMITTED.value,
    @get:PropertyName(FIELD_STATE_BY) @set:PropertyName(FIELD_STATE_BY)
    var stateById: Long? = null,
    @get:PropertyName(FIELD_PRIORITY) @set:PropertyName(FIELD_PRIORITY)
    var priority: Int = DEFAULT_PRIORITY,
    @get:PropertyName(FIELD_CODE) @set:PropertyName(FIELD_CODE)
    var id_assignment_code: Long? = null,
    @get:PropertyName(FIELD_MESSAGE) @set:PropertyName(FIELD_MESSAGE)
    var message: String? = null,
    @get:PropertyName(FIELD_ADDITIONAL_DATA) @set:PropertyName(FIELD_ADDITIONAL_DATA)
    var additionalDataValue: String? = null,
    @get:PropertyName(FIELD_DUE_DATE) @set:PropertyName(FIELD_DUE_DATE)
    var due: Timestamp? = null,
    @get:PropertyName(FIELD_FUTURE_DATE) @set:PropertyName(FIELD_FUTURE_DATE)
    var show_in_future: Timestamp? = null,
    @get:PropertyName(FIELD_REPEATING) @set:PropertyName(FIELD_REPEATING)
    var repeatingJson: String? = null,
    @get:PropertyName(FIELD_ON_HOLD_DATE) @set:PropertyName(FIELD_ON_HOLD_DATE)
    var on_hold: Timestamp? = null,
    @get:PropertyName(FIELD_ON_HOLD_MESSAGE) @set:PropertyName(FIELD_ON_HOLD_MESSAGE)
    var on_hold_message: String? = null,
    @get:PropertyName(FIELD_CREATED_DATE) @set:PropertyName(FIELD_CREATED_DATE)
    var created: Timestamp = Timestamp.now(),
    @get:PropertyName(FIELD_CREATED_BY) @set:PropertyName(FIELD_CREATED_BY)
    var createdById: Long? = null,
    @get:PropertyName(FIELD_UPDATED_DATE) @set:PropertyName(FIELD_UPDATED_DATE)
    var updated: Timestamp? = null,
    @get:PropertyName(FIELD_UPDATED_BY) @set:PropertyName(FIELD_UPDATED_BY)
    var updatedById: Long? = null,
    @get:PropertyName(FIELD_ASSIGNED_DATE) @set:PropertyName(FIELD_ASSIGNED_DATE)
    var assigned: Timestamp? = null,
    @get:PropertyName(FIELD_ASSIGNED_BY) @set:PropertyName(FIELD_ASSIGNED_BY)
    var assignedById: Long? = null,
    @get:PropertyName(FIELD_COMPLETED_DATE) @set:PropertyName(FIELD_COMPLETED_DATE)
    var completed: Timestamp? = null,
    @get:PropertyName(FIELD_COMPLETED_BY) @set:PropertyName(FIELD_COMPLETED_BY)
    var completedById: Long? = null,
    @get:PropertyName(FIELD_ARCHIVED_DATE) @set:PropertyName(FIELD_ARCHIVED_DATE)
    var archived: Timestamp? = null,
    @get:PropertyName(FIELD_ARCHIVED_BY) @set:PropertyName(FIELD_ARCHIVED_BY)
    var archivedById: Long? = null,
    @get:PropertyName(FIELD_DELETED_DATE) @set:PropertyName(FIELD_DELETED_DATE)
    var deleted: Timestamp? = null,
    @get:PropertyName(FIELD_DELETED_BY) @set:PropertyName(FIELD_DELETED_BY)
    var deletedById: Long? = null,
    @get:PropertyName(FIELD_ASSIGNEES) @set:PropertyName(FIELD_ASSIGNEES)
    var assignees: List<@JvmSuppressWildcards Long> = emptyList(),
    @get:PropertyName(FIELD_USER_IDS) @set:PropertyName(FIELD_USER_IDS)
    var user_ids: List<@JvmSuppressWildcards Long> = emptyList(),
    @get:PropertyName(FIELD_TAGS) @set:PropertyName(FIELD_TAGS)
    var tags: List<@JvmSuppressWildcards String> = emptyList(),
    @get:PropertyName(FIELD_USER_FILES) @set:PropertyName(FIELD_USER_FILES)
    var userFiles: List<@JvmSuppressWildcards UserFile> = emptyList(),
    @get:PropertyName(FIELD_USER_FILES_DELETED) @set:PropertyName(FIELD_USER_FILES_DELETED)
    var userFilesDeleted: List<@JvmSuppressWildcards Long> = emptyList(),
    @get:PropertyName(FIELD_COMMENTS) @set:PropertyName(FIELD_COMMENTS)
    var comments: List<@JvmSuppressWildcards AssignmentComment> = emptyList(),
    @get:PropertyName(FIELD_TIMELINE) @set:PropertyName(FIELD_TIMELINE)
    var timeline: List<@JvmSuppressWildcards TimelineItem> = emptyList(),
    @get:PropertyName(FIELD_SYNC_FLAG) @set:PropertyName(FIELD_SYNC_FLAG)
    var sync_flag: Int = -1
) : FirestoreModel<Assignment>(), ChangedModel<Assignment> {

    /**
     * Workflow state. value is what id_state stores and what the per-type state settings are keyed
     * by; tag names the state in analytics.
     */
    enum class State(val value: Long, val titleResId: Int, val tag: String) {
        /**
         * The state getter matches constants by value, not by ordinal, so reordering them is
         * harmless. A changed value would make stored documents read as SUBMITTED.
         */
        SUBMITTED(1L, R.string.assignment_state_submitted, "submitted"),
        APPROVED(2L, R.string.assignment_state_approved, "approved"),
        DONE(3L, R.string.assignment_state_done, "done"),
        FIXED(4L, R.string.assignment_state_fixed, "fixed"),
        ARCHIVED(5L, R.string.archived, "archived")
    }

    /**
     * What tapping an assignment in a list leads to.
     */
    enum class AssignmentItemActionState {
        SELF_ASSIGN,
        SELF_ASSIGN_NO_CONFIRMATION,
        REASSIGNED_DIALOG,
        DIRECTLY_TO_REASSIGN,
        CHANGE_STATE_DIALOG,
        SELECT_ORDER,
        ON_HOLD
    }

    /**
     * How an assignment repeats. numOfDays is the interval of DAILY and PERIODICALLY, every the
     * interval of WEEKLY and MONTHLY; dayOfMonth is 1..28 or "last". The end date of EndType.DATE is
     * held on the enum constant, as the editor keeps it there.
     */
    data class Repeating(
        var type: Type = Type.DAILY,
        var numOfDays: Int = 1,
        var every: Int = 1,
        var dayOfMonth: Any? = 1,
        var daysOfWeek: List<DayOfWeek> = DEFAULT_DAYS_OF_WEEK,
        var endType: EndType = EndType.NEVER
    ) : Parcelable {

        /**
         * Stored by name in toJSON and in the parcel, so renaming a constant changes how stored
         * rules read back: JSON falls back to DAILY, and the parcel's valueOf throws.
         */
        enum class Type {
            DAILY,
            PERIODICALLY,
            WEEKLY,
            MONTHLY,
            YEARLY
        }

        enum class EndType {
            NEVER,
            GUEST_STAY,
            DATE;

            /**
             * The date lives on the enum constant, so every Repeating ending on DATE reads the
             * same date, and each fromJSON or parcel read that sees DATE replaces it for all of
             * them.
             */
            var date: Date = Date()
        }

        /**
         * The stored form, e.g. {"type":"WEEKLY","num_of_days":1,"every":2,"day_of_month":1,
         * "days_of_week":[2,4],"end_type":"DATE","end_date":1700000000000}. Days are Calendar day
         * values; end_date is written only for EndType.DATE.
         */
        fun toJSON(): String = JSONObject().apply {
            // type and endType go by name and days by calendarValue, which is the form fromJSON
            // and the parcel creator read back.
            put(JSON_TYPE, type.name)
            put(JSON_NUM_OF_DAYS, numOfDays)
            put(JSON_EVERY, every)
            // org.json drops a key that is put with null, so JSONObject.NULL keeps day_of_month
            // present; fromJSON turns it back into null.
            put(JSON_DAY_OF_MONTH, dayOfMonth ?: JSONObject.NULL)
            // Days are written in list order, repeats included.
            put(JSON_DAYS_OF_WEEK, JSONArray(daysOfWeek.map { it.calendarValue }))
            put(JSON_END_TYPE, endType.name)
            // end_date is epoch milliseconds; other end types omit it, so switching away from DATE
            // drops the old date from the stored text.
            if (endType == EndType.DATE) put(JSON_END_DATE, endType.date.time)
        }.toString()

        /**
         * The write order here must match the read order in createFromParcel: type, numOfDays,
         * every, dayOfMonth, days, endType, end date.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(type.name)
            parcel.writeInt(numOfDays)
            parcel.writeInt(every)
            // writeValue tags the runtime type, so an Int, a String such as "last", or null comes
            // back as the same type through readValue.
            parcel.writeValue(dayOfMonth)
            parcel.writeIntArray(daysOfWeek.map { it.calendarValue }.toIntArray())
            parcel.writeString(endType.name)
            // Written for every end type so the reader can always read a long at this position;
            // only DATE applies it.
            parcel.writeLong(endType.date.time)
        }

        override fun describeContents(): Int = 0

        companion object {
            /**
             * Used as the constructor default and whenever the JSON has no days or an empty days
             * array.
             */
            val DEFAULT_DAYS_OF_WEEK = listOf(DayOfWeek.MONDAY)

            private const val JSON_TYPE = "type"
            private const val JSON_NUM_OF_DAYS = "num_of_days"
            private const val JSON_EVERY = "every"
            private const val JSON_DAY_OF_MONTH = "day_of_month"
            private const val JSON_DAYS_OF_WEEK = "days_of_week"
            private const val JSON_END_TYPE = "end_type"
            private const val JSON_END_DATE = "end_date"

            /**
             * Reads toJSON's form; unknown names fall back to the defaults. Returns null for text
             * that is not JSON.
             */
            fun fromJSON(json: String): Repeating? = try {
                // JSONObject throws on text that is not a JSON object, which lands in the catch
                // below.
                val obj = JSONObject(json)
                // Read before the Repeating is built, because the end date is set on the enum
                // constant, not on the instance.
                val endType = EndType.values().firstOrNull { it.name == obj.optString(JSON_END_TYPE) } ?: EndType.NEVER
                // A DATE rule without end_date keeps whatever date the constant already held.
                if (endType == EndType.DATE && obj.has(JSON_END_DATE)) {
                    endType.date = Date(obj.getLong(JSON_END_DATE))
                }
                val days = obj.optJSONArray(JSON_DAYS_OF_WEEK)
                // Missing numbers default to 1. A JSON null dayOfMonth becomes Kotlin null, while
                // a present one keeps its JSON type, such as an Integer or a String.
                Repeating(
                    type = Type.values().firstOrNull { it.name == obj.optString(JSON_TYPE) } ?: Type.DAILY,
                    numOfDays = obj.optInt(JSON_NUM_OF_DAYS, 1),
                    every = obj.optInt(JSON_EVERY, 1),
                    dayOfMonth = obj.opt(JSON_DAY_OF_MONTH)?.takeIf { it != JSONObject.NULL },
                    daysOfWeek = days?.let { array -> (0 until array.length()).map { DayOfWeek.fromCalendarValue(array.getInt(it)) } }
                        ?.takeIf { it.isNotEmpty() } ?: DEFAULT_DAYS_OF_WEEK,
                    endType = endType
                )
            } catch (e: Exception) {
                // Also reached when a days_of_week entry is not a number, because getInt throws.
                // The text is logged, and callers get no rule instead of an exception.
                Timber.e(e, "Repeating could not be read from: $json")
                null
            }

            @JvmField
            val CREATOR = object : Parcelable.Creator<Repeating> {
                override fun createFromParcel(parcel: Parcel): Repeating {
                    // A null string falls back to the default name, but an unknown name still
                    // throws from valueOf.
                    val type = Type.valueOf(parcel.readString() ?: Type.DAILY.name)
                    val numOfDays = parcel.readInt()
                    val every = parcel.readInt()
                    val dayOfMonth = parcel.readValue(Repeating::class.java.classLoader)
                    // A null array reads as the default days; an empty array stays empty here,
                    // unlike in fromJSON.
                    val days = parcel.createIntArray()?.map { DayOfWeek.fromCalendarValue(it) } ?: DEFAULT_DAYS_OF_WEEK
                    val endType = EndType.valueOf(parcel.readString() ?: EndType.NEVER.name)
                    // Read for every end type to keep the stream aligned with writeToParcel, even
                    // though only DATE uses it.
                    val endDate = parcel.readLong()
                    // Like fromJSON, this overwrites the date shared by the DATE constant.
                    if (endType == EndType.DATE) endType.date = Date(endDate)
                    return Repeating(type, numOfDays, every, dayOfMonth, days, endType)
                }

                override fun newArray(size: Int): Array<Repeating?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * A new assignment as the task editor builds it. The creator is also the state changer, and the
     * assignees, if any, count as assigned by the creator at creation time. repeatingData is the
     * JSON text of Repeating.toJSON.
     */
    constructor(
        type_id: String,
        priority: Int,
        show_in_future: Timestamp?,
        id_assignment_code: Long?,
        due: Timestamp?,
        id_created: Long,
        message: String?,
        id_space: Long?,
        custom_space: String?,
        assignees: List<Long>,
        repeatingData: String?,
        tags: List<String>,
        user_ids: List<Long>,
        created: Timestamp
    ) : this(
        id_space = id_space,
        custom_space = custom_space,
        type = type_id,
        stateId = State.SUBMITTED.value,
        stateById = id_created,
        priority = priority,
        id_assignment_code = id_assignment_code,
        message = message,
        due = due,
        show_in_future = show_in_future,
        repeatingJson = repeatingData,
        created = created,
        createdById = id_created,
        assigned = if (assignees.isEmpty()) null else created,
        assignedById = if (assignees.isEmpty()) null else id_created,
        assignees = assignees,
        user_ids = user_ids,
        tags = tags
    )

    // Throws if a required field is missing; see parseData.
    constructor(map: Map<String, Any?>) : this() {
        // parseData overwrites every stored field, so the defaults from this() only survive in the
        // local fields.
        parseData(map)
    }

    // Local only: filled by the assignments listener and by calculateFilters.
    @get:Exclude
    @set:Exclude
    var parentAssignment: Assignment? = null

    // Checked by subAssignmentsCompleted and compared by id and state in dataChanges; replace the
    // list rather than editing it, because copies share it.
    @get:Exclude
    @set:Exclude
    var subAssignments: List<Assignment> = emptyList()

    /**
     * Ids of every sub-filter (of all FilterModels) this assignment matches, set by
     * calculateFilters.
     */
    @get:Exclude
    @set:Exclude
    var matchingFilters: List<Long> = emptyList()

    /**
     * id, id_facility, type and created are required: a missing value or another type throws.
     * Whole numbers arrive as Long and are narrowed where the field is an Int.
     */
    @Suppress("UNCHECKED_CAST")
    override fun parseData(map: Map<String, Any?>): Assignment {
        // The four hard casts (id, id_facility, type, created) throw on a missing or mistyped
        // value. Fields assigned before the failing line keep their new values, so a failed parse
        // can leave the object half updated.
        id = map[FIELD_ID] as Long
        id_facility = map[FIELD_FACILITY] as Long
        id_parent = map[FIELD_PARENT] as? Long
        id_space = map[FIELD_SPACE] as? Long
        custom_space = map[FIELD_CUSTOM_SPACE] as? String
        type = map[FIELD_TYPE] as String
        stateId = map[FIELD_STATE] as? Long ?: State.SUBMITTED.value
        stateById = map[FIELD_STATE_BY] as? Long
        // Firestore returns whole numbers as Long, so priority is narrowed; a value stored as a
        // Double is not a Long and reads as DEFAULT_PRIORITY.
        priority = (map[FIELD_PRIORITY] as? Long)?.toInt() ?: DEFAULT_PRIORITY
        id_assignment_code = map[FIELD_CODE] as? Long
        message = map[FIELD_MESSAGE] as? String
        additionalDataValue = map[FIELD_ADDITIONAL_DATA] as? String
        due = map[FIELD_DUE_DATE] as? Timestamp
        show_in_future = map[FIELD_FUTURE_DATE] as? Timestamp
        repeatingJson = map[FIELD_REPEATING] as? String
        on_hold = map[FIELD_ON_HOLD_DATE] as? Timestamp
        on_hold_message = map[FIELD_ON_HOLD_MESSAGE] as? String
        // Required here, unlike the Timestamp.now() default of the primary constructor.
        created = map[FIELD_CREATED_DATE] as Timestamp
        createdById = map[FIELD_CREATED_BY] as? Long
        updated = map[FIELD_UPDATED_DATE] as? Timestamp
        updatedById = map[FIELD_UPDATED_BY] as? Long
        assigned = map[FIELD_ASSIGNED_DATE] as? Timestamp
        assignedById = map[FIELD_ASSIGNED_BY] as? Long
        completed = map[FIELD_COMPLETED_DATE] as? Timestamp
        completedById = map[FIELD_COMPLETED_BY] as? Long
        archived = map[FIELD_ARCHIVED_DATE] as? Timestamp
        archivedById = map[FIELD_ARCHIVED_BY] as? Long
        deleted = map[FIELD_DELETED_DATE] as? Timestamp
        deletedById = map[FIELD_DELETED_BY] as? Long
        // Generic casts check only that the value is a List; the element types are not verified
        // until an element is used.
        assignees = map[FIELD_ASSIGNEES] as? List<Long> ?: emptyList()
        user_ids = map[FIELD_USER_IDS] as? List<Long> ?: emptyList()
        tags = map[FIELD_TAGS] as? List<String> ?: emptyList()
        // A value that is not a list reads as empty, and each element is handed to its model's map
        // constructor.
        userFiles = (map[FIELD_USER_FILES] as? List<Map<String, Any?>>)?.map { UserFile(it) } ?: emptyList()
        userFilesDeleted = map[FIELD_USER_FILES_DELETED] as? List<Long> ?: emptyList()
        comments = (map[FIELD_COMMENTS] as? List<Map<String, Any?>>)?.map { AssignmentComment(it) } ?: emptyList()
        timeline = (map[FIELD_TIMELINE] as? List<Map<String, Any?>>)?.map { TimelineItem(it) } ?: emptyList()
        // Missing reads as -1, the same as the constructor default.
        sync_flag = (map[FIELD_SYNC_FLAG] as? Long)?.toInt() ?: -1
        // Returns this so the call can follow the no-arg constructor directly.
        return this
    }

    // An unknown type reads as Task.
    @get:Exclude
    val assignmentType: AssignmentType
        get() = getType(type) ?: AssignmentType.Task

    // An unknown state value reads as SUBMITTED.
    @get:Exclude
    val state: State
        get() = State.values().firstOrNull { it.value == stateId } ?: State.SUBMITTED

    // Parsed again on every read, so changes to the returned Repeating are lost unless they are
    // passed back through update. Blank text gives null.
    @get:Exclude
    val repeatingData: Repeating?
        get() = repeatingJson?.takeIf { it.isNotBlank() }?.let { Repeating.fromJSON(it) }

    // Null when there is no additional data or it is not valid JSON.
    @get:Exclude
    val additionalData: AdditionalData?
        get() = additionalDataValue?.takeIf { it.isNotBlank() }?.let {
            // Built anew from the stored text on every access; any parse exception gives null
            // instead of propagating.
            try {
                AdditionalData.parseJsonValue(it)
            } catch (e: Exception) {
                null
            }
        }

    // priority holds AssignmentPriority.value, so this is a plain int comparison.
    @get:Exclude
    val isUrgent: Boolean
        get() = priority == AssignmentPriority.Urgent.value

    // Issues are grouped with flaw cleanings in every list.
    @get:Exclude
    val isFlawCleaning: Boolean
        get() = assignmentType == AssignmentType.FlawCleaning || assignmentType == AssignmentType.Issue

    // ARCHIVED counts as completed, so archived assignments pass isForFilterCompleted and fail
    // every check that requires !isCompleted.
    @get:Exclude
    val isCompleted: Boolean
        get() = state == State.DONE || state == State.FIXED || state == State.ARCHIVED

    // An assignment reached only through the cleaning-maid tag still reads false here.
    @get:Exclude
    val isAssigned: Boolean
        get() = assignees.isNotEmpty()

    // Driven only by the tag list, so adding or removing the OutSource tag value flips it.
    @get:Exclude
    val isForOutSource: Boolean
        get() = tags.contains(AssignmentTag.OutSource.value)

    // True also when there are no sub-assignments.
    @get:Exclude
    val subAssignmentsCompleted: Boolean
        get() = subAssignments.all { it.isCompleted }

    /**
     * Milliseconds until the assignment shows, which is show_in_future minus the type's
     * minutes_pre_show_future_to_submitted setting. Null without show_in_future; zero or less once
     * it shows.
     */
    fun showInFutureCountdownMillis(): Long? = show_in_future?.let {
        // e.g. with show_in_future at 10:00, a 30-minute setting and the clock at 09:20, the
        // result is 10 minutes, 600000 ms; at 09:31 it is negative and the assignment shows.
        it.toDate().time -
                UserAssignmentSettings.getMinutesToShowFutureTasksBefore(assignmentType) * 60_000L -
                System.currentTimeMillis()
    }

    /**
     * Still hidden until its show-in-future time.
     */
    @get:Exclude
    val isForFilterShowInFuture: Boolean
        get() = (showInFutureCountdownMillis() ?: 0L) > 0L

    /**
     * Shown now: not deleted, not archived and not waiting for its show-in-future time. Completed
     * (DONE, FIXED) assignments are still active.
     */
    @get:Exclude
    val isForFilterActive: Boolean
        get() = deleted == null && state != State.ARCHIVED && !isForFilterShowInFuture

    /**
     * Active, not completed and not on hold.
     */
    @get:Exclude
    val isForFilterUncompleted: Boolean
        get() = isForFilterActive && !isCompleted && on_hold == null

    /**
     * Completed, archived ones included, and not deleted.
     */
    @get:Exclude
    val isForFilterCompleted: Boolean
        get() = deleted == null && isCompleted

    // Shares isForFilterActive and !isCompleted with isForFilterUncompleted, so an active open
    // assignment lands in exactly one of the two, split by on_hold.
    @get:Exclude
    val isForFilterOnHold: Boolean
        get() = isForFilterActive && !isCompleted && on_hold != null

    // Overlaps with the uncompleted and on-hold lists; the tag only adds the assignment to this
    // one as well.
    @get:Exclude
    val isForFilterOutsourced: Boolean
        get() = isForFilterActive && !isCompleted && isForOutSource

    // Ignores state and show-in-future, so archived or not-yet-shown assignments that have
    // comments still count.
    @get:Exclude
    val isForFilterCommented: Boolean
        get() = deleted == null && comments.isNotEmpty()

    /**
     * Active and not completed, and assigned to the account: as an assignee, or through the
     * cleaning-maid tag as the assignee of the default cleanup of the assignment's space, which
     * getCleanupWithId looks up by space id.
     */
    fun isForFilterAssignedToUser(accountId: Long?, getCleanupWithId: ((Long) -> Cleanup?)?): Boolean {
        // A null account, an inactive assignment or a completed one is never assigned to the user,
        // whatever the assignees hold.
        if (accountId == null || !isForFilterActive || isCompleted) return false
        if (assignees.contains(accountId)) return true
        // Without a space there is no cleanup to look up, so the tag alone gives false.
        val spaceId = id_space ?: return false
        // A null lookup function or a space without a cleanup gives null, which never equals the
        // non-null accountId.
        return tags.contains(AssignmentTag.AssignedToSpaceCleaningMaid.value) &&
                getCleanupWithId?.invoke(spaceId)?.assignedToId == accountId
    }

    /**
     * Assigned through the cleaning-maid tag to the assignee of cleanup.
     */
    fun isAssignedToMaid(cleanup: Cleanup?): Boolean =
        tags.contains(AssignmentTag.AssignedToSpaceCleaningMaid.value) && cleanup?.assignedToId != null

    /**
     * Recomputes matchingFilters for the user; getSpaceCleanupForSpace gives a space's default
     * cleanup.
     */
    fun calculateFilters(userId: Long, getSpaceCleanupForSpace: (Long) -> Cleanup?) {
        // Every sub-filter of every FilterModel is tested through isMatchingFilter, and distinct
        // drops ids shared between models. The result is stored rather than computed on read, so
        // it stays as it is until this runs again.
        matchingFilters = FilterModel.values().flatMap { filterModel ->
            filterModel.subFilterList
                .filter { isMatchingFilter(filterModel, it, userId, getSpaceCleanupForSpace) }
                .map { it.id }
        }.distinct()
    }

    // Comments by other users that the user has not seen.
    fun hasUnseenComments(userId: Long): Boolean =
        comments.any { it.userId != userId && !it.isSeen(userId) }

    // Decided by the assignment's type through the user's assignment settings, not by its state.
    fun canEditAssignment(): Boolean = UserAssignmentSettings.canEditAssignment(assignmentType)

    /**
     * The code title in the language; unknownText when the code is not in the list or has no
     * title, and "" when the assignment has no code.
     */
    fun getAssignmentCode(languageId: String, assignmentCodes: List<AssignmentCodes>, unknownText: String): String {
        val codeId = id_assignment_code ?: return ""
        // The first code with a matching id wins.
        return assignmentCodes.firstOrNull { it.id == codeId }?.getTitle(languageId, unknownText) ?: unknownText
    }

    /**
     * Ids of the current files that are neither in userFiles nor in documents, i.e. the files
     * removed in the editor, sorted and without repeats. Files removed earlier are not included.
     */
    fun getFilesToDelete(userFiles: Set<UserFile>?, documents: Set<UserFile>): List<Long> =
        (this.userFiles - (userFiles ?: emptySet()) - documents).map { it.id }.sorted().distinct()

    // Returns a new handler that logs and reports to Crashlytics. It reads id and id_facility when
    // an error arrives, not when the handler is made.
    private fun logErrorAndNotifyCrashlytics(): (Throwable) -> Unit = {
        Timber.e(it, " error when updating assignment with id of: $id in facility of id: $id_facility")
        FirebaseCrashlytics.getInstance()
            .recordException(Throwable(" error when updating assignment with id of: $id in facility of id: $id_facility", it))
    }

    // Sends the collected fields in one write; an empty map sends nothing.
    private fun write(fields: Map<String, Any?>) {
        // Each map entry becomes one field pair for updateFirestoreModel, with the shared logging
        // handler for errors.
        updateFirestoreModel(*fields.toList().toTypedArray(), onError = logErrorAndNotifyCrashlytics())
    }

    /**
     * Moves the assignment to state; nothing is written when it already is in that state. DONE and
     * FIXED stamp completed, ARCHIVED stamps archived, and going back to SUBMITTED or APPROVED
     * clears both. createCleanup asks the backend to make the space dirty again.
     */
    fun changeStateOfAssignment(state: State, userId: Long, createCleanup: Boolean = false) {
        // Compares the derived state, so an assignment whose stored id is unknown reads as
        // SUBMITTED, and a change to SUBMITTED then writes nothing.
        if (this.state == state) return
        // One timestamp for the state, completion or archive, and update stamps, so all stamps of
        // one change are equal.
        val now = Timestamp.now()
        val fields = mutableMapOf<String, Any?>()
        // Local fields change before the write, so readers see the new state before Firestore
        // confirms it.
        stateId = state.value
        stateById = userId
        fields[FIELD_STATE] = state.value
        fields[FIELD_STATE_BY] = userId
        when (state) {
            // Stamped on every move into DONE or FIXED, including a move from one to the other,
            // which replaces the earlier stamp.
            State.DONE, State.FIXED -> {
                completed = now
                completedById = userId
                fields[FIELD_COMPLETED_DATE] = now
                fields[FIELD_COMPLETED_BY] = userId
            }
            // completed is left as it was, so an archived assignment keeps its completion stamp.
            State.ARCHIVED -> {
                archived = now
                archivedById = userId
                fields[FIELD_ARCHIVED_DATE] = now
                fields[FIELD_ARCHIVED_BY] = userId
            }
            // Only stamps that are set get cleared and sent; e.g. SUBMITTED to APPROVED with no
            // stamps writes just the state and update fields.
            State.SUBMITTED, State.APPROVED -> {
                if (completed != null || completedById != null) {
                    completed = null
                    completedById = null
                    fields[FIELD_COMPLETED_DATE] = null
                    fields[FIELD_COMPLETED_BY] = null
                }
                if (archived != null || archivedById != null) {
                    archived = null
                    archivedById = null
                    fields[FIELD_ARCHIVED_DATE] = null
                    fields[FIELD_ARCHIVED_BY] = null
                }
            }
        }
        // Sent only in this write; it is not a model field, so it never appears on the local
        // object.
        if (createCleanup) fields[FIELD_CREATE_CLEANUP] = true
        updated = now
        updatedById = userId
        fields[FIELD_UPDATED_DATE] = now
        fields[FIELD_UPDATED_BY] = userId
        write(fields)
    }

    /**
     * Replaces the assignees; nothing is written when they are the same list. A non-empty list is
     * stamped as assigned by userId now, an empty one clears the stamp.
     */
    fun updateAssignees(userId: Long, assignees: List<Long>) {
        // List equality depends on order, so the same ids in a new order count as a change and are
        // written.
        if (this.assignees == assignees) return
        val now = Timestamp.now()
        this.assignees = assignees
        // Any change to a non-empty list moves the assigned stamp to now and userId, even for
        // assignees who stay.
        assigned = if (assignees.isEmpty()) null else now
        assignedById = if (assignees.isEmpty()) null else userId
        updated = now
        updatedById = userId
        write(
            mapOf(
                FIELD_ASSIGNEES to assignees,
                FIELD_ASSIGNED_DATE to assigned,
                FIELD_ASSIGNED_BY to assignedById,
                FIELD_UPDATED_DATE to now,
                FIELD_UPDATED_BY to userId
            )
        )
    }

    // Self-assign: the user joins the assignees.
    fun addAssignee(userId: Long) {
        // Appends at the end; a user already present writes nothing, and updateAssignees records
        // userId as the one who assigned.
        if (!assignees.contains(userId)) updateAssignees(userId, assignees + userId)
    }

    fun clearAssignees(userId: Long) {
        // Writes nothing when the list is already empty, because updateAssignees compares first.
        updateAssignees(userId, emptyList())
    }

    /**
     * Puts the assignment on hold now with reason, or releases it, which clears both.
     */
    fun setOnHold(onHold: Boolean, userId: Long, reason: String? = null) {
        // Always writes, even when the hold state does not change; holding again moves on_hold to
        // now.
        val now = Timestamp.now()
        on_hold = if (onHold) now else null
        // reason is ignored on release, and holding with a null reason stores a null message.
        on_hold_message = if (onHold) reason else null
        updated = now
        updatedById = userId
        write(
            mapOf(
                FIELD_ON_HOLD_DATE to on_hold,
                FIELD_ON_HOLD_MESSAGE to on_hold_message,
                FIELD_UPDATED_DATE to now,
                FIELD_UPDATED_BY to userId
            )
        )
    }

    // Marks the assignment deleted; the backend removes it from the users' lists.
    fun delete(userId: Long) {
        // Only the deleted stamp is set and the state stays; the deleted check turns
        // isForFilterActive, isForFilterCompleted and isForFilterCommented false.
        val now = Timestamp.now()
        deleted = now
        deletedById = userId
        updated = now
        updatedById = userId
        write(
            mapOf(
                FIELD_DELETED_DATE to now,
                FIELD_DELETED_BY to userId,
                FIELD_UPDATED_DATE to now,
                FIELD_UPDATED_BY to userId
            )
        )
    }

    // Appends to the stored comments and stamps the update in the same write. The local comments
    // list follows with the next snapshot.
    fun addComment(comment: AssignmentComment) {
        // Bypasses write, so the local updated and updatedById stay unchanged and the logging
        // handler is not attached.
        documentReference.addArrayObject(
            FIELD_COMMENTS,
            comment,
            mapOf(
                FIELD_UPDATED_DATE to Timestamp.now(),
                FIELD_UPDATED_BY to comment.userId
            )
        )
    }

    /**
     * The task editor's save. Only values that differ from the current ones are written; the
     * update stamp is added when something was written or userFileChange says local files
     * changed. deletedFiles are added to the stored deleted file ids.
     */
    fun update(
        id_space: Long?,
        custom_space: String?,
        priority: AssignmentPriority,
        id_assignment_code: Long?,
        updated: Timestamp,
        id_updated: Long,
        due: Timestamp?,
        showInFuture: Timestamp?,
        repeatingData: Repeating?,
        assignees: List<Long>,
        message: String?,
        tags: List<String>,
        userFiles: List<UserFile>,
        deletedFiles: List<Long>,
        userFileChange: Boolean
    ) {
        // Collects only the changed fields; e.g. editing just the message sends message plus the
        // two update stamps.
        val fields = mutableMapOf<String, Any?>()
        if (this.id_space != id_space) {
            this.id_space = id_space
            fields[FIELD_SPACE] = id_space
        }
        if (this.custom_space != custom_space) {
            this.custom_space = custom_space
            fields[FIELD_CUSTOM_SPACE] = custom_space
        }
        // Compared through the stored int value.
        if (this.priority != priority.value) {
            this.priority = priority.value
            fields[FIELD_PRIORITY] = priority.value
        }
        if (this.id_assignment_code != id_assignment_code) {
            this.id_assignment_code = id_assignment_code
            fields[FIELD_CODE] = id_assignment_code
        }
        if (this.due != due) {
            this.due = due
            fields[FIELD_DUE_DATE] = due
        }
        if (this.show_in_future != showInFuture) {
            this.show_in_future = showInFuture
            fields[FIELD_FUTURE_DATE] = showInFuture
        }
        // Compared as text: null clears the stored rule, and any textual difference, even in
        // formatting alone, is written.
        val newRepeatingJson = repeatingData?.toJSON()
        if (repeatingJson != newRepeatingJson) {
            repeatingJson = newRepeatingJson
            fields[FIELD_REPEATING] = repeatingJson
        }
        if (this.assignees != assignees) {
            this.assignees = assignees
            // Stamped with the save's updated time and id_updated rather than now, as
            // updateAssignees would use.
            assigned = if (assignees.isEmpty()) null else updated
            assignedById = if (assignees.isEmpty()) null else id_updated
            fields[FIELD_ASSIGNEES] = assignees
            fields[FIELD_ASSIGNED_DATE] = assigned
            fields[FIELD_ASSIGNED_BY] = assignedById
        }
        if (this.message != message) {
            this.message = message
            fields[FIELD_MESSAGE] = message
        }
        if (this.tags != tags) {
            this.tags = tags
            fields[FIELD_TAGS] = tags
        }
        if (this.userFiles != userFiles) {
            this.userFiles = userFiles
            // Stored as maps built by UserFile.toMap, not as objects.
            fields[FIELD_USER_FILES] = userFiles.map { it.toMap() }
        }
        // Merged with the earlier deleted ids, sorted and without repeats, so this list only grows
        // here; e.g. [3,7] plus [5,3] gives [3,5,7].
        val allDeletedFiles = (userFilesDeleted + deletedFiles).sorted().distinct()
        // A stored list that was not sorted counts as changed even with no new ids, and is
        // rewritten sorted.
        if (userFilesDeleted != allDeletedFiles) {
            userFilesDeleted = allDeletedFiles
            fields[FIELD_USER_FILES_DELETED] = allDeletedFiles
        }
        // With no changed field and no userFileChange, fields stays empty and write sends nothing.
        if (fields.isNotEmpty() || userFileChange) {
            this.updated = updated
            updatedById = id_updated
            fields[FIELD_UPDATED_DATE] = updated
            fields[FIELD_UPDATED_BY] = id_updated
        }
        write(fields)
    }

    // copy() carries only the constructor properties, so the document fields and the local
    // relations are set by hand. Lists are shared, which is safe since they are replaced, never
    // edited in place.
    override fun copyDataModel(): Assignment = copy().also { copy ->
        copy.documentId = documentId
        // The copy keeps the document reference, so its action methods write to the same document.
        copy.documentReference = documentReference
        copy.documentReferenceId = documentReferenceId
        copy.parentAssignment = parentAssignment
        copy.subAssignments = subAssignments
        // Carried over as computed for the original until calculateFilters runs on the copy.
        copy.matchingFilters = matchingFilters
    }

    /**
     * Against null every non-nullable field is flagged, nullable ones only when set. The space,
     * reservation, space title and space assignee flags are raised by the screens that load the
     * space, not here.
     */
    override fun dataChanges(old: Assignment?): DataChanges {
        // Each differing field sets its own bit, so several changes show as several bits in one
        // result.
        val changes = DataChanges()
        if (old == null || priority != old.priority) changes.withChange(CHANGE_PRIORITY)
        if (old == null || id_facility != old.id_facility) changes.withChange(CHANGE_FACILITY)
        // old?. makes a nullable field compare with null when there is no old snapshot; e.g. a new
        // assignment without a due date raises no CHANGE_DUE_DATE.
        if (id_space != old?.id_space) changes.withChange(CHANGE_SPACE)
        if (custom_space != old?.custom_space) changes.withChange(CHANGE_CUSTOM_SPACE)
        if (due != old?.due) changes.withChange(CHANGE_DUE_DATE)
        if (show_in_future != old?.show_in_future) changes.withChange(CHANGE_FUTURE_DATE)
        if (repeatingJson != old?.repeatingJson) changes.withChange(CHANGE_REPEATING)
        if (on_hold != old?.on_hold) changes.withChange(CHANGE_ON_HOLD_DATE)
        if (on_hold_message != old?.on_hold_message) changes.withChange(CHANGE_ON_HOLD_MESSAGE)
        if (createdById != old?.createdById) changes.withChange(CHANGE_CREATED_BY)
        // created is never null, so against a null old this always raises CHANGE_CREATED_DATE.
        if (created != old?.created) changes.withChange(CHANGE_CREATED_DATE)
        if (completedById != old?.completedById) changes.withChange(CHANGE_COMPLETED_BY)
        if (completed != old?.completed) changes.withChange(CHANGE_COMPLETED_DATE)
        if (assignedById != old?.assignedById) changes.withChange(CHANGE_ASSIGNED_BY)
        if (assigned != old?.assigned) changes.withChange(CHANGE_ASSIGNED_DATE)
        if (archivedById != old?.archivedById) changes.withChange(CHANGE_ARCHIVED_BY)
        if (archived != old?.archived) changes.withChange(CHANGE_ARCHIVED_DATE)
        // Lists compare by element and order, and against a null old they always differ, even when
        // empty.
        if (assignees != old?.assignees) changes.withChange(CHANGE_ASSIGNEES)
        if (userFiles != old?.userFiles) changes.withChange(CHANGE_USER_FILES)
        if (tags != old?.tags) changes.withChange(CHANGE_TAGS)
        if (old == null || stateId != old.stateId) changes.withChange(CHANGE_STATE)
        if (stateById != old?.stateById) changes.withChange(CHANGE_STATE_BY)
        if (message != old?.message) changes.withChange(CHANGE_MESSAGE)
        if (id_assignment_code != old?.id_assignment_code) changes.withChange(CHANGE_CODE)
        // The raw text is compared, so equal data written as different JSON text still counts as a
        // change.
        if (additionalDataValue != old?.additionalDataValue) changes.withChange(CHANGE_ADDITIONAL_DATA)
        // Sub-assignments are compared by id and state, in order.
        if (subAssignments.map { it.id to it.stateId } != old?.subAssignments?.map { it.id to it.stateId }) {
            changes.withChange(CHANGE_SUB_ASSIGNMENTS)
        }
        // List equality calls each item's equals.
        if (timeline != old?.timeline) changes.withChange(CHANGE_TIMELINE)
        if (comments != old?.comments) changes.withChange(CHANGE_COMMENTS)
        return changes
    }

    companion object {
        const val COLLECTION = "assignments"

        /**
         * The property annotations, parseData and every write use these constants, so a rename
         * reaches all of them.
         */
        const val FIELD_ID = "id"
        const val FIELD_FACILITY = "id_facility"
        const val FIELD_PARENT = "id_parent"
        const val FIELD_SPACE = "id_space"
        const val FIELD_CUSTOM_SPACE = "custom_space"
        const val FIELD_TYPE = "type"
        const val FIELD_STATE = "id_state"
        const val FIELD_STATE_BY = "id_state_by"
        const val FIELD_PRIORITY = "priority"
        const val FIELD_CODE = "id_assignment_code"
        const val FIELD_MESSAGE = "message"
        const val FIELD_ADDITIONAL_DATA = "additional_data"
        const val FIELD_DUE_DATE = "due"
        const val FIELD_FUTURE_DATE = "show_in_future"
        const val FIELD_REPEATING = "repeating_data"
        const val FIELD_ON_HOLD_DATE = "on_hold"
        const val FIELD_ON_HOLD_MESSAGE = "on_hold_message"
        const val FIELD_CREATED_DATE = "created"
        const val FIELD_CREATED_BY = "id_created_by"
        const val FIELD_UPDATED_DATE = "updated"
        const val FIELD_UPDATED_BY = "id_updated_by"
        const val FIELD_ASSIGNED_DATE = "assigned"
        const val FIELD_ASSIGNED_BY = "id_assigned_by"
        const val FIELD_COMPLETED_DATE = "completed"
        const val FIELD_COMPLETED_BY = "id_completed_by"
        const val FIELD_ARCHIVED_DATE = "archived"
        const val FIELD_ARCHIVED_BY = "id_archived_by"
        const val FIELD_DELETED_DATE = "deleted"
        const val FIELD_DELETED_BY = "id_deleted_by"
        const val FIELD_ASSIGNEES = "assignees"
        const val FIELD_USER_IDS = "user_ids"
        const val FIELD_TAGS = "tags"
        const val FIELD_USER_FILES = "userfiles"
        const val FIELD_USER_FILES_DELETED = "ids_userfiles_deleted"
        const val FIELD_COMMENTS = "comments"
        const val FIELD_TIMELINE = "timeline"
        const val FIELD_SYNC_FLAG = "sync_flag"
        /**
         * Written only with a state change, for the backend to mark the space dirty.
         */
        const val FIELD_CREATE_CLEANUP = "create_cleanup"

        /**
         * Used by the constructor default and by parseData when priority is missing or not a Long.
         */
        val DEFAULT_PRIORITY = AssignmentPriority.Medium.value

        /**
         * Each flag owns one bit, so flags combine without overlap. The last three are raised by
         * the screens that load the assignment's space and its reservations.
         */
        val CHANGE_PRIORITY = DataChanges(1L shl 0)
        val CHANGE_FACILITY = DataChanges(1L shl 1)
        val CHANGE_SPACE = DataChanges(1L shl 2)
        val CHANGE_CUSTOM_SPACE = DataChanges(1L shl 3)
        val CHANGE_DUE_DATE = DataChanges(1L shl 4)
        val CHANGE_FUTURE_DATE = DataChanges(1L shl 5)
        val CHANGE_REPEATING = DataChanges(1L shl 6)
        val CHANGE_ON_HOLD_DATE = DataChanges(1L shl 7)
        val CHANGE_ON_HOLD_MESSAGE = DataChanges(1L shl 8)
        val CHANGE_CREATED_BY = DataChanges(1L shl 9)
        val CHANGE_CREATED_DATE = DataChanges(1L shl 10)
        val CHANGE_COMPLETED_BY = DataChanges(1L shl 11)
        val CHANGE_COMPLETED_DATE = DataChanges(1L shl 12)
        val CHANGE_ASSIGNED_BY = DataChanges(1L shl 13)
        val CHANGE_ASSIGNED_DATE = DataChanges(1L shl 14)
        val CHANGE_ARCHIVED_BY = DataChanges(1L shl 15)
        val CHANGE_ARCHIVED_DATE = DataChanges(1L shl 16)
        val CHANGE_ASSIGNEES = DataChanges(1L shl 17)
        val CHANGE_USER_FILES = DataChanges(1L shl 18)
        val CHANGE_TAGS = DataChanges(1L shl 19)
        val CHANGE_STATE = DataChanges(1L shl 20)
        val CHANGE_STATE_BY = DataChanges(1L shl 21)
        val CHANGE_MESSAGE = DataChanges(1L shl 22)
        val CHANGE_CODE = DataChanges(1L shl 23)
        val CHANGE_ADDITIONAL_DATA = DataChanges(1L shl 24)
        val CHANGE_TIMELINE = DataChanges(1L shl 25)
        val CHANGE_COMMENTS = DataChanges(1L shl 26)
        val CHANGE_SUB_ASSIGNMENTS = DataChanges(1L shl 27)
        val CHANGE_SPACE_TITLE = DataChanges(1L shl 28)
        val CHANGE_SPACE_ASSIGNEE = DataChanges(1L shl 29)
        /**
         * Shifting 1L keeps every flag in Long range; bits 31 and up are still free.
         */
        val CHANGE_RESERVATIONS = DataChanges(1L shl 30)

        // Matches AssignmentType.value, e.g. "repair"; null for an unknown or missing type.
        fun getType(type: String?): AssignmentType? = AssignmentType.values().firstOrNull { it.value == type }

        /**
         * A null or unknown id gives null.
         */
        fun getFeedbackType(feedbackTypeId: Int?): FeedbackType? = FeedbackType.values().firstOrNull { it.id == feedbackTypeId }
    }
}
