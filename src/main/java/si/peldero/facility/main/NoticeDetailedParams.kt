/*
 * Bundle filler that stores the given notificationId as a Long under the key notification_id.
 */
package si.peldero.facility.main

import android.os.Bundle

class NoticeDetailedParams(private val notificationId: Long): (Bundle) -> Unit {
    override fun invoke(params: Bundle) {
        params.putLong("notification_id", notificationId)
    }
}
