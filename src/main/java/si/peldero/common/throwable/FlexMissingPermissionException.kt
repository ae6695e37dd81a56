/*
 * An unchecked exception whose message names the missing permission in quotes.
 */
package si.peldero.common.throwable

class FlexMissingPermissionException(permission: String, cause: Throwable? = null) :
    FlexException("Missing needed permission '$permission'!", cause)
