package si.peldero.facility.assignment.detailed

import si.peldero.facility.common.list.AbstractSortableItem

/**
 * Update step that ignores the item it is handed and always yields the item given at construction.
 */
internal class ReturnUpdatedDataItem(
    private val updatedDataItem: AbstractSortableItem<*>
) : suspend () -> AbstractSortableItem<*> {

    /**
     * @return The data item that was passed to this updater.
     */
    override suspend fun invoke(): AbstractSortableItem<*> {
        return updatedDataItem
    }
}
