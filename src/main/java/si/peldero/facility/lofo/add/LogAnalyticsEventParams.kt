package si.peldero.facility.lofo.add

import android.os.Bundle

import si.peldero.common.models.LofoType

internal class LogAnalyticsEventParams(private val type: LofoType) : (Bundle) -> Unit {
    override fun invoke(params: Bundle) {
        // putString replaces any earlier value under the "lofo_type" key in the bundle.
        params.putString("lofo_type", type.value)
    }
}
