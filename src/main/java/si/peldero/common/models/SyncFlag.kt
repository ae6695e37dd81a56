package si.peldero.common.models

/**
 * Sync flag codes, plus a check on whether a document may be edited.
 */
object SyncFlag {
    const val SYNC_FLAG_NEW_CREATED_DOCUMENT = 3
    const val SYNC_FLAG_UPDATED_DOCUMENT = 2
    const val SYNC_FLAG_ERROR_ON_CREATE = 6

    /**
     * Only the new-created and error-on-create flags return false. SYNC_FLAG_UPDATED_DOCUMENT and
     * any unknown code return true.
     */
    fun isAvailableToEdit(syncFlag: Int): Boolean {
        when (syncFlag) {
            SYNC_FLAG_NEW_CREATED_DOCUMENT -> return false
            SYNC_FLAG_ERROR_ON_CREATE -> return false
        }
        return true
    }
}
