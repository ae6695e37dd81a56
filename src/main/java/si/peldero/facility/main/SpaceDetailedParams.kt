/*
 * Bundle filler storing the given spaceId as a Long under the key space_id.
 */
package si.peldero.facility.main

import android.os.Bundle

class SpaceDetailedParams(private val spaceId: Long): (Bundle) -> Unit {
    override fun invoke(params: Bundle) {
        params.putLong("space_id", spaceId)
    }
}
