/*
 * Builds the navigation action to the reset-password destination, carrying one string argument
 * under "id". The id defaults to a single space. Equality and hashCode depend only on id, so two
 * directions built with the same id compare equal. Callers get instances only through the
 * companion function, since both the outer constructor and the inner class are private.
 */
package si.peldero.facility

import android.os.Bundle
import androidx.navigation.NavDirections

class NavGraphDirections private constructor() {
    private class ActionNavigationToResetPassword(val id: String = " ") : NavDirections {
        override fun getActionId(): Int =
            R.id.action_navigation_to_reset_password

        /**
         * A new Bundle is built on every call.
         */
        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putString("id", this.id)
            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ActionNavigationToResetPassword) return false
            if (id != other.id) return false

            return true
        }

        override fun hashCode(): Int {
            return id.hashCode()
        }

        override fun toString(): String {
            return "ActionNavigationToResetPassword(id=$id)"
        }
    }

    companion object {
        fun actionNavigationToResetPassword(id: String = " "): NavDirections =
                ActionNavigationToResetPassword(id)
    }
}
