/*
 * Same as updateSpaceView: the view gets the new space and its diff from the old.
 */
package si.peldero.facility.spaces.details

import si.peldero.common.models.Space

internal fun SpaceDetailsPresenter.updateOccupancyStatus(newSpace: Space, oldSpace: Space) {
	mvpView?.updateSpace(newSpace, oldSpace.dataChanges(newSpace))
}
