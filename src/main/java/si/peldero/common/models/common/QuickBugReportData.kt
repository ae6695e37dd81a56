/*
 * Holds one quick bug report stored in Firestore: the user's text, log and image string, user and
 * facility identity, device, language and app details, and when the network and Firestore sync
 * were last available. PropertyName on each getter and setter maps the Kotlin names to snake_case
 * document fields such as id_facility.
 */
package si.peldero.common.models.common

import com.google.firebase.Timestamp
import com.google.firebase.firestore.PropertyName

/**
 * Every parameter has a default, so Kotlin also generates the no-argument constructor that
 * Firestore's object mapping needs; a field missing from a document keeps its default, e.g. the
 * ids stay -1, timestamp is the construction time and both availability timestamps stay null.
 */
data class QuickBugReportData (
    @get:PropertyName("description") @set:PropertyName("description")
    var description: String = "",
    @get:PropertyName("log") @set:PropertyName("log")
    var log: String = "",
    @get:PropertyName("timestamp") @set:PropertyName("timestamp")
    var timestamp: Timestamp = Timestamp.now(),
    @get:PropertyName("image") @set:PropertyName("image")
    var image: String = "",
    @get:PropertyName("realm") @set:PropertyName("realm")
    var realm: String = "",
    @get:PropertyName("id_facility") @set:PropertyName("id_facility")
    var facilityId: Long = -1L,
    @get:PropertyName("id_user") @set:PropertyName("id_user")
    var userId: Long = -1,
    @get:PropertyName("username") @set:PropertyName("username")
    var username: String = "",
    @get:PropertyName("first_name") @set:PropertyName("first_name")
    var firstName: String = "",
    @get:PropertyName("last_name") @set:PropertyName("last_name")
    var lastName: String = "",
    @get:PropertyName("facility_title") @set:PropertyName("facility_title")
    var facilityTitle: String = "",
    @get:PropertyName("device_info") @set:PropertyName("device_info")
    var deviceInfo: String = "",
    @get:PropertyName("group_id") @set:PropertyName("group_id")
    var groupId: Long = -1L,
    @get:PropertyName("language_id") @set:PropertyName("language_id")
    var languageId: String = "",
    @get:PropertyName("app_information") @set:PropertyName("app_information")
    var appVersionInfo : String = "",
    @get:PropertyName("network_available_timestamp") @set:PropertyName("network_available_timestamp")
    var lastTimeNetworkAvailable: Timestamp? = null,
    @get:PropertyName("firestore_sync_available_timestamp") @set:PropertyName("firestore_sync_available_timestamp")
    var firestoreSyncAvailable: Timestamp? = null
)
