/*
 * Bundle filler storing LofoType.LOST.value under the key lofo_type, as ExpandedLofoLostParams
 * does.
 */
package si.peldero.facility.main

import android.os.Bundle
import si.peldero.common.models.LofoType

val LostAndFoundDetailedParams: (Bundle) -> Unit = {
    it.putString("lofo_type", LofoType.LOST.value)
}
