/*
 * Lists the stages a lost-and-found item goes through, each with a numeric code, a title string
 * and an icon.
 */
package si.peldero.common.models

import si.peldero.common.R

enum class LofoState(val state: Int, val titleResId: Int, val iconResId: Int) {
    SUBMITTED(1, R.string.assignment_state_submitted, R.drawable.ic_cancel),
    SENT(2, R.string.sent, R.drawable.ic_sent),
    RETURNED(3, R.string.returned, R.drawable.ic_return),
    ARCHIVED(4, R.string.archived, R.drawable.ic_archive_empty),
    WRITTEN_OFF(5, R.string.written_off, R.drawable.ic_write_off),
    DELETED(6, R.string.generic_deleted, R.drawable.ic_delete);

    /**
     * True for RETURNED (3) and every later stage, such as ARCHIVED (4); false for SUBMITTED and
     * SENT.
     */
    val isCompleted: Boolean
        get() = state >= RETURNED.state
}
