package si.peldero.facility.spaces

import android.os.Bundle
import si.peldero.common.models.FlexUser
import si.peldero.common.models.Sector
import si.peldero.common.models.Space
import si.peldero.common.models.SpacesType

suspend fun AbstractSpacesPresenter.showSectorsAndSpaces(
    cleanupType: SpacesType,
    mappedSpaces: Map<Long, Space>,
    sectorMap: Map<Long, Sector>,
    userMap: Map<Long, FlexUser>,
    savedInstanceState: Bundle?
) {
    // Nothing is shown when no view is attached, and the data is not kept for a later view.
    getMvpView()?.showSectorsAndSpaces(
        cleanupType,
        mappedSpaces,
        sectorMap,
        userMap,
        savedInstanceState
    )
}
