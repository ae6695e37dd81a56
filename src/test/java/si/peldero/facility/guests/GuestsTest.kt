/*
 * Covers the guest list, the guest details and the guest picker of lost-and-found reports. Data is
 * prepared by writing to the demo realm before the app opens, and the UI is walked with the
 * helpers of the consumption and lofo packages. Screens started for a result run through pick: the
 * recorded intent is started by hand, a choice is made, confirm is tapped and the result is handed
 * back. A nested pick must therefore finish before the outer one confirms.
 */
package si.peldero.facility.guests

import si.peldero.facility.consumption.drawerEntry
import si.peldero.facility.consumption.fragmentText
import si.peldero.facility.consumption.started
import si.peldero.facility.consumption.waitUntil
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import si.peldero.facility.AppHost
import si.peldero.facility.AppHost.click
import si.peldero.facility.AppHost.clickText
import si.peldero.facility.AppHost.text
import si.peldero.facility.AppHost.screenText
import si.peldero.facility.AppTest
import si.peldero.facility.R
import si.peldero.facility.guests.details.GuestDetailsActivity
import si.peldero.facility.guests.details.GuestSpaceFragment
import si.peldero.facility.tasks.FilteredTaskListFragment
import si.peldero.facility.main
import si.peldero.facility.main.MainActivity
import android.widget.EditText
import si.peldero.common.models.LofoBottomButtonType
import android.app.Activity
import org.robolectric.shadows.ShadowPopupMenu
import si.peldero.facility.AppHost.visible
import si.peldero.facility.common.list.selectable.impl.guest.info.GuestInfoActivity
import si.peldero.facility.lofo.add.AddLofoActivity
import si.peldero.facility.lofo.add.guest.LofoGuestsActivity
import si.peldero.facility.lofo.details.LoFoDetailsActivity
import si.peldero.facility.lofo.openDrawer
import si.peldero.facility.lofo.read
import si.peldero.facility.lofo.realm
import si.peldero.facility.lofo.scrollDown
import si.peldero.facility.lofo.tapId
import si.peldero.facility.lofo.waitFor
import si.peldero.facility.tasks.TasksTest.Companion.rowView

@Config(qualifiers = "w480dp-h1600dp")
class GuestsTest : AppTest() {

    /** The maid follows Anna Rossi, then opens "Guests" from the drawer. */
    private fun guests(): MainActivity {
        // User 7 follows a single guest. This is written before the main screen opens, so the
        // Followed tab holds exactly that guest.
        FirebaseFirestore.getInstance().collection("realms").document("demo").collection("users").document("7")
            .update("guest_subscriptions", listOf(9102L))
        return AppHost.main().drawerEntry("Guests")
            .waitUntil("the guests") { screenText().joinToString().let { it.contains("John") && it.contains("Anna") } }
    }

    @Test
    fun listShowsAllGuestsAndTheFollowedOnes() {
        val main = guests()
        // Returns the texts of the list fragment with the given guest_type argument. Type 1 is the
        // tab of all guests, and type 2 is the Followed tab once it has been tapped.
        val tab = { type: Int -> main.fragmentText { it is GuestsListFragment && it.arguments?.getInt("guest_type") == type } }
        main.waitUntil("all guests") { tab(1).containsAll(listOf("John Smith [GB]", "Anna Rossi [IT]", "Marco Rossi [IT]")) }
        main.clickText("Followed")
        main.waitUntil("followed only") { tab(2).contains("Anna Rossi [IT]") && !tab(2).contains("John Smith [GB]") }
    }

    @Test
    fun guestDetailsShowTheSpacesAndTheActivity() {
        val main = guests()
        // Opens the guest row found by its first name.
        main.clickText(main.screenText().first { it.contains("John") })
        val details = main.started(GuestDetailsActivity::class.java)
            .waitUntil("the guest's room") { fragmentText { it is GuestSpaceFragment }.containsAll(listOf("28.04 - 01.05", "Room 101")) }
        assertEquals("John Smith", details.supportActionBar?.title)
        details.clickText("Activity")
        details.waitUntil("the room's tasks") { fragmentText { it is FilteredTaskListFragment }.contains("Plumbing - Dripping tap in the bathroom.") }
    }

    /** Runs the pick screen that [open] starts for a result: [choose] picks, confirm is tapped, the result goes back. */
    private fun <T : Activity> Activity.pick(type: Class<T>, open: () -> Unit, choose: (T) -> Unit) {
        open()
        // The app only recorded the picker's intent for a result, so the picker is started from it
        // by hand.
        val request = shadowOf(this).nextStartedActivityForResult
        val picker = AppHost.start(type, request.intent).get()
        choose(picker)
        // A missing confirm button fails with the picker's texts.
        runCatching { AppHost.await("the confirm button") { picker.visible(R.id.menuFab) } }.onFailure { throw AssertionError("no confirm: " + picker.screenText()) }
        picker.click(R.id.menuFab)
        // Hands the picker's result code and intent back to the calling screen, as Android would.
        shadowOf(this).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    /** The select guests screen of a new lost-and-found report: a reservation opens to its guests, one is picked. */
    @Test
    fun guestPickedUnderItsReservationShowsInTheReportForm() {
        val main = AppHost.main().openDrawer("Lost and found")
        main.click(R.id.button_add)
        // The add button opens a popup, and its second entry is chosen by calling the popup's
        // listener directly.
        ShadowPopupMenu.getLatestPopupMenu().let { shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.getItem(1)) }
        val add = AppHost.start(AddLofoActivity::class.java, shadowOf(main).nextStartedActivity).get()
        add.pick(LofoGuestsActivity::class.java, { add.click(LofoBottomButtonType.LofoGuest.id) }) { guests ->
            guests.waitFor("30.04 - 04.05")
            // The reservation row is tapped first to open its guests, and then a guest is picked.
            guests.clickText("30.04 - 04.05")
            guests.waitFor("Anna Rossi")
            guests.clickText("Anna Rossi")
        }
        add.waitFor("Anna Rossi")
    }

    /** The guest info edit of the guest picker (reached from a report's guest) goes into the report. */
    @Test
    fun guestInfoEditedInThePickerIsWrittenWithTheReport() {
        val main = AppHost.main().openDrawer("Lost and found").also { it.waitFor("Guest: John Smith") }
        main.clickText("Guest: John Smith")
        val details = AppHost.start(LoFoDetailsActivity::class.java, shadowOf(main).nextStartedActivity).get().also { it.waitFor("Phone charger") }
        shadowOf(details).clickMenuItem(R.id.menu_complete_item)
        val edit = AppHost.start(AddLofoActivity::class.java, shadowOf(details).nextStartedActivity).get().also { it.waitFor("John Smith") }
        edit.pick(LofoGuestsActivity::class.java, { edit.click(LofoBottomButtonType.LofoGuest.id) }) { guests ->
            guests.waitFor("John Smith")
            // The guest info screen is a picker of its own, started from the guest picker. Its
            // result reaches the guest picker, which must show the edited email before its own
            // confirm is tapped.
            guests.pick(GuestInfoActivity::class.java, { guests.click(R.id.select_guests_child_item_add_flow) }) { info ->
                info.waitFor(info.getString(R.string.email))
                // Reached from the picker, the info screen's button reads confirm.
                assertEquals(info.getString(R.string.confirm), info.text(R.id.menuFab))
                // The email row is found by its label, and its field is filled directly.
                info.rowView(info.getString(R.string.email)).findViewById<EditText>(R.id.guest_info_item_edit).setText("js@mail.example")
            }
            guests.waitFor("js@mail.example")
        }
        // The confirm button is at the list's end, so the list is scrolled before the tap.
        edit.scrollDown(R.id.list)
        edit.tapId(R.id.btn_confirm)
        // The email typed in the guest info must reach the opened report's owner_email.
        AppHost.await("the email written") { realm().collection("lofo_reports").document("81").read("owner_email") == "js@mail.example" }
    }
}
