/*
 * Lets a lifecycle owner run an action after checking runtime permissions, asking the user only
 * for those not yet granted. checkPermissions finds the missing permissions and may show a
 * rationale dialog first. requestPermissionsWithActions then stores both callbacks and calls the
 * implementer's onRequestPermissions. The system's answer must be passed back to
 * onRequestedPermissionsResult, which runs one of the stored callbacks.
 */
package si.peldero.facility.common

import android.content.Context
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

interface PermissionsHandler : LifecycleOwner {

    /**
     * These callbacks are stored between the request and its result, and each is cleared after it
     * runs, so it fires at most once per request.
     */
    var pendingOpSufficient: (() -> Unit)?

    var pendingOpInsufficient: (() -> Unit)?

    fun onRequestPermissions(permissions: Array<String>, requestCode: Int)

    fun requestPermissionsWithActions(
        permissions: List<String>,
        pendingOp: () -> Unit,
        pendingOpInsufficient: (() -> Unit)?
    ) {
        this.pendingOpSufficient = pendingOp
        this.pendingOpInsufficient = pendingOpInsufficient
        // Every request uses the same code, so a new request made before the answer replaces the
        // earlier callbacks.
        onRequestPermissions(permissions.toTypedArray(), REQUEST_CODE_MULTIPLE)
    }

    fun shouldShowRationale(permission: String): Boolean

    fun checkPermissions(
        context: Context,
        permissions: List<String>,
        onSufficientPermissions: () -> Unit,
        onInsufficientPermissions: (() -> Unit)?
    ) {
        val statuses =
            permissions.map { permission -> permission to ContextCompat.checkSelfPermission(context, permission) }
        // For example, with camera granted and storage denied, remaining holds only storage, so
        // only storage is requested.
        val remaining =
            statuses.filterNot { permissionStatus -> permissionStatus.second == PackageManager.PERMISSION_GRANTED }
                .map { permissionStatus -> permissionStatus.first }
        if (remaining.isNotEmpty()) {
            // Only the first missing permission decides whether the dialog is shown, and
            // cancelling it runs the insufficient callback without asking the system.
            if (shouldShowRationale(remaining.first())) {
                AlertDialog.Builder(context).apply {
                    setMessage("Permissions are needed to access this functionality")
                    setCancelable(false)
                    setPositiveButton(android.R.string.ok) { _, _ ->
                        requestPermissionsWithActions(
                            remaining,
                            onSufficientPermissions,
                            onInsufficientPermissions
                        )
                    }
                    setNegativeButton(android.R.string.cancel) { _, _ ->
                        onInsufficientPermissions?.invoke()
                    }
                    create().show()
                }
            } else {
                requestPermissionsWithActions(
                    remaining,
                    onSufficientPermissions,
                    onInsufficientPermissions
                )
            }
        } else {
            // Nothing is requested on this path, so the action runs directly.
            pendingOpSufficient = null
            onSufficientPermissions()
        }
    }

    fun onRequestedPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ): Boolean {
        // A result that arrives after the owner is destroyed runs neither callback.
        val currentState = lifecycle.currentState
        if (currentState == Lifecycle.State.DESTROYED) {
            return false
        }
        // Results with any other request code return false so the caller can handle them itself.
        return when (requestCode) {
            REQUEST_CODE_MULTIPLE -> {
                // Every grant result must be granted. An empty array, as from an interrupted
                // request, takes the insufficient path.
                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    pendingOpSufficient?.invoke()
                    pendingOpSufficient = null
                } else {
                    pendingOpInsufficient?.invoke()
                    pendingOpInsufficient = null
                }
                true
            }
            else -> false
        }
    }

    /**
     * Drops both callbacks so they cannot run after the owner is gone.
     */
    fun onOwnerDestroyed() {
        pendingOpInsufficient = null
        pendingOpSufficient = null
    }

    companion object {
        const val REQUEST_CODE_MULTIPLE = 1
    }
}
