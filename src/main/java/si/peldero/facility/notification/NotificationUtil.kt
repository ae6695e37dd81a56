/*
 * Keeps a JSON record of active notifications, grouped by group id, in SharedPreferences under one
 * key, and turns that record into status bar notifications. The extension functions read, add,
 * remove and clear the record; each write commits at once and returns the new list.
 * NotificationUtil maps a type string to a group title, icon, importance and group key, and builds
 * single or summary notifications. syncNotifications posts entries not yet posted, rebuilds or
 * cancels group summaries, and stores each posted stamp back. The clear methods cancel in the
 * tray, update the record, then sync with what remains.
 */
package si.peldero.facility.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.preference.PreferenceManager
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.sql.Timestamp
import org.jsoup.Jsoup
import si.peldero.common.models.Assignment
import si.peldero.common.models.AssignmentType
import si.peldero.common.models.LofoType
import si.peldero.common.models.common.AddonType
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.toHTMLSpan
import si.peldero.facility.R

/**
 * Puts the notification into the stored group whose groupId equals its metaData.groupId, making a
 * new group when none matches, then writes the whole list back. An entry whose id is already
 * stored in that group replaces the old one; this is how syncNotifications saves the posted stamp.
 */
fun SharedPreferences.addActiveNotification(notification: Notification): List<ActiveGroupNotifications> {
    val activeNotifications = this.getActiveNotifications().toMutableList()
    val current = activeNotifications.find { a -> a.groupId == notification.metaData.groupId } ?: ActiveGroupNotifications()
    current.groupId = notification.metaData.groupId

    current.notifications[notification.id] = notification
    // Removing the old entry and appending the updated one moves the touched group to the end of
    // the list, so stored group order follows the latest write.
    activeNotifications.removeAll { a -> a.groupId == current.groupId }
    activeNotifications.add(current)

    // Every read and write of this key uses the same Gson setup: only fields marked with @Expose
    // are handled, and Parameters goes through ParametersDeserializer.
    val gsonPretty = GsonBuilder().registerTypeAdapter(Parameters::class.java, ParametersDeserializer())
        .excludeFieldsWithoutExposeAnnotation().create()
    val json = gsonPretty.toJson(activeNotifications)

    with(this.edit()) {
        putString("pref_active_notifications", json)
        // commit writes synchronously, so a read straight after this call sees the new list.
        commit()
    }

    return activeNotifications
}

/**
 * After this the key is absent, and getActiveNotifications returns an empty list.
 */
fun SharedPreferences.clearActiveNotification () {
    with(this.edit()) {
        remove("pref_active_notifications")
        commit()
    }
}
/**
 * Removes the entry with this id from every group and writes the result back. A group that was
 * already empty is dropped, but a group emptied by this call stays, so syncNotifications still
 * sees it and cancels its group notification. Example: groups A {1, 2} and B {3}, removing 3, give
 * A {1, 2} and B {}; the next removal drops B.
 */
fun SharedPreferences.removeActiveNotification(id: Int): List<ActiveGroupNotifications> {
    val newActiveNotifications = this.getActiveNotifications()
        .map { a ->
            val filtered = if (a.notifications.isEmpty()) {
                null
            } else {
                ActiveGroupNotifications().apply {
                    this.groupId = a.groupId
                    this.notifications = a.notifications
                        .filter { n -> n.key != id }.toMutableMap()
                }
            }
            filtered
        }.filterNotNull()

    val gsonPretty = GsonBuilder().registerTypeAdapter(Parameters::class.java, ParametersDeserializer())
        .excludeFieldsWithoutExposeAnnotation().create()
    val json = gsonPretty.toJson(newActiveNotifications)

    with(this.edit()) {
        putString("pref_active_notifications", json)
        commit()
    }

    return newActiveNotifications
}

/**
 * Collects the notification ids, across all groups, whose parameters carry this assignment id.
 * Gives an empty list when none match.
 */
fun SharedPreferences.getActiveNotifications(assignmentId: Long): List<Int> {
    return this.getActiveNotifications().map { a ->
        a.notifications
            .filter { n -> n.value.parameters.assignmentId == assignmentId }
            .map { n -> n.key }
    }.flatten()
}

fun SharedPreferences.getActiveNotifications(): List<ActiveGroupNotifications> {
    // An absent key, as after clearActiveNotification, yields an empty list.
    val json = this.getString("pref_active_notifications", null)
    return if(json != null) {
        val gsonPretty = GsonBuilder().registerTypeAdapter(Parameters::class.java, ParametersDeserializer())
            .excludeFieldsWithoutExposeAnnotation().create()
        gsonPretty.fromJson(json, object : TypeToken<List<ActiveGroupNotifications>>() {}.type)
    } else {
        listOf()
    }
}

object NotificationUtil {

    const val PREF_ACTIVE_NOTIFICATIONS = "pref_active_notifications"

    fun getNotificationType(type: String?): NotificationType {
        // A null or unknown string falls back to System.
        return NotificationType.values().firstOrNull { it.type == type } ?: NotificationType.System
    }

    /**
     * Builds the group title for a type, choosing the assignment title by assignment type, and
     * appends " | " plus facilityTitle when one is given. Example: a feedback type with
     * facilityTitle "101" gives the feedback title followed by " | 101". An assignment type with
     * an unknown assignmentType gives the system title.
     */
    fun getNotificationGroupTitle(context: Context, type: String?, assignmentType: String? = null, facilityTitle: String? = null): CharSequence {
        val notificationType = getNotificationType(type)
        return (NotificationGroup.values().firstOrNull { it == notificationType.group }?.let {
            TranslationUtil.getString(context, when (it) {
                NotificationGroup.Assignment, NotificationGroup.AssignmentUrgent -> when (assignmentType) {
                    AssignmentType.Task.value -> R.string.notification_group_title_assignment_task
                    AssignmentType.Repair.value -> R.string.notification_group_title_assignment_repair
                    AssignmentType.RoomOrder.value -> R.string.notification_group_title_assignment_room_order
                    AssignmentType.FlawCleaning.value -> R.string.notification_group_title_assignment_flaw_cleaning
                    AssignmentType.Issue.value -> R.string.notification_group_title_assignment_issue
                    else -> R.string.notification_group_title_system
                }
                // Consumption notifications share the space title.
                NotificationGroup.Space, NotificationGroup.Consumption -> R.string.notification_group_title_space
                NotificationGroup.LostAndFound -> R.string.notification_group_title_lost_and_found
                NotificationGroup.Feedback -> R.string.notification_group_title_feedback
                NotificationGroup.Escalation -> R.string.notification_group_title_escalation
                NotificationGroup.Other -> if (notificationType == NotificationType.NoticeboardMessage) R.string.noticeboard else R.string.notification_group_title_other
                else -> R.string.notification_group_title_system
            })
        } ?: TranslationUtil.getString(context, R.string.notification_group_title_system)) + (facilityTitle?.let { " | $it" } ?: "")
    }

    /**
     * Picks a drawable by group. The assignment, consumption and feedback groups refine it by
     * building a key with the getGroup helpers and comparing it with NotificationGroupId keys.
     * Example: an urgent type with assignmentType Repair.value builds the key of
     * AssignmentUrgentRepair and gives ic_menu_repairs, while a null assignmentType matches no key
     * and gives ic_menu_tasks.
     */
    fun getNotificationIcon(type: String?, assignmentType: String? = null, addonTypeId: Int? = null, feedbackTypeId: Int? = null): Int {
        val notificationType = getNotificationType(type)
        return when (notificationType.group) {
            NotificationGroup.Assignment -> {
                when (getGroupAssignment(assignmentType)) {
                    NotificationGroupId.AssignmentTask.group -> R.drawable.ic_menu_tasks
                    NotificationGroupId.AssignmentRepair.group -> R.drawable.ic_menu_repairs
                    NotificationGroupId.AssignmentFlawCleaning.group -> R.drawable.ic_clean_issue_empty
                    NotificationGroupId.AssignmentIssue.group -> R.drawable.ic_inspection
                    NotificationGroupId.AssignmentRoomOrder.group -> R.drawable.ic_food
                    else -> R.drawable.ic_logo
                }
            }
            NotificationGroup.AssignmentUrgent -> {
                when (getGroupAssignmentUrgent(assignmentType)) {
                    NotificationGroupId.AssignmentUrgentTask.group -> R.drawable.ic_menu_tasks
                    NotificationGroupId.AssignmentUrgentRepair.group -> R.drawable.ic_menu_repairs
                    NotificationGroupId.AssignmentUrgentFlawCleaning.group -> R.drawable.ic_clean_issue_empty
                    NotificationGroupId.AssignmentUrgentIssue.group -> R.drawable.ic_inspection
                    NotificationGroupId.AssignmentUrgentRoomOrder.group -> R.drawable.ic_food
                    else -> R.drawable.ic_menu_tasks
                }
            }
            NotificationGroup.Space -> R.drawable.ic_menu_rooms
            NotificationGroup.Consumption -> {
                when (getGroupConsumption(addonTypeId)) {
                    NotificationGroupId.ConsumptionMinibar.group -> R.drawable.ic_minibar_empty
                    NotificationGroupId.ConsumptionLaundry.group -> R.drawable.ic_laundry_empty
                    NotificationGroupId.ConsumptionCosmetics.group -> R.drawable.ic_cosmetics_empty
                    else -> R.drawable.ic_logo
                }
            }
            NotificationGroup.LostAndFound -> R.drawable.ic_menu_lost_found
            NotificationGroup.Feedback -> {
                when (getGroupFeedback(feedbackTypeId)) {
                    NotificationGroupId.FeedbackNegative.group -> R.drawable.ic_add_negative_feedback
                    NotificationGroupId.FeedbackPositive.group -> R.drawable.ic_add_positive_feedback
                    NotificationGroupId.FeedbackCostOfQuality.group -> R.drawable.ic_b_day
                    else -> R.drawable.ic_logo
                }
            }
            NotificationGroup.Escalation -> R.drawable.ic_bell_empty
            NotificationGroup.Other -> if (notificationType == NotificationType.NoticeboardMessage) R.drawable.ic_announcement else R.drawable.ic_logo
            else -> R.drawable.ic_logo
        }
    }

    /**
     * Builds one notification for an item. With multiple set it becomes the group summary, listing
     * every item of the group in an inbox style; otherwise it shows the item alone with big text.
     * The title is the group title plus the space name from the item's message, the badge number
     * is the group's item count, and summaryAlert picks the group alert behaviour.
     */
    private fun createNotification(context: Context, notification: Notification, languageId: String, multiple: Boolean, activeNotifications: ActiveGroupNotifications, summaryAlert: Boolean): android.app.Notification {
        val builder = NotificationCompat.Builder(context, notification.metaData.channel.id)
        // The message HTML becomes styled text; a null message leaves the content text null.
        val message = notification.getMessage(languageId)?.let { message ->
            message.toHTMLSpan()
        }
        val title = getNotificationGroupTitle(context, notification.notificationType, notification.parameters.assignmentType, getNotificationSpaceTitle(notification.getMessage(languageId)))
        builder
                .setAutoCancel(true)
                .setLocalOnly(true)
                .setContentTitle(title)
                .setContentText(message)
                .setContentInfo(null)
                .setSubText(notification.facilityTitle)
                .setTicker(message)
                .setSmallIcon(notification.metaData.icon)
                .setNumber(activeNotifications.notifications.size)
                .setGroupSummary(multiple)
                .setGroup(notification.metaData.group)
                .setGroupAlertBehavior(if (summaryAlert) NotificationCompat.GROUP_ALERT_ALL else NotificationCompat.GROUP_ALERT_SUMMARY)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
        // An unparsable colour string is only printed, and the default colour stays.
        notification.metaData.color?.let {
            try {
                val color = Color.parseColor(it)
                builder.color = color
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        try {
            // Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.f] form. A null or differently
            // formatted created value throws, and the time is then hidden.
            val timestamp = Timestamp.valueOf(notification.created)
            builder.setWhen(timestamp.time)
            builder.setShowWhen(true)
        } catch (e: Exception) {
            builder.setShowWhen(false)
            e.printStackTrace()
        }
        if (multiple) {
            val buffer = StringBuilder()
            val inboxStyle = NotificationCompat.InboxStyle()
            // Each item adds one line: its space name in bold, a bar, then its message. Items with
            // a null message add nothing.
            activeNotifications.notifications.forEach { item ->
                item.value.getMessage(languageId)?.let {
                    try {
                        val document = Jsoup.parse(it)
                        val messageElement = it.toHTMLSpan()
                        val spaceElement = document.body().getElementsByAttributeValue("data-reference", "spaces").first()
                        val messageBullet = "${spaceElement?.text() ?: context.getString(R.string.unknown)} | $messageElement"
                        val spannable = SpannableStringBuilder(messageBullet)
                        // Only the space name prefix is bold; with no spaces element the length is
                        // 0, so nothing is bold.
                        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, spaceElement?.text()?.length ?: 0, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                        inboxStyle.addLine(spannable)
                        // With no spaces element, the line above is already added with the unknown
                        // label, but this !! throws into the empty catch. That item therefore adds
                        // nothing to the collapsed text.
                        buffer.append(spaceElement!!.text()).append(" | ")
                    } catch (e: Exception) {

                    }
                }
            }
            builder.setContentTitle(title)
            // The collapsed text is the space names joined by bars: spaces 101 and 102 give "101 |
            // 102 | ", trimmed to "101 | 102".
            builder.setContentText(buffer.removeSuffix(" | "))
            builder.setAutoCancel(false)
            inboxStyle.setBigContentTitle(title)
            builder.setStyle(inboxStyle)
            // Below Android O the summary gets content and delete intents carrying all item ids of
            // the group; from O on it gets neither.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setContentIntent(NotificationActionReceiver.getGroupContentIntent(
                        context,
                        notification.metaData.groupId,
                        activeNotifications.notifications.map { it.value.id },
                        notification.notificationType,
                        notification.parameters
                ))
                NotificationActionReceiver.getGroupDeleteIntent(context, notification.metaData.groupId, activeNotifications.notifications.map { it.value.id })?.let {
                    builder.setDeleteIntent(it)
                }
            }
        } else {
            // A single item gets its own content and delete intents, each set only when the
            // receiver returns one.
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(message))
            NotificationActionReceiver.getContentIntent(context, notification.id, notification.notificationType, notification.parameters)?.let {
                builder.setContentIntent(it)
            }
            NotificationActionReceiver.getDeleteIntent(context, notification.id)?.let {
                builder.setDeleteIntent(it)
            }
        }
        // Priority and sound are set per notification only below O; from O on they come from the
        // channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.priority = notification.metaData.priority
            builder.setSound(notification.metaData.soundUri, AudioManager.STREAM_NOTIFICATION)
        }
        return builder.build().apply {
            fixMiuiIcon(this)
        }
    }

    /**
     * Returns the text of the first element whose data-reference attribute is spaces, or null when
     * there is none. A parse failure is logged and also gives null.
     */
    fun getNotificationSpaceTitle(message: String?): String? {
        return try {
            val document = Jsoup.parse(message)
            document?.body()?.getElementsByAttributeValue("data-reference", "spaces")?.first()?.text()
        } catch (e: Exception) {
            Log.d("error", e.localizedMessage)
            null
        }
    }

    /**
     * Escalation and urgent assignment items get high importance, but their summaries get default.
     * The noticeboard type is high whether summary or not, and every other type is default.
     */
    fun getNotificationImportance(notification: Notification, summary: Boolean): Int {
        val type = getNotificationType(notification.notificationType)
        return when (type.group) {
            NotificationGroup.Escalation, NotificationGroup.AssignmentUrgent -> {
                if (summary) NotificationManager.IMPORTANCE_DEFAULT else NotificationManager.IMPORTANCE_HIGH
            }
            NotificationGroup.Other -> if (type == NotificationType.NoticeboardMessage) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT
            else -> NotificationManager.IMPORTANCE_DEFAULT
        }
    }

    /**
     * Appends the add-on type to the group value when AddonType.get resolves the id; otherwise it
     * returns the bare group value, which matches no Consumption constant. Example: the minibar id
     * yields the key of ConsumptionMinibar.
     */
    fun getGroupConsumption(addonTypeId: Int?): String {
        val addonType = AddonType.get(addonTypeId)
        return NotificationGroup.Consumption.value + (addonType?.let { "_${it.type}" } ?: "")
    }

    /**
     * Any non-null type string is appended unchecked, so an unknown type gives a key that matches
     * no NotificationGroupId. Null gives the bare group value.
     */
    fun getGroupAssignment(assignmentType: String?): String {
        return if (assignmentType != null) "${NotificationGroup.Assignment.value}_$assignmentType" else NotificationGroup.Assignment.value
    }

    fun getGroupAssignmentUrgent(assignmentType: String?): String {
        return if (assignmentType != null) "${NotificationGroup.AssignmentUrgent.value}_$assignmentType" else NotificationGroup.AssignmentUrgent.value
    }

    /**
     * Finds the LofoType by its integer type and appends its value; an unknown or null id gives
     * the bare group value.
     */
    fun getGroupLostAndFound(lofoTypeId: Int?): String {
        val lostAndFoundType = LofoType.values().firstOrNull { it.type == lofoTypeId }
        return NotificationGroup.LostAndFound.value + (lostAndFoundType?.let { "_${it.value}" } ?: "")
    }

    fun getGroupFeedback(feedbackTypeId: Int?): String {
        val feedbackType = Assignment.getFeedbackType(feedbackTypeId)
        return NotificationGroup.Feedback.value + (feedbackType?.let { "_${it.value}" } ?: "")
    }

    /**
     * Only items whose posted field is null are shown. After each one is shown, posted is set and
     * stored, so the next sync does not post it again. A group still in the tray with no new items
     * has its summary rebuilt without alerting; what the user already dismissed stays gone.
     */
    fun syncNotifications(context: Context, activeGroupNotifications: List<ActiveGroupNotifications>) {
        val manager = NotificationManagerCompat.from(context)
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val languageId = preferences.getLanguageId()
        // Ids currently in the tray, read once before the loop, so notifications posted during
        // this call are not in the set.
        val shownIds = (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .activeNotifications.map { it.id }.toSet()
        activeGroupNotifications.forEach { activeNotifications ->
            if (activeNotifications.notifications.isEmpty()) {
                // An empty group, as left by removeActiveNotification, only has its notification
                // under the group id cancelled.
                manager.cancel(activeNotifications.groupId)
            } else if (activeNotifications.notifications.size == 1) {
                // When one item is left it is shown on its own with alerts enabled, and any
                // summary left from a larger group is cancelled. If that last item was already
                // posted and its group is still in the tray, the summary is cancelled and the item,
                // if still shown, is shown again without alerting.
                activeNotifications.notifications.values.firstOrNull { it.posted == null }?.let {
                    createNotificationChannel(context, it.metaData)
                    // The single new item is posted under its own id with summaryAlert true, so it
                    // alerts even though it belongs to a group.
                    manager.notify(it.id, createNotification(context, it, languageId, false, activeNotifications, true))
                    it.posted = Timestamp(System.currentTimeMillis()).toString()
                    // Saving through addActiveNotification replaces this entry, so the posted
                    // stamp persists. The list being looped over is not re-read.
                    PreferenceManager.getDefaultSharedPreferences(context.applicationContext).addActiveNotification(it)
                    manager.cancel(activeNotifications.groupId)
                } ?: activeNotifications.notifications.values.first().takeIf { activeNotifications.groupId in shownIds }?.let {
                    manager.cancel(activeNotifications.groupId)
                    if (it.id in shownIds) manager.notify(it.id, createNotification(context, it, languageId, false, activeNotifications, false))
                }
            } else {
                val pending = activeNotifications.notifications.filter { it.value.posted == null }
                if (pending.isEmpty() && activeNotifications.groupId in shownIds) {
                    // Every item is already shown, so only the summary is rebuilt, without alerting again.
                    val item = activeNotifications.notifications.values.last()
                    manager.notify(item.metaData.groupId, createNotification(context, item, languageId, true, activeNotifications, false).apply {
                        flags = flags or android.app.Notification.FLAG_ONLY_ALERT_ONCE
                    })
                }
                // Each pending item first reposts the summary, built from that item and listing
                // the whole group, then is posted silently under its own id and stamped. Example:
                // with items 5 (posted) and 7 (pending), the summary shows both, 7 appears, and 7
                // gets its posted stamp.
                pending.forEach {
                    val item = it.value
                    createNotificationChannel(context, item.metaData)
                    manager.notify(item.metaData.groupId, createNotification(context, item, languageId, true, activeNotifications, false))
                    createNotificationChannel(context, item.metaData)
                    manager.notify(item.id, createNotification(context, item, languageId, false, activeNotifications, false))
                    item.posted = Timestamp(System.currentTimeMillis()).toString()
                    PreferenceManager.getDefaultSharedPreferences(context.applicationContext).addActiveNotification(item)
                }
            }
        }
    }

    /**
     * Creates or updates the channel named in the metadata, only on Android O and later. Android
     * keeps the sound, lights and vibration of a channel that already exists under the same id, so
     * changes to those reach only a new channel id.
     */
    private fun createNotificationChannel(context: Context, data: MetaData) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(data.channel.id, data.channel.name, data.channel.importance)
            channel.description = data.channel.description
            // Lights are enabled only when a light colour is given and parses. A bad colour turns
            // them off, and with no colour enableLights is not called.
            data.channel.lightColor?.let {
                try {
                    val color = Color.parseColor(it)
                    channel.lightColor = color
                    channel.enableLights(data.channel.enableLights)
                } catch (e: Exception) {
                    channel.enableLights(false)
                    e.printStackTrace()
                }
            }
            channel.vibrationPattern = data.channel.vibrationPattern
            channel.enableVibration(data.channel.enableVibration)
            channel.setBypassDnd(data.channel.bypassDnd)
            channel.setSound(data.soundUri, AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build())

            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * By reflection, makes an instance of the android.app class named here, sets its
     * customizedIcon field to true, and stores it in the notification's extraNotification field.
     * Where the class or either field is absent, the exception is swallowed and the notification
     * stays as built.
     */
    private fun fixMiuiIcon(notification: android.app.Notification) {
        try {
            val extraNotification = Class.forName("android.app.MiuiNotification").newInstance()
            var field = extraNotification.javaClass.getDeclaredField("customizedIcon")
            field.isAccessible = true
            field[extraNotification] = true
            field = notification.javaClass.getField("extraNotification")
            field.isAccessible = true
            field[notification] = extraNotification
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Cancels every notification this app posted and deletes the stored record; no sync follows
     * because nothing remains to post.
     */
    fun cancelAll(context: Context) {
        val manager = NotificationManagerCompat.from(context.applicationContext)
        val preferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        manager.cancelAll()
        preferences.clearActiveNotification()
    }

    /**
     * Cancels one item, removes it from the record and syncs with what is left. A group of two
     * then takes the single-item path, and a group of one becomes empty and has its group
     * notification cancelled.
     */
    fun clearNotification(context: Context, notificationId: Int) {
        val manager = NotificationManagerCompat.from(context.applicationContext)
        val preferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        manager.cancel(notificationId)
        syncNotifications(context.applicationContext, preferences.removeActiveNotification(notificationId))
    }

    /**
     * Removes and syncs one id at a time, so each intermediate record is synced. Example: removing
     * 3 and 4 from group {3, 4, 5} first syncs {4, 5}, rebuilding the summary if shown, then {5},
     * which takes the single-item path.
     */
    fun clearNotifications(context: Context, notificationIds: List<Int>) {
        val manager = NotificationManagerCompat.from(context.applicationContext)
        val preferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        notificationIds.forEach { item ->
            manager.cancel(item)
            syncNotifications(context.applicationContext, preferences.removeActiveNotification(item))
        }
    }

}
