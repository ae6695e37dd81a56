/*
 * Cleaning progress states, each paired with an integer code from 1 to 5.
 */
package si.peldero.common.models

enum class CleaningProgressState(
    val state: Int
) {
    TODO(1),
    IN_PROGRESS(2),
    ON_PAUSE(3),
    FINISHED_SUCCESS(4),
    FINISHED_FAILURE(5),
}
