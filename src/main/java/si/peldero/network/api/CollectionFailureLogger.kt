/*
 * Reports a failed collection fetch through LogError, passing the exception and its localized
 * message.
 */
package si.peldero.network.api

import com.google.android.gms.tasks.OnFailureListener

import si.peldero.common.utils.LogError

internal object CollectionFailureLogger : OnFailureListener {
    override fun onFailure(it: Exception) {
        LogError(it, "facilityFirestoreError ${it.localizedMessage}")
    }
}
