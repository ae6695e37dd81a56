/*
 * Carries a state picked in LofoStateDialog to its host, keyed by the report's document reference
 * id.
 */
package si.peldero.facility.lofo

import si.peldero.common.models.LofoState

/**
 * Implemented by the screen that opens LofoStateDialog; gets the state picked for a report.
 */
interface LofoStateListener {
    fun onLofoStateChanged(documentReferenceId: String, state: LofoState)
}
