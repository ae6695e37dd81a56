/*
 * Gives default bitmask operations over a mutable changesFlag Long that set, clear and test bits,
 * with NO_CHANGE meaning nothing has changed.
 */
package si.peldero.common.models.common

interface IChanges {
    var changesFlag: Long

    fun clearChange(flag: Long) {
        changesFlag = changesFlag and (flag.inv())
    }

    fun clearChanges() {
        changesFlag = NO_CHANGE
    }

    fun hasChange(): Boolean = changesFlag != NO_CHANGE

    fun hasChange(flag: Long): Boolean {
        // A flag of 0 always returns true, because 0 has no bits to check.
        return changesFlag and flag == flag
    }

    fun withChange(flag: Long) {
        changesFlag = flag or changesFlag
    }
}
