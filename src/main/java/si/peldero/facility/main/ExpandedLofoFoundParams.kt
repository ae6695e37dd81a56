/*
 * Bundle filler that stores LofoType.FOUND.value under the key lofo_type.
 */
package si.peldero.facility.main

import android.os.Bundle
import si.peldero.common.models.LofoType

val ExpandedLofoFoundParams: (Bundle) -> Unit = {
    it.putString("lofo_type", LofoType.FOUND.value)
}
