/*
 * A Firestore exception for a user deactivated on a facility, created as non-fatal.
 */
package si.peldero.common.throwable

class FlexDeactivatedUserOnFacilityException(
    displayMessage: String,
    devMessage: String,
    e: Throwable? = null
) : FlexFirestoreException(displayMessage, devMessage, e, fatal = false)
