/*
 * An unchecked base exception that needs a message and takes an optional cause.
 */
package si.peldero.common.throwable

open class FlexException : RuntimeException {
    constructor(message: String, cause: Throwable? = null) : super(message, cause)
}
