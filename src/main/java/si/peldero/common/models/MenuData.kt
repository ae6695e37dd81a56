/*
 * Describes one menu entry stored in Firestore, with an id, display order, default flag, icon,
 * title and a tag. The annotated properties let Firestore's object mapper read and write the entry
 * under snake_case keys. A second constructor builds the same object from a raw field map. The
 * companion holds those field keys and the known tag strings.
 */
package si.peldero.common.models

import com.google.firebase.firestore.PropertyName

data class MenuData(
    @get:PropertyName(FIELD_ID)            @set:PropertyName(FIELD_ID)             var id: Int? = null,
    @get:PropertyName(FIELD_ORDER)         @set:PropertyName(FIELD_ORDER)          var order: Int? = null,
    @get:PropertyName(FIELD_DEFAULT)       @set:PropertyName(FIELD_DEFAULT)        var isDefault: Boolean = false,
    @get:PropertyName(FIELD_ICON)          @set:PropertyName(FIELD_ICON)           var icon: String? = null,
    @get:PropertyName(FIELD_TITLE)         @set:PropertyName(FIELD_TITLE)          var title: String? = null,
    @get:PropertyName(FIELD_TAG)           @set:PropertyName(FIELD_TAG)            var tag: String? = null
) {

    /**
     * Firestore returns whole numbers as Long, so id and order are cast to Long and narrowed to
     * Int; a missing key or another type, such as a Double, gives null. The default flag is cast
     * without a null check, so the map must hold a Boolean under is_default, or the cast throws.
     */
    constructor(map: Map<String, Any?>): this(
        (map[FIELD_ID]              as? Long)?.toInt(),
        (map[FIELD_ORDER]           as? Long)?.toInt(),
        (map[FIELD_DEFAULT]         as Boolean),
        (map[FIELD_ICON]            as? String),
        (map[FIELD_TITLE]           as? String),
        (map[FIELD_TAG]             as? String ))

    companion object {
        const val FIELD_ID            = "id"
        const val FIELD_ORDER         = "order"
        const val FIELD_DEFAULT       = "is_default"
        const val FIELD_ICON          = "vector_icon"
        const val FIELD_TITLE         = "title"
        const val FIELD_TAG           = "tag"

        // These are the values the tag property is compared against; they mix hyphens and
        // underscores, so they must be matched exactly as written.
        const val TAG_INTERCOM                  = "intercom"
        const val TAG_NOTICEBOARD               = "noticeboard"
        const val TAG_OVERVIEW                  = "overview"
        const val TAG_STATUS                    = "status"
        const val TAG_STATUS_MY                 = "status-my"
        const val TAG_QUICK_ASSIGNMENTS         = "quick-assignments"
        const val TAG_SOPS_MOBILE               = "sops_mobile"

        const val TAG_ASSIGN                    = "assign"
        const val TAG_ASSIGNMENT_TASK           = "assignment-task"
        const val TAG_ASSIGNMENT_REPAIR         = "assignment-repair"
        const val TAG_ASSIGNMENT_COMMENT        = "assignment-comment"

        const val TAG_MINIBAR_MANAGEMENT        = "minibar-management"
        const val TAG_LAUNDRY_MANAGEMENT        = "laundry-management"
        const val TAG_VMANAGEMENT               = "vfc-management"
        const val TAG_LOST_AND_FOUND            = "lost-and-found"
        const val TAG_COSMETICS_MANAGEMENT      = "cosmetics-management"
        const val TAG_QUESTIONNAIRES            = "questionnaires"

        const val TAG_MANAGEMENT_DASHBOARD      = "management_dashboard"
        const val TAG_CLEANING_TIMES_DASHBOARD  = "cleaning_times_dashboard"

        const val TAG_SPEECH_TRANSLATOR         = "speech-translator"
        const val TAG_RESERVATION_GUEST         = "reservation-guest"
        const val TAG_FLASHLIGHT                = "flashlight"
        const val TAG_CAMERA                    = "camera"
    }
}
