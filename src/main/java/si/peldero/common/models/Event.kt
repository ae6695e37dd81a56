/*
 * Holds one event record stored in the Firestore "events" collection, linking it to a facility,
 * optionally to a space, and to any of several related record ids, with messages per language and
 * per-user recipient state. PropertyName on each getter and setter maps the Kotlin properties to
 * the snake_case document keys in the companion object. The map constructor and parseData read a
 * raw document map with the same casting rules, and must be kept in step. The Exclude helpers read
 * or change the recipients map; updateSeenLocal also sets syncFlag to record the local change.
 */
package si.peldero.common.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName

/**
 * Needed because document values are cast to generic Map and List types, which cannot be checked
 * at runtime.
 */
@Suppress("UNCHECKED_CAST")
data class Event(
    //General
    @get:PropertyName(FIELD_ID) @set:PropertyName(FIELD_ID) var id: Long = -1,
    @get:PropertyName(FIELD_TYPE) @set:PropertyName(FIELD_TYPE) var type: String? = null,
    @get:PropertyName(FIELD_FACILITY) @set:PropertyName(FIELD_FACILITY) var facilityId: Long = -1,
    @get:PropertyName(FIELD_SPACE) @set:PropertyName(FIELD_SPACE) var spaceId: Long? = null,
    @get:PropertyName(FIELD_CUSTOM_SPACE) @set:PropertyName(FIELD_CUSTOM_SPACE) var customSpace: String? = null,

    @get:PropertyName(FIELD_CLEANUP) @set:PropertyName(FIELD_CLEANUP) var cleanupId: Long? = null,
    @get:PropertyName(FIELD_RESERVATION) @set:PropertyName(FIELD_RESERVATION) var reservationId: Long? = null,
    @get:PropertyName(FIELD_ASSIGNMENT) @set:PropertyName(FIELD_ASSIGNMENT) var assignmentId: Long? = null,
    @get:PropertyName(FIELD_LOST_AND_FOUND) @set:PropertyName(FIELD_LOST_AND_FOUND) var lostAndFoundId: Long? = null,
    @get:PropertyName(FIELD_FEEDBACK) @set:PropertyName(FIELD_FEEDBACK) var feedbackId: Long? = null,
    @get:PropertyName(FIELD_SPACE_CONSUMPTION) @set:PropertyName(FIELD_SPACE_CONSUMPTION) var spaceConsumptionId: Long? = null,
    @get:PropertyName(FIELD_FEEDBACK_CONSUMPTION) @set:PropertyName(FIELD_FEEDBACK_CONSUMPTION) var feedbackConsumptionId: Long? = null,
    @get:PropertyName(FIELD_QUESTIONNAIRE_ANSWERED) @set:PropertyName(FIELD_QUESTIONNAIRE_ANSWERED) var questionnaireAnsweredId: Long? = null,
    @get:PropertyName(FIELD_ADDON_TYPE) @set:PropertyName(FIELD_ADDON_TYPE) var addonTypeId: Int? = null,

    @get:PropertyName(FIELD_LANG_MESSAGES) @set:PropertyName(FIELD_LANG_MESSAGES) var langMessages: Map<String, String> = emptyMap(),
    @get:PropertyName(FIELD_RECIPIENTS) @set:PropertyName(FIELD_RECIPIENTS) var recipients: MutableMap<String, RecipientInfo> = mutableMapOf(),
    @get:PropertyName(FIELD_CREATED_DATE) @set:PropertyName(FIELD_CREATED_DATE) var created: Timestamp = Timestamp.now(),
    @get:PropertyName(FIELD_CREATED_BY) @set:PropertyName(FIELD_CREATED_BY) var createdById: Long = -1,
    @get:PropertyName(FIELD_VISIBLE_TO_USER) @set:PropertyName(FIELD_VISIBLE_TO_USER) var visibleToUser: List<Long>,

    @get:PropertyName(FIELD_SYNC_FLAG) @set:PropertyName(FIELD_SYNC_FLAG) var syncFlag: Int? = -1

) : FirestoreModel<Event>() {


    // Keys read with a plain cast (id, facility, recipients, created, created_by) must be present
    // with the right type, or the cast throws. Keys read with a safe cast become null or empty
    // when missing or of another type. A missing sync_flag gives null here, not the -1 default.
    constructor(map: Map<String, Any>) : this(
        id = map[FIELD_ID] as Long,
        type = map[FIELD_TYPE] as? String,
        facilityId = map[FIELD_FACILITY] as Long,
        spaceId = map[FIELD_SPACE] as? Long,
        customSpace = map[FIELD_CUSTOM_SPACE] as? String,
        cleanupId = map[FIELD_CLEANUP] as? Long,
        reservationId = map[FIELD_RESERVATION] as? Long,
        assignmentId = map[FIELD_ASSIGNMENT] as? Long,
        lostAndFoundId = map[FIELD_LOST_AND_FOUND] as? Long,
        feedbackId = map[FIELD_FEEDBACK] as? Long,
        spaceConsumptionId = map[FIELD_SPACE_CONSUMPTION] as? Long,
        feedbackConsumptionId = map[FIELD_FEEDBACK_CONSUMPTION] as? Long,
        questionnaireAnsweredId = map[FIELD_QUESTIONNAIRE_ANSWERED] as? Long,
        addonTypeId = (map[FIELD_ADDON_TYPE] as? Long)?.toInt(),
        langMessages = map[FIELD_LANG_MESSAGES] as? Map<String, String> ?: emptyMap(),
        recipients = ((map[FIELD_RECIPIENTS] as MutableMap<String, Map<String, Any>>).mapValues { RecipientInfo(it.value) }).toMutableMap(),
        created = map[FIELD_CREATED_DATE] as Timestamp,
        createdById = map[FIELD_CREATED_BY] as Long,
        visibleToUser = map[FIELD_VISIBLE_TO_USER] as? List<Long> ?: emptyList(),
        syncFlag = (map[FIELD_SYNC_FLAG] as? Long)?.toInt()
    )


    // Overwrites every property of this instance from the map and returns the same instance, using
    // the constructor's rules.
    override fun parseData(map: Map<String, Any?>): Event {
        id = map[FIELD_ID] as Long
        type = map[FIELD_TYPE] as? String
        facilityId = map[FIELD_FACILITY] as Long
        spaceId = map[FIELD_SPACE] as? Long
        customSpace = map[FIELD_CUSTOM_SPACE] as? String
        cleanupId = map[FIELD_CLEANUP] as? Long
        reservationId = map[FIELD_RESERVATION] as? Long
        assignmentId = map[FIELD_ASSIGNMENT] as? Long
        lostAndFoundId = map[FIELD_LOST_AND_FOUND] as? Long
        feedbackId = map[FIELD_FEEDBACK] as? Long
        spaceConsumptionId = map[FIELD_SPACE_CONSUMPTION] as? Long
        feedbackConsumptionId = map[FIELD_FEEDBACK_CONSUMPTION] as? Long
        questionnaireAnsweredId = map[FIELD_QUESTIONNAIRE_ANSWERED] as? Long
        // Firestore hands integers back as Long, so the value is read as Long and narrowed to Int,
        // e.g. a stored 3 arrives as 3L and becomes 3.
        addonTypeId = (map[FIELD_ADDON_TYPE] as? Long)?.toInt()
        langMessages = map[FIELD_LANG_MESSAGES] as? Map<String, String> ?: emptyMap()
        // Each nested recipient map is wrapped in RecipientInfo under the same user-id string key.
        // The copy is made mutable to match the property's type.
        recipients = ((map[FIELD_RECIPIENTS] as MutableMap<String, Map<String, Any>>).mapValues { RecipientInfo(it.value) }).toMutableMap()
        created = map[FIELD_CREATED_DATE] as Timestamp
        createdById = map[FIELD_CREATED_BY] as Long
        visibleToUser = map[FIELD_VISIBLE_TO_USER] as? List<Long> ?: emptyList()
        syncFlag = (map[FIELD_SYNC_FLAG] as? Long)?.toInt()
        return this
    }

    // Exclude keeps this helper out of the fields written to Firestore.
    @Exclude
    fun getMessage(languageId: String): String? {
        // Falls back to the first available message
        return langMessages.getLangValue(languageId) { it.values.firstOrNull() }
    }

    @Exclude
    fun isRead(userId: Long): Boolean {
        // Recipient keys are user ids as strings, e.g. 42 looks up "42". The user counts as read
        // only if an entry exists and its seen is non-null, so a non-recipient gives false.
        return recipients[userId.toString()]?.seen != null
    }

    @Exclude
    fun isUserRecipient(userId: Long): Boolean {
        // True for any recipient entry, whether or not it has been seen.
        return recipients.containsKey(userId.toString())
    }

    @Exclude
    fun updateSeenLocal(userId: Long, seen: Timestamp = Timestamp.now()) {
        // Changes only the in-memory entry. If the user has no entry, recipients stays unchanged.
        recipients[userId.toString()]?.seen = seen
        // The flag is set even when no recipient entry was updated.
        syncFlag = 2
    }

    companion object {
        /**
         * Collection that holds these documents.
         */
        const val COLLECTION = "events"

        //General
        const val FIELD_ID = "id"
        /**
         * Stored key names differ from the property names; the PropertyName annotations bind each
         * property to its key.
         */
        const val FIELD_TYPE = "notification_type"
        const val FIELD_FACILITY = "id_facility"
        const val FIELD_SPACE = "id_space"
        const val FIELD_CUSTOM_SPACE = "custom_space"

        const val FIELD_CLEANUP = "id_cleanup"
        const val FIELD_RESERVATION = "id_reservation"
        const val FIELD_ASSIGNMENT = "id_assignment"
        const val FIELD_LOST_AND_FOUND = "id_lofo_report"
        const val FIELD_FEEDBACK = "id_feedback"
        const val FIELD_SPACE_CONSUMPTION = "id_space_consumption"
        const val FIELD_FEEDBACK_CONSUMPTION = "id_feedback_consumption"
        const val FIELD_QUESTIONNAIRE_ANSWERED = "id_questionnaire_answered"
        const val FIELD_ADDON_TYPE = "id_addon_type"

        /**
         * When this key is missing or not a list, parsing yields an empty list.
         */
        const val FIELD_VISIBLE_TO_USER = "visible_to_user"

        const val FIELD_LANG_MESSAGES = "lang_messages"
        const val FIELD_RECIPIENTS = "recipients"
        const val FIELD_CREATED_DATE = "created"
        const val FIELD_CREATED_BY = "id_created_by"
        /**
         * Read as Long and narrowed to Int, like the addon type.
         */
        const val FIELD_SYNC_FLAG = "sync_flag"

        /**
         * Builds a dotted Firestore field path for one user's seen value, e.g. 42 gives
         * "recipients.42.seen". It matches the string keys used in recipients, so an update can
         * touch one entry without rewriting the whole map.
         */
        fun getRecipientSeenField(userId: Long) = "$FIELD_RECIPIENTS.${userId}.seen"
    }
}
