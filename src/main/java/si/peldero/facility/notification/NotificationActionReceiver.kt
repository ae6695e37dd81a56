/*
 * Receives the broadcasts that notifications send when tapped or dismissed. For each broadcast it
 * marks the matching events as seen in Firestore and clears those notifications, and on a tap it
 * also opens MainActivity. The companion builds the PendingIntents whose action, ids, type and
 * JSON parameters later arrive in onReceive. onReceive calls goAsync, works on a background
 * coroutine, and finishes the pending result on the main context after the branch runs. A failed
 * Firestore update is recorded, and that call then skips clearing.
 */
package si.peldero.facility.notification

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.ContextCompat
import com.google.firebase.Timestamp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.GsonBuilder
import si.peldero.common.utils.launchOnDefault
import si.peldero.common.utils.with
import si.peldero.common.utils.withMainContext
import si.peldero.facility.FacilityApplication
import si.peldero.facility.main.MainActivity

class NotificationActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns, so the coroutine can make
        // suspend calls; finish below ends it, and until then the system treats the receiver as
        // still busy.
        val pendingResult = goAsync()
        launchOnDefault {
            val application = context.applicationContext as FacilityApplication
            when (intent.action) {
                ACTION_CONTENT -> {
                    application.logAnalyticsEvent("NOTIFICATION_CLICKED", intent.extras)
                    // A missing id falls back to 0, which is then marked seen and cleared like any
                    // other id.
                    val notificationId = intent.getIntExtra(EXTRA_ID, 0)
                    handleDelete(application, notificationId)
                    // The received intent itself is reused to start MainActivity, so its extras
                    // (id, type, params) reach the activity; NEW_TASK is needed because a
                    // receiver's context has no activity task.
                    intent.apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK.with(Intent.FLAG_ACTIVITY_SINGLE_TOP).with(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                        data = Uri.parse(context.packageName)
                        setClass(context, MainActivity::class.java)
                        ContextCompat.startActivity(context, this, null)
                    }
                }
                "ACTION_NOTIFICATION_GROUP_CONTENT" -> {
                    application.logAnalyticsEvent("NOTIFICATION_GROUP_CLICKED", intent.extras)
                    // A null array makes handleGroupDelete return without changing anything, but
                    // MainActivity still opens.
                    val notificationIds = intent.getIntArrayExtra(EXTRA_IDS)
                    handleGroupDelete(application, notificationIds)
                    intent.apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK.with(Intent.FLAG_ACTIVITY_SINGLE_TOP).with(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                        data = Uri.parse(context.packageName)
                        setClass(context, MainActivity::class.java)
                        ContextCompat.startActivity(context, this, null)
                    }
                }
                "ACTION_NOTIFICATION_DELETE" -> {
                    // Dismissing one notification only marks its event seen and clears it; no
                    // activity starts.
                    application.logAnalyticsEvent("NOTIFICATION_CLICKED", intent.extras)
                    val notificationId = intent.getIntExtra(EXTRA_ID, 0)
                    handleDelete(application, notificationId)
                }
                "ACTION_NOTIFICATION_GROUP_DELETE" -> {
                    application.logAnalyticsEvent("NOTIFICATION_GROUP_DISMISSED", intent.extras)
                    val notificationIds = intent.getIntArrayExtra(EXTRA_IDS)
                    handleGroupDelete(application, notificationIds)
                }
            }

            // Runs after whichever branch ran, and also when the action matches none of them.
            withMainContext {
                pendingResult.finish()
            }
        }
    }

    /**
     * The Int id is widened to Long for Firestore, and the timestamp defaults to the moment of the
     * call. If the update throws, the error goes to Crashlytics and the notification stays shown;
     * a clearing failure is only recorded.
     */
    private suspend fun handleDelete(application: FacilityApplication, id: Int, timestamp: Timestamp = Timestamp.now()) {
        try {
            application.firestoreService.updateEventAsSeen(id.toLong(), timestamp)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            return
        }

        try {
            NotificationUtil.clearNotification(application, id)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Group form of handleDelete: null or empty input returns at once. For example, ids [3, 7]
     * become Longs [3, 7] for one updateEventsAsSeen call, and then both notifications are cleared
     * together.
     */
    private suspend fun handleGroupDelete(application: FacilityApplication, ids: IntArray? = intArrayOf(), timestamp: Timestamp = Timestamp.now()) {
        if (ids == null || ids.isEmpty()) {
            return
        }

        try {
            val safeIds: List<Long> = ArrayList<Long>(ids.size).apply {
                ids.forEach { id -> add(id.toLong()) }
            }
            application.firestoreService.updateEventsAsSeen(safeIds, timestamp)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            return
        }

        try {
            NotificationUtil.clearNotifications(application, ids.toList())
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    companion object {
        const val ACTION_CONTENT: String = "ACTION_NOTIFICATION_CONTENT"

        const val EXTRA_ID: String = "notification_id"
        const val EXTRA_TYPE: String = "notification_type"
        const val EXTRA_IDS: String = "notification_ids"

        const val EXTRA_PARAMS: String = "notification_params"
        const val EXTRA_FROM_SUMMARY: String = "notification_from_summary"

        /**
         * The notification id is the request code, and FLAG_UPDATE_CURRENT means a later intent
         * with the same id, action and target replaces the stored extras instead of adding a
         * second PendingIntent.
         */
        private fun getBroadcast(context: Context, id: Int, intent: Intent): PendingIntent {
            return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        /**
         * Targets MainActivity directly with the same action, extras and flags a tap produces in
         * onReceive, but with no EXTRA_ID and without passing through this receiver.
         */
        fun getActivityIntent(context: Context, notificationType: String, notificationParams: Parameters): Intent {
            return Intent(context, MainActivity::class.java).setAction(ACTION_CONTENT)
                .putExtra(EXTRA_TYPE, notificationType)
                .putExtra(EXTRA_PARAMS, GsonBuilder().create().toJson(notificationParams))
                .setData(Uri.parse(context.packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK.with(Intent.FLAG_ACTIVITY_SINGLE_TOP).with(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }

        /**
         * Parameters is serialized to a JSON string with a default Gson, so EXTRA_PARAMS must be
         * parsed back from that string on the receiving side.
         */
        fun getContentIntent(
            context: Context,
            id: Int,
            notificationType: String,
            notificationParams: Parameters
        ): PendingIntent {
            return getBroadcast(context, id, Intent(context, NotificationActionReceiver::class.java)
                .setAction(ACTION_CONTENT)
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_TYPE, notificationType)
                .putExtra(EXTRA_PARAMS, GsonBuilder().create().toJson(notificationParams))
            )
        }

        /**
         * id serves only as the request code; the group's notifications travel in EXTRA_IDS, and
         * EXTRA_FROM_SUMMARY marks the tap as coming from the summary.
         */
        fun getGroupContentIntent(context: Context, id: Int, notificationIds: List<Int> = mutableListOf(), notificationType: String, notificationParams: Parameters): PendingIntent {
            return getBroadcast(context, id, Intent(context, NotificationActionReceiver::class.java)
                .setAction("ACTION_NOTIFICATION_GROUP_CONTENT")
                .putExtra(EXTRA_IDS, notificationIds.toIntArray())
                .putExtra(EXTRA_TYPE, notificationType)
                .putExtra(EXTRA_PARAMS, GsonBuilder().create().toJson(notificationParams))
                .putExtra(EXTRA_FROM_SUMMARY, true))
        }

        /**
         * Shares its request code with the content intent for the same id, but the different
         * action keeps the two PendingIntents apart.
         */
        fun getDeleteIntent(context: Context, id: Int): PendingIntent {
            return getBroadcast(context, id, Intent(context, NotificationActionReceiver::class.java)
                .setAction("ACTION_NOTIFICATION_DELETE")
                .putExtra(EXTRA_ID, id)
            )
        }

        fun getGroupDeleteIntent(context: Context, id: Int, notificationIds: List<Int> = mutableListOf()): PendingIntent {
            return getBroadcast(context, id, Intent(context, NotificationActionReceiver::class.java)
                .setAction("ACTION_NOTIFICATION_GROUP_DELETE")
                .putExtra(EXTRA_IDS, notificationIds.toIntArray())
            )
        }
    }
}
