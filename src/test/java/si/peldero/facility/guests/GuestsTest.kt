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
import si.peldero.facility.AppHost.clickText
import si.peldero.facility.AppHost.screenText
import si.peldero.facility.AppTest
import si.peldero.facility.R
import si.peldero.facility.guests.details.GuestDetailsActivity
import si.peldero.facility.guests.details.GuestSpaceFragment
import si.peldero.facility.tasks.FilteredTaskListFragment
import si.peldero.facility.main
import si.peldero.facility.main.MainActivity

@Config(qualifiers = "w480dp-h1600dp")
class GuestsTest : AppTest() {

    /** The maid follows Anna Rossi, then opens "Guests" from the drawer. */
    private fun guests(): MainActivity {
        FirebaseFirestore.getInstance().collection("realms").document("demo").collection("users").document("7")
            .update("guest_subscriptions", listOf(9102L))
        return AppHost.main().drawerEntry("Guests")
            .waitUntil("the guests") { screenText().joinToString().let { it.contains("John") && it.contains("Anna") } }
    }

    @Test
    fun listShowsAllGuestsAndTheFollowedOnes() {
        val main = guests()
        val tab = { type: Int -> main.fragmentText { it is GuestsListFragment && it.arguments?.getInt("guest_type") == type } }
        main.waitUntil("all guests") { tab(1).containsAll(listOf("John Smith [GB]", "Anna Rossi [IT]", "Marco Rossi [IT]")) }
        main.clickText("Followed")
        main.waitUntil("followed only") { tab(2).contains("Anna Rossi [IT]") && !tab(2).contains("John Smith [GB]") }
    }

    @Test
    fun guestDetailsShowTheSpacesAndTheActivity() {
        val main = guests()
        main.clickText(main.screenText().first { it.contains("John") })
        val details = main.started(GuestDetailsActivity::class.java)
            .waitUntil("the guest's room") { fragmentText { it is GuestSpaceFragment }.containsAll(listOf("28.04 - 01.05", "Room 101")) }
        assertEquals("John Smith", details.supportActionBar?.title)
        details.clickText("Activity")
        details.waitUntil("the room's tasks") { fragmentText { it is FilteredTaskListFragment }.contains("Plumbing - Dripping tap in the bathroom.") }
    }
}
