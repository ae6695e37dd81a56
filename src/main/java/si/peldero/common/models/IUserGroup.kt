/*
 * Contract for user groups with translated titles, where the group with id 1 is treated as the
 * admin group.
 */
package si.peldero.common.models

interface IUserGroup : BaseModel {
    var id: Long?
    var lang_title: Map<String, String>

    fun getTitle(language: String): String? {
        return lang_title.getTranslation(language, "/")
    }

    fun isAdminGroup(): Boolean = id == ADMIN_GROUP_ID

    companion object {
        private const val ADMIN_GROUP_ID = 1L
        fun adminGroupId() = ADMIN_GROUP_ID
    }
}
