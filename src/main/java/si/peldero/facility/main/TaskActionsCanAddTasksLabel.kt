/*
 * Exposes a stored can-add-tasks flag as a no-argument Boolean function.
 */
package si.peldero.facility.main

/**
 * The flag is fixed at construction; later permission changes are not seen.
 */
class TaskActionsCanAddTasksLabel(private val canAddTasks: Boolean): () -> Boolean {
    override fun invoke() = canAddTasks
}
