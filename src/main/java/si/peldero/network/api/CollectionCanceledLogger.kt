/*
 * Reports a cancelled collection fetch through LogError by wrapping a fixed message in a new
 * Throwable.
 */
package si.peldero.network.api

import com.google.android.gms.tasks.OnCanceledListener

import si.peldero.common.utils.LogError

internal object CollectionCanceledLogger : OnCanceledListener {
    override fun onCanceled() {
        LogError(Throwable("CollectionReference.getCollection facilityFirestoreError canceled"))
    }
}
