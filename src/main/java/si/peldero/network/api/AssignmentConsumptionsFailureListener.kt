/*
 * Writes a debug log line when the assignment consumptions query fails; the exception itself is
 * not logged.
 */
package si.peldero.network.api

import com.google.android.gms.tasks.OnFailureListener

import timber.log.Timber

internal object AssignmentConsumptionsFailureListener : OnFailureListener {
    override fun onFailure(it: Exception) {
        Timber.d("firestoreService firestoreService: getAssignmentConsumptions, onFailure")
    }
}
