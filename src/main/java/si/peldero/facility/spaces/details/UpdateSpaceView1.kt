/*
 * Sends the new space and its changes from the old one to the view, if attached.
 */
package si.peldero.facility.spaces.details

import si.peldero.common.models.Space

internal fun SpaceDetailsPresenter.updateSpaceView(newSpace: Space, oldSpace: Space) {
	mvpView?.updateSpace(newSpace, oldSpace.dataChanges(newSpace))
}
