/*
 * Builds the two navigation actions that lead away from the reset-password request screen. Each
 * private NavDirections class pairs a fixed action id with a Bundle built from its constructor
 * values. The companion factories are the only way to create these classes.
 */
package si.peldero.facility.login

import android.os.Bundle

import androidx.navigation.NavDirections

import si.peldero.facility.R

/**
 * With a private constructor, the class serves only as a namespace for its companion factories.
 */
class LoginRequestResetPasswordFragmentDirections private constructor() {
    private data class ActionNavigationFromRequestResetPasswordToResetPasswordResponse(val success: Boolean =
            false, val message: String = " ", val description: String = " ") :
            NavDirections {
        override fun getActionId(): Int = R.id.action_navigation_from_request_reset_password_to_reset_password_response

        @Suppress("CAST_NEVER_SUCCEEDS")
        override fun getArguments(): Bundle {
            val result = Bundle()
            // All three keys are written every time, so the Bundle always holds them even when the
            // defaults were used.
            result.putBoolean("success", this.success)
            result.putString("message", this.message)
            result.putString("description", this.description)
            return result
        }
    }

    private data class ActionNavigationFromRequestResetPasswordToInputPassword(val username: String =
            " ") : NavDirections {
        override fun getActionId(): Int = R.id.action_navigation_from_request_reset_password_to_input_password

        @Suppress("CAST_NEVER_SUCCEEDS")
        override fun getArguments(): Bundle {
            val result = Bundle()
            // "username" is the same key that LoginRequestResetPasswordFragmentArgs.fromBundle
            // looks up.
            result.putString("username", this.username)
            return result
        }
    }

    companion object {
        fun actionNavigationFromRequestResetPasswordToResetPasswordResponse(
            success: Boolean,
            message: String,
            description: String
        ): NavDirections = ActionNavigationFromRequestResetPasswordToResetPasswordResponse(success,
        message, description)

        /**
         * Returns the NavDirections interface type, so callers never see the private class.
         */
        fun actionNavigationFromRequestResetPasswordToInputPassword(username: String): NavDirections
                = ActionNavigationFromRequestResetPasswordToInputPassword(username)
    }
}
