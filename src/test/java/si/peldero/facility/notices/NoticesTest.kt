/*
 * Robolectric tests that drive the notice board, the notification hub, push notifications and the
 * modal notification screen through AppHost helpers, then check both the screen and what was
 * written to the realm's collections. Each test logs in with AppHost.main and opens a screen from
 * the drawer, or by starting the activity the previous screen launched. It taps and types, then
 * polls with AppHost.await until an "events" or "billboard_msg" document shows the change. An
 * event counts as read for the maid (user 7) once recipients["7"]["seen"] is non-null, so several
 * tests repeat the same nested-map lookup.
 */
package si.peldero.facility.notices

import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.Timestamp
import java.time.Duration
import si.peldero.facility.consumption.details.ConsumptionDetailsActivity
import si.peldero.facility.consumption.reveal
import si.peldero.facility.notificationhub.NotificationHubLogsFragment
import si.peldero.facility.spaces.details.SpaceDetailsFragment
import androidx.preference.PreferenceManager
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import server.RealmServer
import si.peldero.common.preferences.getDeviceId
import si.peldero.facility.FCMMessaging
import si.peldero.facility.notification.ui.NotificationActivity
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNotNull
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import si.peldero.facility.AppHost
import si.peldero.facility.AppHost.click
import si.peldero.facility.AppHost.clickText
import si.peldero.facility.AppTest
import si.peldero.facility.R
import si.peldero.facility.lofo.dialog
import si.peldero.facility.lofo.openDrawer
import si.peldero.facility.lofo.read
import si.peldero.facility.lofo.realm
import si.peldero.facility.lofo.tap
import si.peldero.facility.lofo.tapId
import si.peldero.facility.AppHost.type
import si.peldero.facility.AppHost.screenText
import si.peldero.facility.AppHost.visible
import si.peldero.facility.common.list.selectable.impl.user.SelectUsersActivity
import si.peldero.facility.lofo.waitFor
import si.peldero.facility.main
import si.peldero.facility.main.MainActivity
import si.peldero.facility.noticeboard.NoticeboardListFragment
import si.peldero.facility.notificationhub.NotificationHubActivity
import org.robolectric.Shadows.shadowOf

class NoticesTest : AppTest() {

    /**
     * Logs in (the maid by default) and opens the Noticeboard from the drawer. It then waits for
     * the seeded staff-meeting notice, so every test starts from a loaded list.
     */
    private fun board(user: String = "maid", password: String = "secret"): MainActivity =
        AppHost.main(user, password).openDrawer("Noticeboard").also { it.waitFor("Staff meeting at 14:00 in the lobby.") }

    @Test
    fun markAsReadWritesSeen() {
        val main = board()
        // Marks the notice shown in the list as read for user 7. The await polls event 302 until
        // its seen entry appears, because the write is not immediate.
        main.click(R.id.messages_item_seen_btn)
        // The casts assume event 302 has a recipients map with an entry keyed "7".
        AppHost.await("seen written") { ((realm().collection("events").document("302").read("recipients") as Map<*, *>)["7"] as Map<*, *>)["seen"] != null }
        // The row is updated in place: it shows the read and its button is disabled.
        AppHost.await("the row read") { main.screenText().contains("2/2") && !main.findViewById<View>(R.id.messages_item_seen_btn).isEnabled }
    }

    @Test
    fun seenByDialogListsWhoSawIt() {
        val main = board()
        // "1/2" is the read count on the notice row: one of its two recipients has seen it.
        // Clicking it opens the seen-by dialog.
        main.clickText("1/2")
        // Looks the dialog up by the name MessagesSeenDialog and waits until it lists the
        // supervisor by full name.
        main.dialog("MessagesSeenDialog").waitFor("Sam Supervisor")
    }

    @Test
    fun emptyMessageIsRefused() {
        val main = board()
        // The add form is opened by its add_meta label. Waiting for "Send" makes sure the confirm
        // button exists before it is clicked.
        main.clickText(main.getString(R.string.add_meta))
        main.waitFor("Send")
        main.click(R.id.messages_add_confirm_item_confirm)
        // With no text typed, confirming writes nothing and shows the generic_type_a_message
        // toast. ShadowToast returns the text of the most recent toast.
        assertEquals(main.getString(R.string.generic_type_a_message), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun newNoticeGoesToTheAdminsPickedOnTheUsersScreen() {
        // An administrator in the facility: the only group a non-admin (the maid) may send to.
        realm().collection("user_groups").document("1").set(mapOf("id" to 1L, "lang_title" to mapOf("1" to "Administrator"), "menu_items" to emptyList<Any>()))
        // Seeds user 9 in group 1, active and with facility 1 visible, so the user picker can list
        // her under Administrator.
        realm().collection("users").document("9").set(mapOf("id" to 9L, "firstname" to "Ada", "lastname" to "Admin", "username" to "admin",
            "id_group" to 1L, "id_language" to 1L, "is_active" to true, "id_default_facility" to 1L, "guest_subscriptions" to emptyList<Any>(), "visible_facilities" to listOf(1L)))
        val main = board()
        main.clickText(main.getString(R.string.add_meta))
        main.waitFor("Send")
        main.type(R.id.message, "Towels arrive at noon.")
        // Tapping the recipient list starts SelectUsersActivity for a result. Robolectric does not
        // run started activities, so the test captures that request and starts the picker itself
        // with the same intent.
        main.tapId(R.id.userList)
        val pick = shadowOf(main).nextStartedActivityForResult
        val users = AppHost.start(SelectUsersActivity::class.java, pick.intent).get()
        users.waitFor("Administrator")
        // The maid must not be offered the Supervisor group.
        assertTrue(users.screenText().none { it.contains("Supervisor") })
        users.clickText("Administrator")
        users.waitFor("Ada Admin")
        users.clickText("Ada Admin")
        // The menu button only appears once someone is selected. Clicking it sets the picker's
        // result and finishes it.
        AppHost.await("confirm shown") { users.visible(R.id.menuFab) }
        users.click(R.id.menuFab)
        AppHost.await("picked") { users.isFinishing }
        // Hands the picker's result code and intent back to the notice form by hand, because
        // Robolectric does not route results between activities.
        shadowOf(main).receiveResult(pick.intent, shadowOf(users).resultCode, shadowOf(users).resultIntent)
        main.click(R.id.messages_add_confirm_item_confirm)
        AppHost.await("notice written") {
            // The inner await blocks until the query task completes. The outer one re-runs the
            // query until a notice with this message and the recipient list [9] exists.
            realm().collection("billboard_msg").get().also { t -> AppHost.await("read") { t.isComplete } }.result.documents
                .any { it.get("message") == "Towels arrive at noon." && it.get("recipients") == listOf(9L) }
        }
        // The realm's backend makes the board's event from it (server.NoticeBackend): the sender's board lists it.
        main.supportFragmentManager.fragments.first { it is NoticeboardListFragment }.requireView().waitFor("Towels arrive at noon.")
    }
}

class NotificationHubTest : AppTest() {

    /**
     * Opens Notifications from the drawer, which starts NotificationHubActivity. The test starts
     * it from the captured intent. It then waits for a message, by default the seeded event 301,
     * so the hub's list is loaded before the test goes on.
     */
    private fun hub(main: MainActivity = AppHost.main(), shown: String = "New repair in room 101: dripping tap"): NotificationHubActivity {
        main.openDrawer("Notifications")
        return AppHost.start(NotificationHubActivity::class.java, shadowOf(main).nextStartedActivity).get().also { it.waitFor(shown) }
    }

    /** An event for the maid in facility 1, as the server writes them. */
    private fun event(id: Long, type: String, message: String, vararg fields: Pair<String, Any>) =
        realm().collection("events").document("$id").set(mapOf("id" to id, "id_facility" to 1L, "notification_type" to type,
            "lang_messages" to mapOf("1" to message), "recipients" to mapOf("7" to mapOf("id" to "7")), "created" to Timestamp.now(),
            "id_created_by" to 8L, "visible_to_user" to listOf(7L), "sync_flag" to 0L) + fields)

    /**
     * True once event id has a seen entry for user 7.
     */
    private fun seen(id: Long) = ((realm().collection("events").document("$id").read("recipients") as Map<*, *>)["7"] as Map<*, *>)["seen"] != null

    /** Taps the notification with the message and waits until it is marked read. */
    private fun tap(id: Long, message: String): NotificationHubActivity = hub(shown = message).also {
        it.clickText(message)
        AppHost.await("seen written") { seen(id) }
    }

    @Test
    fun tapOpensTheAssignmentAndMarksItRead() {
        val hub = tap(301, "New repair in room 101: dripping tap")
        // An assignment notice opens another activity; only the fact that one was started is
        // checked.
        assertNotNull(shadowOf(hub).nextStartedActivity)
    }

    @Test
    fun tapOpensTheSpaceAndMarksItRead() {
        event(311, "space_cleanness", "Room 102 was cleaned", "id_space" to 102L)
        val hub = tap(311, "Room 102 was cleaned")
        // A space notice opens SpaceDetailsFragment inside the hub rather than starting a new
        // activity.
        AppHost.await("space details") { hub.supportFragmentManager.fragments.any { it is SpaceDetailsFragment && it.isVisible } }
    }

    @Test
    fun tapOpensTheConsumptionAndMarksItRead() {
        event(312, "addon_updated", "Minibar of room 102 updated", "id_space_consumption" to 31L)
        val hub = tap(312, "Minibar of room 102 updated")
        // The id_space_consumption field sends the tap to ConsumptionDetailsActivity.
        assertEquals(ConsumptionDetailsActivity::class.java.name, shadowOf(hub).nextStartedActivity.component!!.className)
    }

    @Test
    fun tapOpensTheLostAndFoundReportAndMarksItRead() {
        event(313, "lostfound_created", "Phone charger found", "id_lofo_report" to 81L)
        val hub = tap(313, "Phone charger found")
        // The report id is stored as the Long 81 but passed on as the string extra "81".
        assertEquals("81", shadowOf(hub).nextStartedActivity.getStringExtra("arg_document_reference_id"))
    }

    @Test
    fun aDeletedEventLeavesTheList() {
        event(314, "space_cleanness", "Room 103 was cleaned", "id_space" to 103L)
        val main = AppHost.main()
        hub(main, "Room 103 was cleaned")
        // The event is deleted after the first hub has shown it. A second hub opened from the same
        // main screen must then leave it out.
        realm().collection("events").document("314").delete()
        // Waiting for the default 301 message proves the list has loaded, so the absence check
        // below is not passing just because the list is still empty.
        val hub = hub(main)
        assertTrue(hub.screenText().toString(), hub.screenText().none { it.contains("Room 103 was cleaned") })
    }

    @Test
    fun theNextPageLoadsAtTheEndOfTheList() {
        (201L..221L).forEach { event(it, "space_cleanness", "Room cleaned ($it)", "id_space" to 102L) }
        // Twenty-one extra events (201 to 221) on top of the seeded ones fill more than the first
        // page. Scrolling to the last row asks for the next page, and idling for two seconds lets
        // the scroll and the load finish before row 201, the first written, is looked for.
        val hub = hub()
        val list = hub.findViewById<RecyclerView>(R.id.rvNotificationHubNotifications)
        list.smoothScrollToPosition(list.adapter!!.itemCount - 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        hub.reveal("Room cleaned (201)")
    }

    @Test
    fun logsTabSearchesTheLogs() {
        // The supervisor's account shows the seeded message in another language, so the hub waits
        // for that text instead.
        val hub = hub(AppHost.main("supervisor", "letmein"), "Novo popravilo v sobi 101: kaplja pipa")
        // Tab 1 is the logs tab; the await waits until its fragment is resumed before searching.
        hub.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        AppHost.await("logs tab") { hub.supportFragmentManager.fragments.any { it is NotificationHubLogsFragment && it.isResumed } }
        val logs = hub.supportFragmentManager.fragments.first { it is NotificationHubLogsFragment }.requireView()
        // Opens the toolbar search. The inner input helper then walks the search view depth-first
        // and returns its first EditText, since the field is nested inside the view.
        hub.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_search, 0)
        fun input(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { input(g.getChildAt(it)) } }
        input(hub.findViewById(R.id.searchView))!!.setText("pipa")
        logs.waitFor("Novo popravilo v sobi 101: kaplja pipa")
        input(hub.findViewById(R.id.searchView))!!.setText("minibar")
        // "minibar" matches no log, so the filtered list becomes empty.
        AppHost.await("filtered out") { logs.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount == 0 }
    }
}

class PushTest : AppTest() {

    /**
     * FCM data payload for event 301. The posted notification uses the event id 301 as its
     * notification id.
     */
    private val payload = """{"id": 301, "notification_type": "assignment", "facility_title": "Demo Hotel",
        "lang_messages": {"1": "New repair in room 101: dripping tap"},
        "parameters": {"id_facility": 1, "id_space": 101, "id_assignment": 502},
        "recipients": [{"id": "7", "id_user": 7, "ring_type": "default", "modal_type": "none"}]}"""

    private fun push(): android.app.Notification {
        AppHost.main()
        // Builds the messaging service and calls onMessageReceived directly with the payload under
        // the "payload" key. The await polls the shadow NotificationManager because the
        // notification is posted later.
        Robolectric.buildService(FCMMessaging::class.java).create().get().onMessageReceived(RemoteMessage(mapOf("payload" to payload)))
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        AppHost.await("posted") { manager.getNotification(301) != null }
        return manager.getNotification(301)
    }

    private fun seen() = ((realm().collection("events").document("301").read("recipients") as Map<*, *>)["7"] as Map<*, *>)["seen"] != null

    @Test
    fun pushIsShownOnItsChannel() {
        val shown = push()
        assertEquals("New repair in room 101: dripping tap", shown.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        // The notification must name a channel that is actually registered with the
        // NotificationManager.
        assertNotNull(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java).getNotificationChannel(shown.channelId))
    }

    @Test
    fun tapOpensMainActivityAndMarksSeen() {
        // Firing the content intent stands in for a tap: it must both write seen for user 7 and
        // start MainActivity.
        push().contentIntent.send()
        AppHost.await("seen written") { seen() }
        AppHost.await("main screen") { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className == MainActivity::class.java.name }
    }

    @Test
    fun dismissMarksSeen() {
        // The delete intent fires when the notification is dismissed; dismissing must also mark
        // the event seen.
        push().deleteIntent.send()
        AppHost.await("seen written") { seen() }
    }

    @Test
    fun newTokenIsSentToTheServer() {
        AppHost.main()
        // A new token (the login sent the old one): the service hands it to onNewToken when created.
        FirebaseMessaging.getInstance().deleteToken()
        Robolectric.buildService(FCMMessaging::class.java).create()
        // Reads the token that the recreated service now holds.
        val token = FirebaseMessaging.getInstance().token.result
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // Passes once the server stores this token for the device id kept in the default
        // preferences.
        AppHost.await("token sent") { RealmServer.deviceToken(getDeviceId(prefs)) == token }
    }
}

class ModalNotificationTest : AppTest() {

    @Test
    fun confirmMarksAllSeenAndCloses() {
        val main = AppHost.main()
        // The modal screen is opened for assignment notifications, which brings up seeded event
        // 301. Confirming writes seen and finishes the activity.
        val intent = android.content.Intent(main, NotificationActivity::class.java).putExtra("notification_type", "assignment")
        val modal = AppHost.start(NotificationActivity::class.java, intent).get()
        modal.waitFor("New repair in room 101: dripping tap")
        modal.click(R.id.notification_confirm)
        AppHost.await("seen written") { ((realm().collection("events").document("301").read("recipients") as Map<*, *>)["7"] as Map<*, *>)["seen"] != null }
        assertTrue(modal.isFinishing)
    }
}
