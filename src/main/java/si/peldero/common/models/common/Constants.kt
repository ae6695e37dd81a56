/*
 * Declares NO_ID, a package-level Long constant set to -1.
 */
package si.peldero.common.models.common

const val NO_ID = -1L
