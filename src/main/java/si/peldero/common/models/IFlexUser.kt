/*
 * Shared contract for users with names, an active flag and a group id, plus derived initials and
 * status checks.
 */
package si.peldero.common.models

interface IFlexUser {
    var id: Long
    var firstname: String?
    var lastname: String?
    var is_active: Boolean?
    var id_group: Long

    /**
     * A missing name adds nothing, so a first name starting with A and no last name gives "A".
     */
    fun getInitials(): String = "%s%s".format(firstname?.getOrNull(0) ?: "", lastname?.getOrNull(0) ?: "")

    /**
     * A null is_active counts as active; only false means inactive.
     */
    val isUserActive: Boolean
        get() = is_active != false

    val isSystemAdmin: Boolean
        get() = id == 1L

    companion object
}
