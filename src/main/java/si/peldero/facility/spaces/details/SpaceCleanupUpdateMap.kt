/*
 * Fills a caller-supplied map with a space's cleanness value, updater and timestamps. It also
 * writes the Workday cleanup fields and, optionally, the attributes.
 */
package si.peldero.facility.spaces.details

import com.google.firebase.Timestamp
import si.peldero.common.models.Space
import si.peldero.common.models.SpacesType

internal class SpaceCleanupUpdateMap(
        private val type: String,
        private val userId: Long,
        private val currentDate: Timestamp,
        private val attrChanges: Boolean,
        private val attributeList: List<*>
) : (MutableMap<String, Any?>) -> Unit {
    override fun invoke(map: MutableMap<String, Any?>) {
        map["cleanness"] = type
        map["id_updated_by"] = userId
        map["updated"] = currentDate
        // When attrChanges is false, the attributes key is not written.
        if (attrChanges) {
            map["attributes"] = attributeList
        }
        // The key comes from Space.getCleanupField for Workday. It gets the same currentDate that
        // is written to "updated".
        Space.getCleanupField(SpacesType.Workday, "checked").let {
            map[it] = currentDate
        }
        // The same userId is recorded as the Workday cleanup updater.
        Space.getCleanupField(SpacesType.Workday, "id_updated_by").let {
            map[it] = userId
        }
        Space.getCleanupField(SpacesType.Workday, "updated").let {
            map[it] = currentDate
        }
    }
}
