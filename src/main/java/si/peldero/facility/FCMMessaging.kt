/*
 * Handles two Firebase callbacks in a service whose fields come from the application's network
 * component. onNewToken sends the new token to the server on an IO coroutine, together with the
 * stored access token, device id and app version, and only logs the response code or the failure.
 * onMessageReceived rebuilds the string data map as one JSON object and reads a NotificationEmit
 * from it with a custom Parameters deserializer. It then matches the signed-in user among the
 * recipients and hands the stored active notifications to NotificationUtil. Any error in either
 * path is logged, and that token or message is dropped.
 */
package si.peldero.facility

import android.content.SharedPreferences

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive

import javax.inject.Inject

import si.peldero.common.models.TokenUpdateData
import si.peldero.common.preferences.getAccessToken
import si.peldero.common.preferences.getAppVersion
import si.peldero.common.preferences.getDeviceId
import si.peldero.common.preferences.getUserId
import si.peldero.common.utils.LogError
import si.peldero.common.utils.launchOnIO
import si.peldero.facility.notification.NotificationEmit
import si.peldero.facility.notification.NotificationUtil
import si.peldero.facility.notification.Parameters
import si.peldero.facility.notification.ParametersDeserializer
import si.peldero.facility.notification.addActiveNotification
import si.peldero.network.api.FacilityApi

import timber.log.Timber

/**
 * Receives push messages: each carries a notification as "payload" (JSON), which is stored with
 * the active notifications and shown through NotificationUtil. A new push token is registered with
 * the server while a user is signed in.
 */
class FCMMessaging : FirebaseMessagingService() {

    @Inject
    lateinit var sharedPreferences: SharedPreferences
    @Inject
    lateinit var facilityApi: FacilityApi

    override fun onCreate() {
        // Injection runs before super.onCreate so both fields are set before any callback can read
        // them.
        FacilityApplication.netComponent.inject(this)
        super.onCreate()
    }

    override fun onNewToken(token: String) {
        val accessToken = getAccessToken(sharedPreferences)
        // Before the first login the token is sent with the login itself.
        if (accessToken.isEmpty()) return
        // The request runs off the main thread. execute blocks that IO thread until the server
        // answers, and a failure is only logged, never retried.
        launchOnIO {
            try {
                val deviceId = getDeviceId(sharedPreferences)
                val userAgent = FacilityApi.getUserAgent(deviceId, getAppVersion(sharedPreferences))
                val response = facilityApi.updateToken(accessToken, userAgent, TokenUpdateData(deviceId, token)).execute()
                Timber.i("flexkeeping log FCM token update: ${response.code()}")
            } catch (e: Exception) {
                LogError(e, "flexkeeping log FCM token update FAILED. Reason: ${e.message}")
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        try {
            // Values of the data map that hold JSON are read as JSON, others as text.
            val json = JsonObject()
            // Every value in the data map is a string, so each is tried as JSON before being added
            // under its key.
            message.data.forEach { (key, value) ->
                json.add(key, try {
                    // Only objects and arrays stay parsed. A value such as 42 or true parses,
                    // fails the check and is kept as the string "42" or "true".
                    JsonParser.parseString(value).takeIf { it.isJsonObject || it.isJsonArray } ?: JsonPrimitive(value)
                } catch (e: Exception) {
                    // Text that fails to parse as JSON is kept as a plain string.
                    JsonPrimitive(value)
                })
            }
            // A new Gson is built per message, with the custom deserializer used for every
            // Parameters field.
            val gson = GsonBuilder().registerTypeAdapter(Parameters::class.java, ParametersDeserializer()).create()
            // A message with no notification object is ignored.
            val notification = gson.fromJson(json, NotificationEmit::class.java).notification ?: return
            // Without a stored user id the message is dropped, since no recipient can be matched.
            val userId = try { getUserId(sharedPreferences) } catch (e: Exception) { return }
            // This is null when the user is not among the recipients; the notification is still
            // initialised and stored.
            val info = notification.recipients.firstOrNull { it.idUser == userId }
            notification.init(this, notification, info, false)
            // The notification is first added to the stored active list, and the result of that
            // call is what gets synced.
            NotificationUtil.syncNotifications(this, sharedPreferences.addActiveNotification(notification))
            Timber.i("flexkeeping log FCM notification: $notification")
        } catch (e: Exception) {
            LogError(e, "flexkeeping log FCM message FAILED. Reason: ${e.message}")
        }
    }
}
