/*
 * Exposes a stored can-add-repairs flag as a no-argument Boolean function.
 */
package si.peldero.facility.main

/**
 * The flag is fixed at construction; later permission changes are not seen.
 */
class TaskActionsCanAddRepairsLabel(private val canAddRepairs: Boolean): () -> Boolean {
    override fun invoke() = canAddRepairs
}
