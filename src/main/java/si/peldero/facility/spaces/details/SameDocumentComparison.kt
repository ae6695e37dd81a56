/*
 * Two consumption records count as the same when their document ids are equal, whatever their
 * other fields hold.
 */
package si.peldero.facility.spaces.details

import si.peldero.common.models.SpaceConsumption

internal object SameDocumentComparison: (SpaceConsumption, SpaceConsumption) -> Boolean {
	override fun invoke(currentConsumption: SpaceConsumption, updatedConsumption: SpaceConsumption): Boolean {
		return currentConsumption.documentId == updatedConsumption.documentId
	}

}
