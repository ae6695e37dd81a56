/*
 * Forwards each reservation change event from an RxJava stream to the presenter, running the
 * suspending handler on the presenter's observable dispatcher rather than the emitting thread.
 */
package si.peldero.facility.spaces.details

import io.reactivex.functions.Consumer
import si.peldero.common.models.Reservation
import si.peldero.common.utils.launchOn
import si.peldero.network.api.ChangedObjectReference

internal class ReservationChangeConsumer<T>(private val presenter: SpaceDetailsPresenter) : Consumer<ChangedObjectReference<Reservation>> {
	override fun accept(t: ChangedObjectReference<Reservation>?) {
		launchOn(presenter.observableDispatcher) {
			presenter.handleReservationChange(t!!)
		}
	}
}
