/*
 * Declares NO_CHANGE, the empty value of the bitmask that IChanges works on.
 */
package si.peldero.common.models.common

const val NO_CHANGE = 0L
