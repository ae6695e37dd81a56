/*
 * Holds one questionnaire record read from or written to a Firestore collection, with each
 * property mapped by annotation to a snake_case document key kept in the companion constants.
 * Reading works two ways: the SDK can use the annotated getters and setters, or a raw field map
 * can be handed to the map constructor, which calls parseData. parseData copies scalar fields with
 * casts and builds the nested metas and questions by passing each element map to Meta and
 * Question. isRefForSpace sorts records by their referenceView value.
 */
package si.peldero.common.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.PropertyName

/**
 * @property parentId id of the parent questionnaire
 * @property createdBy user id
 * @property created date/time info
 * @property updatedBy user id
 * @property updated date/time info
 * @property deleted date/time info
 * @property started start date/time info
 * @property langTitles titles by language
 * @property langMessages messages by language
 * @property metas {@link Meta}
 */
data class Questionnaires (
    @get:PropertyName(FIELD_ID) @set:PropertyName(FIELD_ID)
    var id: Long = -1,
    @get:PropertyName(FIELD_PARENT) @set:PropertyName(FIELD_PARENT)
    var parentId: Long? = null,
    @get:PropertyName(FIELD_CREATED_BY) @set:PropertyName(FIELD_CREATED_BY)
    var createdBy: Long = -1,
    @get:PropertyName(FIELD_CREATED_DATE) @set:PropertyName(FIELD_CREATED_DATE)
    var created: Timestamp = Timestamp.now(),
    @get:PropertyName(FIELD_UPDATED_BY) @set:PropertyName(FIELD_UPDATED_BY)
    var updatedBy: Long? = null,
    @get:PropertyName(FIELD_UPDATED_DATE) @set:PropertyName(FIELD_UPDATED_DATE)
    var updated: Timestamp? = null,
    @get:PropertyName(FIELD_DELETED_DATE) @set:PropertyName(FIELD_DELETED_DATE)
    var deleted: Timestamp? = null,
    @get:PropertyName(FIELD_START_DATE) @set:PropertyName(FIELD_START_DATE)
    var started: Timestamp? = null,
    @get:PropertyName(FIELD_GROUP_CHILDREN) @set:PropertyName(FIELD_GROUP_CHILDREN)
    var groupChildren: Int = 0,
    @get:PropertyName(FIELD_REFERENCE_VIEW) @set:PropertyName(FIELD_REFERENCE_VIEW)
    var referenceView: String? = null,
    @get:PropertyName(FIELD_LEVEL) @set:PropertyName(FIELD_LEVEL)
    var level: Int = 0,
    @get:PropertyName(FIELD_ORDER) @set:PropertyName(FIELD_ORDER)
    var order: Int = 0,
    @get:PropertyName(FIELD_FACILITIES) @set:PropertyName(FIELD_FACILITIES)
    var facilities: List<Long> = listOf(),
    @get:PropertyName(FIELD_TITLES) @set:PropertyName(FIELD_TITLES)
    var langTitles: Map<String, String> = mapOf(),
    @get:PropertyName(FIELD_MESSAGE) @set:PropertyName(FIELD_MESSAGE)
    var langMessages: Map<String, String> = mapOf(),
    @get:PropertyName(FIELD_METAS) @set:PropertyName(FIELD_METAS)
    var metas: List<Meta> = listOf(),
    @get:PropertyName(FIELD_QUESTIONS) @set:PropertyName(FIELD_QUESTIONS)
    var questions: List<Question> = listOf(),
    @get:PropertyName(FIELD_VISIBLE_TO_USER) @set:PropertyName(FIELD_VISIBLE_TO_USER)
    var visibleToUser: List<Long> = listOf()
) : FirestoreModel<Questionnaires>() {
    // The annotations and parseData both read these key strings, so renaming one changes how every
    // stored document is read and written.
    companion object {
        const val COLLECTION = "questionnaires"

        const val FIELD_ID: String = "id"
        const val FIELD_PARENT: String = "id_parent"
        const val FIELD_CREATED_DATE: String = "created"
        const val FIELD_CREATED_BY: String = "id_created_by"
        const val FIELD_UPDATED_DATE: String = "updated"
        const val FIELD_UPDATED_BY: String = "id_updated_by"
        const val FIELD_DELETED_DATE: String = "deleted"
        const val FIELD_START_DATE: String = "date_start"

        const val FIELD_REFERENCE_VIEW: String = "reference_view"
        const val FIELD_LEVEL: String = "level"
        const val FIELD_ORDER: String = "order"
        const val FIELD_TITLES: String = "lang_titles"
        const val FIELD_MESSAGE: String = "lang_messages"
        const val FIELD_GROUP_CHILDREN: String = "group_children"
        const val FIELD_FACILITIES: String = "facilities"
        const val FIELD_METAS: String = "metas"
        const val FIELD_QUESTIONS: String = "questions"

        const val FIELD_VISIBLE_TO_USER: String = "visible_to_user"


        /**
         * Used when group_children is missing or not a Long.
         */
        const val DEFAULT_GROUP_CHILDREN: Int = 0
        /**
         * Reference view names used as [referenceView] values
         */
        const val REF_USERS_ALL = "VIEW_REF_QUESTIONNAIRE_USERS_ALL_SELECT"
        const val REF_SPACES_FOR_CLEANUP = "VIEW_REF_QUESTIONNAIRE_SPACES_FOR_CLEANUP_SELECT"
        const val REF_SPACES = "VIEW_REF_QUESTIONNAIRE_SPACES_SELECT"
        const val REF_SPACES_ACL = "VIEW_REF_QUESTIONNAIRE_SPACES_ACL_SELECT"
        const val REF_USERS_HEAD_RECEPTION = "VIEW_REF_QUESTIONNAIRE_USERS_HEAD_RECEPTION_SELECT"
        const val REF_USERS_HEAD_HOUSEHOLD = "VIEW_REF_QUESTIONNAIRE_USERS_HEAD_HOUSEHOLD_SELECT"
        const val REF_USERS_MAID = "VIEW_REF_QUESTIONNAIRE_USERS_MAID_SELECT"
        const val REF_USERS_SUPERVISOR = "VIEW_REF_QUESTIONNAIRE_USERS_SUPERVISORS_SELECT"
    }

    // The primary constructor runs first with all defaults, then parseData overwrites every
    // property, so values missing from the map replace the defaults with null, empty or fallback
    // values.
    constructor(map: Map<String, Any?>) : this() {
        parseData(map)
    }

    // Only the three space views return true; a null referenceView or any user view returns false.
    fun isRefForSpace() : Boolean {
        return (referenceView == REF_SPACES || referenceView == REF_SPACES_ACL || referenceView == REF_SPACES_FOR_CLEANUP)
    }


    // The generic casts below check only the outer List or Map type, so list elements or map
    // values of the wrong type get through and fail later when used.
    @Suppress("UNCHECKED_CAST")
    override fun parseData(map: Map<String, Any?>): Questionnaires {

        // Hard casts mark required keys: a missing or wrongly typed id, created, id_created_by,
        // level or order throws here. Nullable fields use as? instead, so a wrong type becomes
        // null rather than an error.
        id = map[FIELD_ID] as Long
        parentId = map[FIELD_PARENT] as? Long
        created = map[FIELD_CREATED_DATE] as Timestamp
        createdBy = map[FIELD_CREATED_BY] as Long
        updated = map[FIELD_UPDATED_DATE] as? Timestamp
        updatedBy = map[FIELD_UPDATED_BY] as? Long
        deleted = map[FIELD_DELETED_DATE] as? Timestamp
        started = map[FIELD_START_DATE] as? Timestamp

        // Firestore returns integers as Long, hence the Long cast then toInt; for example 3L
        // becomes 3, and an absent key gives 0.
        groupChildren = (map[FIELD_GROUP_CHILDREN] as? Long)?.toInt() ?: DEFAULT_GROUP_CHILDREN
        referenceView = map[FIELD_REFERENCE_VIEW] as? String
        // toInt keeps only the low 32 bits, so 4294967297L would become 1.
        level = (map[FIELD_LEVEL] as Long).toInt()
        order = (map[FIELD_ORDER] as Long).toInt()
        facilities = map[FIELD_FACILITIES] as? List<Long> ?: listOf()
        langTitles = map[FIELD_TITLES] as? Map<String, String> ?: mapOf()
        langMessages = map[FIELD_MESSAGE] as? Map<String, String> ?: mapOf()
        // A missing or non-list value gives an empty list; each element map is turned into a Meta
        // through its map constructor.
        metas = (map[FIELD_METAS] as? List<Map<String, Any?>>)?.map { Meta(it) } ?: listOf()
        questions = (map[FIELD_QUESTIONS] as? List<Map<String, Any?>>)?.map { Question(it) } ?: listOf()

        visibleToUser = map[FIELD_VISIBLE_TO_USER] as? List<Long> ?: listOf()

        // Returns the same instance so callers can chain; the map constructor ignores this result.
        return this
    }
}
