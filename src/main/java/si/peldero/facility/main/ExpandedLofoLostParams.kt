/*
 * Bundle filler that stores LofoType.LOST.value under the key lofo_type.
 */
package si.peldero.facility.main

import android.os.Bundle
import si.peldero.common.models.LofoType

val ExpandedLofoLostParams: (Bundle) -> Unit = {
    it.putString("lofo_type", LofoType.LOST.value)
}
