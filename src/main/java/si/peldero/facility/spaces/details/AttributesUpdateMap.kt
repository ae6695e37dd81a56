/*
 * Fills a caller-supplied map with the attribute list, updater id and update timestamp when
 * invoked.
 */
package si.peldero.facility.spaces.details

import com.google.firebase.Timestamp

internal class AttributesUpdateMap(
        private val attributes: List<*>,
        private val userId: Long,
        private val updated: Timestamp
) : (MutableMap<String, Any?>) -> Unit {
    override fun invoke(map: MutableMap<String, Any?>) {
        // Values already stored under these three keys are overwritten.
        map["attributes"] = attributes
        map["id_updated_by"] = userId
        map["updated"] = updated
    }
}
