package si.peldero.facility.notices

import android.app.NotificationManager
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
import si.peldero.facility.common.list.saved_state.SelectedStateHandler
import si.peldero.facility.lofo.waitFor
import si.peldero.facility.main
import si.peldero.facility.main.MainActivity
import si.peldero.facility.notificationhub.NotificationHubActivity
import org.robolectric.Shadows.shadowOf

class NoticesTest : AppTest() {

    private fun board(user: String = "maid", password: String = "secret"): MainActivity =
        AppHost.main(user, password).openDrawer("Noticeboard").also { it.waitFor("Staff meeting at 14:00 in the lobby.") }

    @Test
    fun markAsReadWritesSeen() {
        val main = board()
        main.click(R.id.messages_item_seen_btn)
        AppHost.await("seen written") { ((realm().collection("events").document("302").read("recipients") as Map<*, *>)["7"] as Map<*, *>)["seen"] != null }
    }

    @Test
    fun seenByDialogListsWhoSawIt() {
        val main = board()
        main.clickText("1/2")
        main.dialog("MessagesSeenDialog").waitFor("Sam Supervisor")
    }

    @Test
    fun emptyMessageIsRefused() {
        val main = board()
        main.clickText(main.getString(R.string.add_meta))
        main.waitFor("Send")
        main.click(R.id.messages_add_confirm_item_confirm)
        assertEquals(main.getString(R.string.generic_type_a_message), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun newNoticeWithRecipientsIsWrittenAndListed() {
        val main = board()
        main.clickText(main.getString(R.string.add_meta))
        main.waitFor("Send")
        main.type(R.id.message, "Towels arrive at noon.")
        main.tapId(R.id.userList)
        val pick = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(pick.intent, android.app.Activity.RESULT_OK, android.content.Intent()
            .putParcelableArrayListExtra("EXTRA_SELECTED_USERS", arrayListOf(SelectedStateHandler.SavedState(8L, "8"))))
        main.click(R.id.messages_add_confirm_item_confirm)
        AppHost.await("notice written") {
            realm().collection("billboard_msg").get().also { t -> AppHost.await("read") { t.isComplete } }.result.documents
                .any { it.get("message") == "Towels arrive at noon." }
        }
    }
}

class NotificationHubTest : AppTest() {

    private fun hub(): NotificationHubActivity {
        val main = AppHost.main().openDrawer("Notifications")
        return AppHost.start(NotificationHubActivity::class.java, shadowOf(main).nextStartedActivity).get()
            .also { it.waitFor("New repair in room 101: dripping tap") }
    }

    @Test
    fun tapOpensTheAssignmentAndMarksItRead() {
        val hub = hub()
        hub.clickText("New repair in room 101: dripping tap")
        AppHost.await("seen written") { ((realm().collection("events").document("301").read("recipients") as Map<*, *>)["7"] as Map<*, *>)["seen"] != null }
        assertNotNull(shadowOf(hub).nextStartedActivity)
    }
}

class PushTest : AppTest() {

    private val payload = """{"id": 301, "notification_type": "assignment", "facility_title": "Demo Hotel",
        "lang_messages": {"1": "New repair in room 101: dripping tap"},
        "parameters": {"id_facility": 1, "id_space": 101, "id_assignment": 502},
        "recipients": [{"id": "7", "id_user": 7, "ring_type": "default", "modal_type": "none"}]}"""

    private fun push(): android.app.Notification {
        AppHost.main()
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
        assertNotNull(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java).getNotificationChannel(shown.channelId))
    }

    @Test
    fun tapOpensMainActivityAndMarksSeen() {
        push().contentIntent.send()
        AppHost.await("seen written") { seen() }
        AppHost.await("main screen") { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className == MainActivity::class.java.name }
    }

    @Test
    fun dismissMarksSeen() {
        push().deleteIntent.send()
        AppHost.await("seen written") { seen() }
    }

    @Test
    fun newTokenIsSentToTheServer() {
        AppHost.main()
        Robolectric.buildService(FCMMessaging::class.java).create().get().onNewToken("token-1")
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        AppHost.await("token sent") { RealmServer.deviceToken(getDeviceId(prefs)) == "token-1" }
    }
}

class ModalNotificationTest : AppTest() {

    @Test
    fun confirmMarksAllSeenAndCloses() {
        val main = AppHost.main()
        val intent = android.content.Intent(main, NotificationActivity::class.java).putExtra("notification_type", "assignment")
        val modal = AppHost.start(NotificationActivity::class.java, intent).get()
        modal.waitFor("New repair in room 101: dripping tap")
        modal.click(R.id.notification_confirm)
        AppHost.await("seen written") { ((realm().collection("events").document("301").read("recipients") as Map<*, *>)["7"] as Map<*, *>)["seen"] != null }
        assertTrue(modal.isFinishing)
    }
}
