/*
 * Takes a triple of sector, space and user maps and, on the presenter's observable dispatcher,
 * loads them into the presenter. It then subscribes to changes for the cleanup type, user and "my
 * spaces" filter.
 */
package si.peldero.facility.spaces

import android.os.Bundle
import io.reactivex.functions.Consumer
import kotlin.Triple
import si.peldero.common.models.FlexUser
import si.peldero.common.models.Sector
import si.peldero.common.models.Space
import si.peldero.common.models.SpacesType
import si.peldero.common.utils.launchOn

class SectorsSpacesConsumer(
    private val presenter: AbstractSpacesPresenter<*>,
    private val cleanupType: SpacesType,
    private val savedInstanceState: Bundle?,
    private val userId: Long,
    private val filterSpacesMy: Boolean
) : Consumer<Triple<Map<Long, Sector>, Map<Long, Space>, Map<Long, FlexUser>>> {
    override fun accept(sectorsSpaces: Triple<Map<Long, Sector>, Map<Long, Space>, Map<Long, FlexUser>>) {
        presenter.observableDispatcher.launchOn {
            val (sectorMap, spaceMap, users) = sectorsSpaces
            // The saved instance state is forwarded as args and may be null.
            presenter.mapSectorsSpacesAndUsers(
                cleanupType,
                sectorMap,
                spaceMap,
                users,
                args = savedInstanceState
            )
            // This runs after mapping, in the same launched block, so the subscription always
            // follows the initial load.
            presenter.subscribeToChanges(cleanupType, userId, filterSpacesMy)
        }
    }
}
