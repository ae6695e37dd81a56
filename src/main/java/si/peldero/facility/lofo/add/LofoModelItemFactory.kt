package si.peldero.facility.lofo.add

import si.peldero.common.models.LofoInputType

internal class LofoModelItemFactory(val activity: AddLofoActivity) : () -> LofoModelItem {
    override fun invoke() = LofoModelItem(LofoInputType.Model, null, LofoModelTextChanged(this))
}
