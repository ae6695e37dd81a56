/*
 * Holds one lofo report document from the lofo_reports collection, filled either by Firestore's
 * property mapping through the PropertyName names or by parseData from a raw field map. The
 * mutators update, updateState and delete each pass a block to updateFirestoreModel. Inside the
 * block every changed value goes into the map `it` under its stored field name and is also set on
 * this object, so the in-memory model follows what was queued for writing. updateState and delete
 * keep the date and by-user field pairs in step with the state. The read-side helpers turn the raw
 * type and state ints into enums and work out which user file ids to delete.
 */
package si.peldero.common.models

import com.google.firebase.Timestamp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName

import si.peldero.common.models.common.DataChanges
import si.peldero.common.models.common.TimelineItem

import timber.log.Timber

/**
 * Each property sets PropertyName on both getter and setter, so Firestore reads and writes the
 * snake_case names below rather than the Kotlin names. Because every parameter has a default, a
 * no-argument constructor exists for Firestore's object mapping. As a data class, equals compares
 * all of these properties.
 */
data class LoFoModel(
    @get:PropertyName(FIELD_ID) @set:PropertyName(FIELD_ID)
    var id: Long = -1,

    @get:PropertyName(FIELD_TYPE) @set:PropertyName(FIELD_TYPE)
    var type: Int = -1,
    @get:PropertyName(FIELD_STATE) @set:PropertyName(FIELD_STATE)
    var state: Int = -1,
    @get:PropertyName(FIELD_FACILITY) @set:PropertyName(FIELD_FACILITY)
    var facilityId: Long = -1,
    @get:PropertyName(FIELD_SPACE) @set:PropertyName(FIELD_SPACE)
    var spaceId: Long? = null,
    @get:PropertyName(FIELD_STORAGE_SPACE) @set:PropertyName(FIELD_STORAGE_SPACE)
    var storageSpaceId: Long? = null,
    @get:PropertyName(FIELD_CUSTOM_SPACE) @set:PropertyName(FIELD_CUSTOM_SPACE)
    var custom_space: String? = null,

    @get:PropertyName(FIELD_CREATED_DATE) @set:PropertyName(FIELD_CREATED_DATE)
    var created: Timestamp = Timestamp.now(),
    @get:PropertyName(FIELD_REPORTED_BY) @set:PropertyName(FIELD_REPORTED_BY)
    var reportedById: Long? = null,
    @get:PropertyName(FIELD_UPDATED_DATE) @set:PropertyName(FIELD_UPDATED_DATE)
    var updated: Timestamp? = null,
    @get:PropertyName(FIELD_UPDATED_BY) @set:PropertyName(FIELD_UPDATED_BY)
    var updatedById: Long? = null,
    @get:PropertyName(FIELD_DELETED_DATE) @set:PropertyName(FIELD_DELETED_DATE)
    var deleted: Timestamp? = null,
    @get:PropertyName(FIELD_DELETED_BY) @set:PropertyName(FIELD_DELETED_BY)
    var deletedById: Long? = null,

    @get:PropertyName(FIELD_MODEL) @set:PropertyName(FIELD_MODEL)
    var model: String? = "",
    @get:PropertyName(FIELD_DESCRIPTION) @set:PropertyName(FIELD_DESCRIPTION)
    var description: String? = null,
    @get:PropertyName(FIELD_LOFO_CATEGORY) @set:PropertyName(FIELD_LOFO_CATEGORY)
    var lofoCategoryId: Long? = -1,
    @get:PropertyName(FIELD_LOFO_TIMESTAMP) @set:PropertyName(FIELD_LOFO_TIMESTAMP)
    var lofoTimestamp: Timestamp? = null,
    @get:PropertyName(FIELD_RESOLVED) @set:PropertyName(FIELD_RESOLVED)
    var resolved: Timestamp? = null,
    @get:PropertyName(FIELD_RESOLVED_BY) @set:PropertyName(FIELD_RESOLVED_BY)
    var resolvedById: Long? = null,
    @get:PropertyName(FIELD_RESERVATION) @set:PropertyName(FIELD_RESERVATION)
    var reservationId: Long? = null,
    @get:PropertyName(FIELD_GUEST) @set:PropertyName(FIELD_GUEST)
    var guestId: Long? = null,
    @get:PropertyName(FIELD_OWNER_FIRST_NAME) @set:PropertyName(FIELD_OWNER_FIRST_NAME)
    var ownerFirstName: String? = null,
    @get:PropertyName(FIELD_OWNER_LAST_NAME) @set:PropertyName(FIELD_OWNER_LAST_NAME)
    var ownerLastName: String? = null,
    @get:PropertyName(FIELD_OWNER_ADDRESS) @set:PropertyName(FIELD_OWNER_ADDRESS)
    var ownerAddress: String? = null,
    @get:PropertyName(FIELD_OWNER_EMAIL) @set:PropertyName(FIELD_OWNER_EMAIL)
    var ownerEmail: String? = null,
    @get:PropertyName(FIELD_OWNER_PHONE_NUMBER) @set:PropertyName(FIELD_OWNER_PHONE_NUMBER)
    var ownerPhoneNumber: String? = null,
    @get:PropertyName(FIELD_COMMENTS) @set:PropertyName(FIELD_COMMENTS)
    var comments: List<LofoComment> = listOf(),
    @get:PropertyName(FIELD_TIMELINE) @set:PropertyName(FIELD_TIMELINE)
    var timeline: List<TimelineItem> = listOf(),
    @get:PropertyName(FIELD_USER_FILES) @set:PropertyName(FIELD_USER_FILES)
    var userfiles: List<UserFile> = listOf(),
    @get:PropertyName(FIELD_USER_FILES_DELETED) @set:PropertyName(FIELD_USER_FILES_DELETED)
    var userFilesDeleted: List<Long> = emptyList(),

    @get:PropertyName(FIELD_SYNC_FLAG) @set:PropertyName(FIELD_SYNC_FLAG)
    var sync_flag: Int = -1
) : FirestoreModel<LoFoModel>(), ChangedModel<LoFoModel> {

    // Starts from the constructor defaults, then parseData overwrites every field. An absent
    // optional key therefore ends up as null, not as the default: for example lofoCategoryId
    // becomes null, not -1.
    constructor(map: Map<String, Any?>) : this() {
        parseData(map)
    }

    // Returns this same instance, not a new object, so any change made through the result also
    // changes this model.
    override fun copyDataModel(): LoFoModel {
        return this
    }

    // These names are shared by the property annotations, parseData and the update maps. Changing
    // one renames the stored field everywhere at once.
    companion object {
        const val COLLECTION = "lofo_reports"

        const val FIELD_ID = "id"
        const val FIELD_TYPE = "type"
        const val FIELD_STATE = "state"
        const val FIELD_FACILITY = "id_facility"
        const val FIELD_SPACE = "id_space"
        const val FIELD_STORAGE_SPACE = "id_storage_space"
        const val FIELD_CUSTOM_SPACE = "custom_space"

        const val FIELD_CREATED_DATE = "created"
        const val FIELD_REPORTED_BY = "id_reported_by"
        const val FIELD_UPDATED_DATE = "updated"
        const val FIELD_UPDATED_BY = "id_updated_by"
        const val FIELD_DELETED_DATE = "deleted"
        const val FIELD_DELETED_BY = "id_deleted_by"

        const val FIELD_MODEL = "model"
        const val FIELD_DESCRIPTION = "description"
        const val FIELD_LOFO_CATEGORY = "id_lofo_category"
        const val FIELD_LOFO_TIMESTAMP = "lofo_timestamp"
        const val FIELD_RESOLVED = "resolved"
        const val FIELD_RESOLVED_BY = "id_resolved_by"
        const val FIELD_RESERVATION = "id_reservation"
        const val FIELD_GUEST = "id_guest"
        const val FIELD_OWNER_FIRST_NAME = "owner_firstname"
        const val FIELD_OWNER_LAST_NAME = "owner_lastname"
        const val FIELD_OWNER_ADDRESS = "owner_address"
        const val FIELD_OWNER_EMAIL = "owner_email"
        const val FIELD_OWNER_PHONE_NUMBER = "owner_phone"
        const val FIELD_COMMENTS = "comments"
        const val FIELD_TIMELINE = "timeline"
        const val FIELD_USER_FILES = "userfiles"
        const val FIELD_USER_FILES_DELETED = "ids_userfiles_deleted"

        const val FIELD_SYNC_FLAG = "sync_flag"
    }

    // id, type, state, facility, created and sync_flag use hard casts. If one of them is missing
    // or has another type, parsing throws. Firestore returns whole numbers as Long, which is why
    // type, state and sync_flag are cast to Long and then narrowed with toInt. Every other field
    // uses `as?` and becomes null when absent or of the wrong type.
    override fun parseData(map: Map<String, Any?>): LoFoModel {
        id = map[FIELD_ID] as Long
        type = (map[FIELD_TYPE] as Long).toInt()
        state = (map[FIELD_STATE] as Long).toInt()
        this.facilityId = map[FIELD_FACILITY] as Long

        this.spaceId = map[FIELD_SPACE] as? Long
        this.storageSpaceId = map[FIELD_STORAGE_SPACE] as? Long
        this.custom_space = map[FIELD_CUSTOM_SPACE] as? String

        this.created = map[FIELD_CREATED_DATE] as Timestamp
        this.reportedById = map[FIELD_REPORTED_BY] as? Long
        this.updated = map[FIELD_UPDATED_DATE] as? Timestamp
        this.updatedById = map[FIELD_UPDATED_BY] as? Long
        this.deleted = map[FIELD_DELETED_DATE] as? Timestamp
        this.deletedById = map[FIELD_DELETED_BY] as? Long

        this.model = map[FIELD_MODEL] as? String
        this.description = map[FIELD_DESCRIPTION] as? String
        this.lofoCategoryId = map[FIELD_LOFO_CATEGORY] as? Long
        this.lofoTimestamp = map[FIELD_LOFO_TIMESTAMP] as? Timestamp
        this.resolved = map[FIELD_RESOLVED] as? Timestamp
        this.resolvedById = map[FIELD_RESOLVED_BY] as? Long
        this.reservationId = map[FIELD_RESERVATION] as? Long
        this.guestId = map[FIELD_GUEST] as? Long
        this.ownerFirstName = map[FIELD_OWNER_FIRST_NAME] as? String
        this.ownerLastName = map[FIELD_OWNER_LAST_NAME] as? String
        this.ownerAddress = map[FIELD_OWNER_ADDRESS] as? String
        this.ownerEmail = map[FIELD_OWNER_EMAIL] as? String
        this.ownerPhoneNumber = map[FIELD_OWNER_PHONE_NUMBER] as? String
        // The cast to a list of maps is unchecked. Each element map is handed to the matching item
        // constructor, and a missing or non-list value gives an empty list.
        this.comments = (map[FIELD_COMMENTS] as? List<Map<String, Any?>>)?.map { LofoComment(it) } ?: listOf()
        this.timeline = (map[FIELD_TIMELINE] as? List<Map<String, Any?>>)?.map { TimelineItem(it) } ?: listOf()
        this.userfiles = (map[FIELD_USER_FILES] as? List<Map<String, Any?>>)?.map { UserFile(it) } ?: listOf()
        // The element type is not checked here either, so a list holding non-Long values is
        // accepted as it stands.
        this.userFilesDeleted = map[FIELD_USER_FILES_DELETED] as? List<Long> ?: listOf()

        this.sync_flag = (map[FIELD_SYNC_FLAG] as Long).toInt()

        return this
    }

    // Builds a fresh DataChanges without looking at model.
    override fun dataChanges(model: LoFoModel?) = DataChanges()
    // Builds the error callback shared by all three mutators. It logs through Timber and records a
    // new Throwable in Crashlytics that wraps the original error as its cause. id and facilityId
    // are read when the error arrives, not when the callback is created.
    private fun logErrorAndNotifyCrashlytics(): (Throwable) -> Unit =
        {
            Timber.e(it, " error when updating lofo with id of: $id in facility of id: $facilityId")
            FirebaseCrashlytics.getInstance()
                .recordException(Throwable(" error when updating lofo with id of: $id in facility of id: $facilityId", it))
        }

    // Each argument is compared with the current value, and only differing ones are put into the
    // map and mirrored locally. Fields that did not change are never sent. For example, if only
    // description differs, the map ends up with description, updated and id_updated_by.
    fun update(
        customSpace: String?,
        reservationId: Long?,
        guestId: Long?,
        ownerFirstName: String?,
        ownerLastName: String?,
        ownerAddress: String?,
        ownerEmail: String?,
        ownerPhoneNumber: String?,
        description: String?,
        lofoCategoryId: Long?,
        spaceId: Long?,
        storageSpaceId: Long?,
        updated: Timestamp,
        updatedById: Long,
        lofoTimestamp: Timestamp,
        model: String?,
        userFiles: List<UserFile>,
        userFilesDeleted: List<Long>,
        localFileChange: Boolean,
    ) {
        updateFirestoreModel(onError = logErrorAndNotifyCrashlytics(), block = {
            if (custom_space != customSpace) {
                it[FIELD_CUSTOM_SPACE] = customSpace
                this.custom_space = customSpace
            }
            if (this.reservationId != reservationId) {
                it[FIELD_RESERVATION] = reservationId
                this.reservationId = reservationId
            }
            if (this.guestId != guestId) {
                it[FIELD_GUEST] = guestId
                this.guestId = guestId
            }
            if (this.ownerFirstName != ownerFirstName) {
                it[FIELD_OWNER_FIRST_NAME] = ownerFirstName
                this.ownerFirstName = ownerFirstName
            }
            if (this.ownerLastName != ownerLastName) {
                it[FIELD_OWNER_LAST_NAME] = ownerLastName
                this.ownerLastName = ownerLastName
            }
            if (this.ownerAddress != ownerAddress) {
                it[FIELD_OWNER_ADDRESS] = ownerAddress
                this.ownerAddress = ownerAddress
            }
            if (this.ownerEmail != ownerEmail) {
                it[FIELD_OWNER_EMAIL] = ownerEmail
                this.ownerEmail = ownerEmail
            }
            if (this.ownerPhoneNumber != ownerPhoneNumber) {
                it[FIELD_OWNER_PHONE_NUMBER] = ownerPhoneNumber
                this.ownerPhoneNumber = ownerPhoneNumber
            }
            if (this.model != model) {
                it[FIELD_MODEL] = model
                this.model = model
            }
            if (this.description != description) {
                it[FIELD_DESCRIPTION] = description
                this.description = description
            }
            if (this.lofoCategoryId != lofoCategoryId) {
                it[FIELD_LOFO_CATEGORY] = lofoCategoryId
                this.lofoCategoryId = lofoCategoryId
            }
            if (this.spaceId != spaceId) {
                it[FIELD_SPACE] = spaceId
                this.spaceId = spaceId
            }
            if (this.storageSpaceId != storageSpaceId) {
                it[FIELD_STORAGE_SPACE] = storageSpaceId
                this.storageSpaceId = storageSpaceId
            }
            if (this.lofoTimestamp != lofoTimestamp) {
                it[FIELD_LOFO_TIMESTAMP] = lofoTimestamp
                this.lofoTimestamp = lofoTimestamp
            }
            if (this.userfiles != userFiles) {
                it[FIELD_USER_FILES] = userFiles
                this.userfiles = userFiles
            }
            if (this.userFilesDeleted != userFilesDeleted) {
                it[FIELD_USER_FILES_DELETED] = userFilesDeleted
                this.userFilesDeleted = userFilesDeleted
            }

            if (it.isNotEmpty() || localFileChange) {
                if (this.updated != updated) {
                    it[FIELD_UPDATED_DATE] = updated
                    this.updated = updated
                }
                if (this.updatedById != updatedById) {
                    it[FIELD_UPDATED_BY] = updatedById
                    this.updatedById = updatedById
                }
            }
        })
    }

    // Does nothing further unless the state really changes. An unchanged state leaves the map
    // empty, so no other stamps get touched. One shared `now` is used for every timestamp this
    // call writes.
    fun updateState(
        state: LofoState,
        userId: Long
    ) {
        updateFirestoreModel(onError = logErrorAndNotifyCrashlytics(), block = {
            if (this.state != state.state) {
                it[FIELD_STATE] = state.state
                this.state = state.state
            }

            if (it.isNotEmpty()) {
                val now = Timestamp.now()
                when (state) {
                    // Moving back to SUBMITTED clears any earlier resolution.
                    LofoState.SUBMITTED -> {
                        if (this.resolved != null) {
                            it[FIELD_RESOLVED] = null
                            this.resolved = null
                        }
                        if (this.resolvedById != null) {
                            it[FIELD_RESOLVED_BY] = null
                            this.resolvedById = null
                        }
                    }
                    // SENT and RETURNED record this user and `now` as the resolution.
                    LofoState.SENT, LofoState.RETURNED -> {
                        if (this.resolved != now) {
                            it[FIELD_RESOLVED] = now
                            this.resolved = now
                        }
                        if (this.resolvedById != userId) {
                            it[FIELD_RESOLVED_BY] = userId
                            this.resolvedById = userId
                        }
                    }
                    LofoState.DELETED -> {
                        if (this.deleted != now) {
                            it[FIELD_DELETED_DATE] = now
                            this.deleted = now
                        }
                        if (this.deletedById != userId) {
                            it[FIELD_DELETED_BY] = userId
                            this.deletedById = userId
                        }
                    }
                    else -> {
                    }
                }

                // Any state other than DELETED clears the deleted pair. Example: moving DELETED to
                // SUBMITTED writes state, nulls id_deleted_by and deleted, clears resolved and
                // id_resolved_by if they were set, and stamps updated with this user.
                if (state != LofoState.DELETED) {
                    if (this.deleted != null) {
                        it[FIELD_DELETED_DATE] = null
                        this.deleted = null
                    }
                    if (this.deletedById != null) {
                        it[FIELD_DELETED_BY] = null
                        this.deletedById = null
                    }
                }
                if (this.updated != now) {
                    it[FIELD_UPDATED_DATE] = now
                    this.updated = now
                }
                if (this.updatedById != userId) {
                    it[FIELD_UPDATED_BY] = userId
                    this.updatedById = userId
                }
            }
        })
    }

    // Unlike updateState, this writes every field without comparing it first. Calling it on a
    // report that is already deleted still rewrites the state and gives the updated and deleted
    // fields one fresh shared timestamp.
    fun delete(userId: Long) {
        updateFirestoreModel(onError = logErrorAndNotifyCrashlytics(), block = {
            val now = Timestamp.now()
            it[FIELD_STATE] = LofoState.DELETED.state
            this.state = LofoState.DELETED.state
            it[FIELD_UPDATED_DATE] = now
            this.updated = now
            it[FIELD_UPDATED_BY] = userId
            this.updatedById = userId
            it[FIELD_DELETED_DATE] = now
            this.deleted = now
            it[FIELD_DELETED_BY] = userId
            this.deletedById = userId
        })
    }

    // @Exclude keeps this is-prefixed getter from being mapped as a stored property. It returns
    // false when state matches no LofoState.
    @get:Exclude
    val isCompleted: Boolean
        get() = lofoState?.isCompleted == true

    // Returns false only when sync_flag equals 3. Any other value allows editing, including the
    // default -1.
    fun canEditLofo(): Boolean {
        return sync_flag != 3
    }

    // A type that matches no LofoType, including the default -1, falls back to LOST.
    @get:Exclude
    val lofoType: LofoType
        get() {
            return LofoType.values().find { it.type == type } ?: LofoType.LOST
        }

    // Null when state matches no LofoState, for example the default -1 before parsing.
    @get:Exclude
    val lofoState: LofoState?
        get() {
            return LofoState.values().find { it.state == state }
        }

    // Passes the comment and the updated and id_updated_by values to the document reference in a
    // single call. The local comments list and the updated fields on this object are not changed
    // here.
    fun addComment(comment: LofoComment, userId: Long) {
        documentReference.addArrayObject(
            FIELD_COMMENTS,
            comment,
            mapOf(
                FIELD_UPDATED_DATE to Timestamp.now(),
                FIELD_UPDATED_BY to userId
            )
        )
    }

    // Evaluated left to right: current userfiles minus the kept userFiles, then plus documents.
    // The ids of that result are joined with userFilesDeleted, then sorted ascending and
    // de-duplicated. Membership uses UserFile equality. Example: userfiles ids [1,2,3], kept {2},
    // documents {5} and userFilesDeleted [3] give [1,3,5] plus [3], which becomes [1,3,5].
    fun getFilesToDelete(userFiles: Set<UserFile>, documents: Set<UserFile>): List<Long> {
        return (userfiles - userFiles + documents).run {
            this.map { it.id } + userFilesDeleted
        }.sortedBy { it }.distinct()
    }
}
