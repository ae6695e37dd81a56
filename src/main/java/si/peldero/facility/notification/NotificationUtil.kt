package si.peldero.facility.notification

import android.content.SharedPreferences

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

fun SharedPreferences.addActiveNotification(notification: Notification): List<ActiveGroupNotifications> {
    val activeNotifications = this.getActiveNotifications().toMutableList()
    val current = activeNotifications.find { a -> a.groupId == notification.metaData.groupId } ?: ActiveGroupNotifications()
    current.groupId = notification.metaData.groupId

    current.notifications[notification.id] = notification
    // Removing before adding keeps one entry per group and moves it to the end of the list. Adding
    // first would let removeAll drop the new entry too.
    activeNotifications.removeAll { a -> a.groupId == current.groupId }
    activeNotifications.add(current)

    // This is the same Gson setup the reader uses. Only @Expose fields are stored, so an
    // unannotated field is lost on the round trip.
    val gsonPretty = GsonBuilder().registerTypeAdapter(Parameters::class.java, ParametersDeserializer())
        .excludeFieldsWithoutExposeAnnotation().create()
    val json = gsonPretty.toJson(activeNotifications)

    with(this.edit()) {
        putString("pref_active_notifications", json)
        // commit() writes synchronously, and its result is ignored.
        commit()
    }

    return activeNotifications
}

fun SharedPreferences.clearActiveNotification () {
    with(this.edit()) {
        remove("pref_active_notifications")
        commit()
    }
}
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
 * Returns the ids of stored notifications from every group whose parameters carry this
 * assignmentId.
 */
fun SharedPreferences.getActiveNotifications(assignmentId: Long): List<Int> {
    return this.getActiveNotifications().map { a ->
        a.notifications
            .filter { n -> n.value.parameters.assignmentId == assignmentId }
            .map { n -> n.key }
    }.flatten()
}

fun SharedPreferences.getActiveNotifications(): List<ActiveGroupNotifications> {
    // A missing key yields an empty list.
    val json = this.getString("pref_active_notifications", null)
    return if(json != null) {
        val gsonPretty = GsonBuilder().registerTypeAdapter(Parameters::class.java, ParametersDeserializer())
            .excludeFieldsWithoutExposeAnnotation().create()
        gsonPretty.fromJson(json, object : TypeToken<List<ActiveGroupNotifications>>() {}.type)
    } else {
        listOf()
    }
}
