/*
 * Models a user group from the Firestore "user_groups" collection, with translated titles, menu
 * items and nested assignment states, and records in changesFlag which fields were set or changed.
 * The map constructor flags every field that arrived non-empty. parseData clears the flags first
 * and then flags only fields whose newly parsed value differs from the current one, so repeated
 * calls on one instance report what each update changed. toUserGroup copies the id, title and
 * document identifiers into a UserGroup.
 */
package si.peldero.common.models

import si.peldero.common.models.common.IChanges

data class DefaultUserGroup(
    override var id: Long? = null,
    override var lang_title: Map<String, String> = mapOf(),
    var menu_items: List<MenuData> = listOf(),
    var assignment_states: Map<String, Map<String, AssignmentState>> = mapOf(),
    override var changesFlag: Long = 0L
) : FirestoreModel<DefaultUserGroup>(), IUserGroup, IChanges {
    companion object {
        const val COLLECTION = "user_groups"

        const val FIELD_ID = "id"
        const val FIELD_LANG_TITLE = "lang_title"
        const val FIELD_ITEMS = "menu_items"
        const val FIELD_ASSIGNMENT_STATES = "assignment_states"

        /**
         * Each change constant is a distinct power of two, so several can be combined in
         * changesFlag.
         */
        const val CHANGE_ID = 1L
        const val CHANGE_LANG_TITLE = 2L
        const val CHANGE_ITEMS = 8L
        const val CHANGE_ASSIGNMENT_STATES = 16L
    }

    /**
     * A missing or mistyped field falls back to null or an empty collection, but an assignment
     * state entry that is not a map makes its hard cast throw.
     */
    constructor(map: Map<String, Any>) : this(
        map[FIELD_ID] as? Long,
        map[FIELD_LANG_TITLE] as? Map<String, String> ?: mapOf(),
        (map[FIELD_ITEMS] as? List<Map<String, Any>>)?.map { MenuData(it) } ?: listOf(),
        (map[FIELD_ASSIGNMENT_STATES] as? Map<String, Map<String, Any>>)
            ?.mapValues { it.value.mapValues { value -> AssignmentState(value.value as Map<String, Any>) } }
            ?: mapOf()
    ) {
        // For example, a map with only an id and menu items gives flags 1 and 8.
        if (id != null) withChange(CHANGE_ID)
        if (lang_title.isNotEmpty()) withChange(CHANGE_LANG_TITLE)
        if (menu_items.isNotEmpty()) withChange(CHANGE_ITEMS)
        if (assignment_states.isNotEmpty()) withChange(CHANGE_ASSIGNMENT_STATES)
    }

    override fun parseData(map: Map<String, Any?>): DefaultUserGroup {
        // Clearing first means the flags after this call describe only this call's differences.
        clearChanges()

        val id1 = map[FIELD_ID] as? Long
        if (id != id1) {
            id = id1
            withChange(CHANGE_ID)
        }

        val lang_title1 = map[FIELD_LANG_TITLE] as? Map<String, String> ?: mapOf()
        if (lang_title != lang_title1) {
            lang_title = lang_title1
            withChange(CHANGE_LANG_TITLE)
        }

        // A missing field becomes an empty list, so removing all items from the document still
        // counts as a change.
        val items1 = (map[FIELD_ITEMS] as? List<Map<String, Any>>)?.map { MenuData(it) } ?: listOf()
        if (menu_items != items1) {
            menu_items = items1
            withChange(CHANGE_ITEMS)
        }

        val states1 = (map[FIELD_ASSIGNMENT_STATES] as? Map<String, Map<String, Any>>)
            ?.mapValues { it.value.mapValues { value -> AssignmentState(value.value as Map<String, Any>) } }
            ?: mapOf()
        if (assignment_states != states1) {
            assignment_states = states1
            withChange(CHANGE_ASSIGNMENT_STATES)
        }

        return this
    }

    /**
     * The document identifiers must be copied explicitly because the new object starts without
     * them.
     */
    fun toUserGroup(): UserGroup = UserGroup(id, lang_title).also {
        it.documentReference = this@DefaultUserGroup.documentReference
        it.documentReferenceId = this@DefaultUserGroup.documentReferenceId
        it.documentId = this@DefaultUserGroup.documentId
    }
}
