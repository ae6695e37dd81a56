/*
 * Lists the cleanup lifecycle states, each pairing the integer stored in Cleanup.state (1 to 6)
 * with a display string resource.
 */
package si.peldero.common.models

import si.peldero.common.R

enum class CleanupState(val state: Int, val titleResId: Int) {
    UNCOMPLETED(1, R.string.cleanup_state_uncompleted),
    IN_PROGRESS(2, R.string.cleanup_state_in_progress),
    PAUSED(3, R.string.cleanup_state_on_pause),
    DONE(4, R.string.cleanup_state_completed),
    APPROVED(5, R.string.cleanup_state_approved),
    DELETED(6, R.string.cleanup_state_deleted)
}
