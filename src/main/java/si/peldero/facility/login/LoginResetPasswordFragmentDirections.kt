/*
 * Builds the NavDirections for leaving the reset-password screen. One action carries success,
 * message and description to the response screen under the keys its Args class reads. The other
 * delegates to the graph-wide reset-password action.
 */
package si.peldero.facility.login

import android.os.Bundle

import androidx.navigation.NavDirections

import si.peldero.facility.NavGraphDirections
import si.peldero.facility.R

class LoginResetPasswordFragmentDirections private constructor() {

    private data class ActionNavigationFromResetPasswordToResetPasswordResponse(val success: Boolean = false, val message: String = " ", val description: String = " ") : NavDirections {
        override fun getActionId(): Int =
            R.id.action_navigation_from_reset_password_to_reset_password_response

        /**
         * Key names must match those read by LoginResetPasswordResponseFragmentArgs.fromBundle,
         * because a renamed key silently falls back to its default there.
         */
        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putBoolean("success", this.success)
            result.putString("message", this.message)
            result.putString("description", this.description)
            return result
        }
    }

    companion object {
        fun actionNavigationFromResetPasswordToResetPasswordResponse(
            success: Boolean = false,
            message: String = " ",
            description: String = " "
        ): NavDirections {
            return ActionNavigationFromResetPasswordToResetPasswordResponse(
                success,
                message,
                description
            )
        }

        /**
         * Reuses the global action from NavGraphDirections, passing id straight through.
         */
        fun actionNavigationToResetPassword(id: String): NavDirections = NavGraphDirections.actionNavigationToResetPassword(id)
    }
}
