/*
 * A Firestore exception for a deactivated user, always created as non-fatal.
 */
package si.peldero.common.throwable

class FlexDeactivatedUserException(
    displayMessage: String,
    devMessage: String,
    e: Throwable? = null
) : FlexFirestoreException(displayMessage, devMessage, e, fatal = false)
