/*
 * devMessage becomes the exception message, displayMessage is meant for users, and fatal defaults
 * to true.
 */
package si.peldero.common.throwable

open class FlexFirestoreException(
    val displayMessage: String,
    devMessage: String,
    e: Throwable? = null,
    val fatal: Boolean = true
) : FlexException(devMessage, e)
