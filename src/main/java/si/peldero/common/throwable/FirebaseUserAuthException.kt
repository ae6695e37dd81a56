/*
 * A Firestore exception marked non-fatal, carrying separate user and developer messages.
 */
package si.peldero.common.throwable

class FirebaseUserAuthException(
    displayMessage: String,
    devMessage: String,
    e: Throwable? = null
) : FlexFirestoreException(displayMessage, devMessage, e, fatal = false)
