/*
 * Fills a caller-supplied map with the attribute list, updater id and current timestamp when
 * invoked.
 */
package si.peldero.facility.spaces.details

import com.google.firebase.Timestamp

internal class SpaceAttributesUpdateMap2(
        private val attributeList: List<*>,
        private val userId: Long,
        private val currentDate: Timestamp
) : (MutableMap<String, Any?>) -> Unit {
    override fun invoke(map: MutableMap<String, Any?>) {
        // Values already stored under these keys are replaced.
        map["attributes"] = attributeList
        map["id_updated_by"] = userId
        map["updated"] = currentDate
    }
}
