/*
 * Writes a debug log line when the assignment consumptions query task is cancelled, and does
 * nothing else.
 */
package si.peldero.network.api

import com.google.android.gms.tasks.OnCanceledListener

import timber.log.Timber

internal object AssignmentConsumptionsCanceledListener : OnCanceledListener {
    override fun onCanceled() {
        Timber.d("firestoreService firestoreService: getAssignmentConsumptions, onCanceled")
    }
}
