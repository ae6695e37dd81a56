/*
 * Forwards every BottomNotificationData emission to the onChanged callback given at construction,
 * as an RxJava Consumer.
 */
package si.peldero.facility.tasks

import io.reactivex.functions.Consumer

internal class ObserveBottomNotificationsDisposable(
    private val onChanged: (BottomNotificationData) -> Unit
) : Consumer<BottomNotificationData> {
    override fun accept(data: BottomNotificationData) {
        onChanged(data)
    }
}
