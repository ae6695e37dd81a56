/*
 * Bundles one event with the optional records loaded alongside it. The notification type is
 * derived from the event type when the object is built, and dataId stays null until parseDataId
 * runs.
 */
package si.peldero.facility.notification.ui

import org.jsoup.Jsoup
import si.peldero.common.models.Assignment
import si.peldero.common.models.Event
import si.peldero.common.models.Facility
import si.peldero.common.models.LoFoModel
import si.peldero.common.models.Reservation
import si.peldero.common.models.Space
import si.peldero.common.models.SpaceConsumption
import si.peldero.facility.notification.NotificationType
import si.peldero.facility.notification.NotificationUtil
import timber.log.Timber

class Notification(
    val event: Event,
    val facility: Facility?,
    val assignment: Assignment?,
    val lostAndFound: LoFoModel?,
    val space: Space?,
    val consumption: SpaceConsumption?,
    val reservation: Reservation?,
    var dataId: String? = null,
    val type: NotificationType = NotificationUtil.getNotificationType(event.type)
) {

    fun parseDataId(){
        try {
            // Only the first language message is read. If no body element has data-reference
            // "metas", first() yields null and dataId is overwritten with null. A thrown exception
            // is logged instead, and dataId keeps its previous value.
            dataId = Jsoup
                .parse(event.langMessages.values.firstOrNull())
                ?.body()
                ?.getElementsByAttributeValue("data-reference", "metas")
                ?.first()
                ?.attr("data-id")
        }catch (e: Exception){
            Timber.e(e)
        }
    }
}
