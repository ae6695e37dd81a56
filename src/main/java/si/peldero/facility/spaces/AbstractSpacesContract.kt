/*
 * Declares the callbacks a spaces list view implements; SpacesContract.View adds nothing to them.
 */
package si.peldero.facility.spaces

import android.os.Bundle
import si.peldero.common.models.FlexUser
import si.peldero.common.models.Sector
import si.peldero.common.models.Space
import si.peldero.common.models.SpacesType
import si.peldero.network.api.ChangedObjectReference
import si.peldero.network.mvp.MvpView

/**
 * What AbstractSpacesPresenter reports to a spaces list: the first load, then batches of sector
 * and space changes.
 */
interface AbstractSpacesContract {
    interface View : MvpView {
        /**
         * The first full load: spaces grouped by sector, lookups of all sectors and users by id,
         * and the saved state for the view to restore.
         */
        fun showSectorsAndSpaces(
            cleanupType: SpacesType,
            mappedSpaces: Map<Sector, List<Space>>,
            allSectors: Map<Long, Sector>,
            allUsers: Map<Long, FlexUser>,
            savedInstanceState: Bundle?
        )

        /**
         * spaceMap lets sector changes be applied with spaces resolved by id.
         */
        fun batchSectorChanges(listChanges: List<ChangedObjectReference<Sector>>, spaceMap: Map<Long, Space>)
        fun batchSpaceChanges(listChanges: MutableList<ChangedObjectReference<Space>>)
        fun showError(cause: Throwable)
    }
}
