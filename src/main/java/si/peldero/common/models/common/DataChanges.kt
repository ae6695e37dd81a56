/*
 * Holds a mutable bitmask of change flags, merges another DataChanges into it with OR, and tests
 * whether another's bits are all present.
 */
package si.peldero.common.models.common

class DataChanges(override var changesFlag: Long = 0) : IChanges {

    fun withChange(changes: DataChanges) {
        changesFlag = changesFlag or changes.changesFlag
    }

    fun hasChange(change: DataChanges): Boolean {
        // An empty own flag never matches, and an empty argument matches only a negative own flag;
        // for example, 6 against 2 is true and 6 against 0 is false.
        return if (changesFlag != 0L) (changesFlag <= 0L || change.changesFlag != 0L) && changesFlag and change.changesFlag == change.changesFlag else false
    }

    override fun toString(): String {
        return "$changesFlag"
    }
}
