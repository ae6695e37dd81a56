package si.peldero.common.models

import si.peldero.common.models.common.DataChanges

/**
 * Lets a model compare itself against another instance of T and produce a T from itself.
 */
interface ChangedModel<T> {
    /**
     * Checks if there are any changes between this object and the object [dataModel]
     */
    fun dataChanges(dataModel: T?): DataChanges

    fun copyDataModel(): T
}
