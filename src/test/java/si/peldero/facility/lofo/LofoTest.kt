/*
 * Robolectric UI tests of the lost-and-found screens, run against the "demo" realm in Firestore.
 * Each test reaches the list through the main drawer. Under Robolectric a click only records the
 * intent it would start, so the tests launch the details, edit, add and picker screens themselves
 * from the recorded intents. The tests then wait on both the screen and the documents in
 * lofo_reports. The file-level helpers find views by shown text, climb to a clickable holder, wait
 * for dialog fragments by tag, and block on Firestore reads. SpacesTest imports openDrawer from
 * here.
 */
package si.peldero.facility.lofo

import android.app.Activity
import android.content.Intent
import android.widget.DatePicker
import android.widget.EditText
import androidx.core.content.FileProvider
import androidx.viewpager.widget.ViewPager
import com.google.firebase.Timestamp
import java.io.File
import java.text.SimpleDateFormat
import org.robolectric.annotation.Config
import server.RealmServer
import si.peldero.common.models.LofoBottomButtonType
import si.peldero.common.utils.TranslationUtil
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import si.peldero.facility.AppHost
import si.peldero.facility.AppHost.click
import si.peldero.facility.AppHost.clickText
import si.peldero.facility.AppHost.screenText
import si.peldero.facility.AppHost.type
import si.peldero.facility.AppHost.visible
import si.peldero.facility.AppTest
import si.peldero.facility.R
import si.peldero.facility.lofo.add.AddLofoActivity
import si.peldero.facility.lofo.add.categories.LofoCategoriesActivity
import si.peldero.facility.lofo.add.guest.LofoGuestsActivity
import si.peldero.facility.lofo.add.spaces.LofoSpacesActivity
import si.peldero.facility.lofo.details.LoFoDetailsActivity
import si.peldero.facility.main
import si.peldero.facility.main.MainActivity

/** Waits until the screen shows the text; a timeout names what is shown. */
fun Activity.waitFor(text: String) = runCatching { AppHost.await(text) { screenText().any { it.contains(text) } } }
    .getOrElse { throw AssertionError("no \"$text\" in ${screenText()}") }

/** Opens a drawer entry of the main screen as the user does. */
fun MainActivity.openDrawer(entry: String): MainActivity {
    // The loading overlay hides 700 ms after the data is in (a delayed post): let the clock run.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    // Passing false opens the drawer without its animation, so its list can be read straight away
    // instead of after animation frames.
    findViewById<DrawerLayout>(R.id.main_drawer_layout).openDrawer(GravityCompat.START, false)
    // The drawer list fills in later. More than three bound rows is taken as the sign that its
    // entries are in.
    AppHost.await("drawer") { findViewById<RecyclerView>(R.id.main_drawer_list).childCount > 3 }
    // Entries near the end may not be bound until the list is scrolled, and an unbound row has no
    // text to find.
    if (!screenText().contains(entry)) scrollDown(R.id.main_drawer_list)
    waitFor(entry)
    clickText(entry)
    // The drawer closes without animation, and the second idle after it lets the chosen screen's
    // transactions and delayed posts run before the caller reads the screen.
    findViewById<DrawerLayout>(R.id.main_drawer_layout).closeDrawer(GravityCompat.START, false)
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    return this
}

/**
 * Walks depth first, each fragment before its child fragments, so a dialog shown by a nested
 * fragment is still found.
 */
fun FragmentManager.all(): List<Fragment> = fragments.flatMap { listOf(it) + it.childFragmentManager.all() }

/** The shown dialog fragment with that tag, once it is there. */
fun FragmentActivity.dialog(tag: String): View {
    // The dialog must also be showing, not only added, because a DialogFragment builds its dialog
    // later in its lifecycle than the add.
    AppHost.await("dialog $tag") { (supportFragmentManager.all().firstOrNull { it.tag == tag } as? DialogFragment)?.dialog?.isShowing == true }
    // A dialog draws in its own window, so the decor view of that window is returned, not a view
    // from the activity's hierarchy.
    return (supportFragmentManager.all().first { it.tag == tag } as DialogFragment).dialog!!.window!!.decorView
}

/** Taps the clickable view holding the text (a clickable holder is preferred over a title). */
fun View.tap(text: String) {
    // The view itself and every descendant, in pre-order.
    fun all(v: View): List<View> = if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf(v)
    // True only when some ancestor is a RecyclerView. Texts outside lists, such as titles,
    // therefore never match.
    fun inList(v: View): Boolean { var x: Any? = v.parent; while (x is View && x !is RecyclerView) x = x.getParent(); return x is RecyclerView }
    // Needs an exact, shown match. It is evaluated again on each poll, so rows that are bound
    // later are still seen.
    fun found() = all(this).filter { it.isShown && it is TextView && it.text.toString() == text && inList(it) }
    runCatching { AppHost.await(text) { found().isNotEmpty() } }
        .onFailure { throw AssertionError("no \"$text\" in ${all(this).filterIsInstance<TextView>().map { it.text }}") }
    // The first match in pre-order is used. The climb stops at the top view if no holder is
    // clickable, and that view gets the click.
    var view = found().first()
    while (!view.isClickable && view.parent is View) view = view.parent as View
    view.performClick()
}

/** Taps the view with the id, or its nearest clickable holder (a list row). */
fun Activity.tapId(id: Int) {
    // A missing id fails with its resource name and the screen's texts, not with a null pointer.
    var view: View = findViewById(id) ?: throw AssertionError("no view ${resources.getResourceName(id)} in ${screenText()}")
    // Same climb as View.tap, so a text or image inside a row taps the row.
    while (!view.isClickable && view.parent is View) view = view.parent as View
    view.performClick()
}

/** Waits until a text shown in the view holds the given text. */
fun View.waitFor(text: String) {
    // Collects only shown TextViews under this view, for example a dialog's decor view, unlike
    // Activity.waitFor, which scans the whole screen.
    fun all(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.takeIf { it.isShown }?.text?.toString())
    runCatching { AppHost.await(text) { all(this).any { it.contains(text) } } }.onFailure { throw AssertionError("no \"$text\" in ${all(this)}") }
}

/**
 * The realm document under which every collection these tests read or write lives.
 */
fun realm() = FirebaseFirestore.getInstance().collection("realms").document("demo")
/**
 * get() returns a Task, and reading result before the task completes throws, so the helper waits
 * for completion first.
 */
fun DocumentReference.snapshot(): DocumentSnapshot = get().also { t -> AppHost.await("read") { t.isComplete } }.result
/**
 * Null when the document has no such field.
 */
fun DocumentReference.read(field: String): Any? = snapshot().get(field)

/** Scrolls the list to its end so its last rows are bound. */
fun Activity.scrollDown(id: Int) = findViewById<RecyclerView>(id).run { scrollToPosition(adapter!!.itemCount - 1); AppHost.await("scrolled") { true } }

/**
 * Each test starts from AppHost.main() and works on the seeded report 81, whose guest is John
 * Smith.
 */
class LofoTest : AppTest() {

    /**
     * The row "Guest: John Smith" is the seeded report 81, and waiting for it means the list has
     * loaded.
     */
    private fun list(): MainActivity = AppHost.main().openDrawer("Lost and found").also { it.waitFor("Guest: John Smith") }

    /**
     * The click only records the details intent, which AppHost.start launches. The wait for the
     * description ensures the report is bound before the test goes on.
     */
    private fun details(): LoFoDetailsActivity {
        val main = list()
        main.clickText("Guest: John Smith")
        return AppHost.start(LoFoDetailsActivity::class.java, shadowOf(main).nextStartedActivity).get()
            .also { it.waitFor("White USB-C charger left by the bed.") }
    }

    @Test
    fun drawerOpensTheTabsWithTheReports() {
        val main = list()
        // One found report and no lost ones give the tab titles "All (1)", "Lost (0)" and "Found
        // (1)". On failure the message shows the screen's texts.
        assertTrue(main.screenText().toString(), main.screenText().containsAll(listOf("All (1)", "Lost (0)", "Found (1)")))
    }

    @Test
    fun tapShowsTheDetails() {
        assertTrue(details().screenText().containsAll(listOf("Phone charger", "Electronics")))
    }

    @Test
    fun commentIsAddedToTheReport() {
        val details = details()
        // The comment entry sits in the details list, and it exists only once its row is bound.
        details.scrollDown(R.id.recycler_view)
        details.type(R.id.comment_entry, "Guest called")
        details.click(R.id.btn_add_comment)
        // The stored document is checked first: its comments list must grow to one entry before
        // the text is expected on screen.
        AppHost.await("comment written") { (realm().collection("lofo_reports").document("81").read("comments") as? List<*>)?.size == 1 }
        details.waitFor("Guest called")
        // The stored comment keeps the id of its report.
        assertEquals(81L, ((realm().collection("lofo_reports").document("81").read("comments") as List<*>).single() as Map<*, *>)["id_lofo"])
    }

    @Test
    fun stateDialogWritesTheState() {
        val main = list()
        // The row's image button opens the state dialog.
        main.click(R.id.image_button_image)
        main.dialog("lofo_state_dialog").tap("Returned")
        // Choosing "Returned" is expected to store state 3.
        AppHost.await("state written") { realm().collection("lofo_reports").document("81").read("state") == 3L }
    }

    @Test
    fun menuDeleteRemovesTheReport() {
        val details = details()
        // The menu item is clicked through the shadow, because Robolectric shows no real overflow
        // menu to tap.
        shadowOf(details).clickMenuItem(R.id.menu_delete_item)
        details.dialog("confirm_delete_lofo_item_dialog").tap("Delete")
        AppHost.await("closed") { details.isFinishing }
        // Either outcome passes: the document is gone, or its state is 6.
        AppHost.await("removed") { !realm().collection("lofo_reports").document("81").snapshot().exists() ||
            realm().collection("lofo_reports").document("81").read("state") == 6L }
    }

    /**
     * The menu_complete_item entry of the details starts AddLofoActivity, which is launched here
     * from the recorded intent.
     */
    private fun edit(): AddLofoActivity {
        val details = details()
        shadowOf(details).clickMenuItem(R.id.menu_complete_item)
        return AppHost.start(AddLofoActivity::class.java, shadowOf(details).nextStartedActivity).get()
    }

    @Test
    fun editIsFilledFromTheReportAndSaved() {
        val edit = edit()
        edit.waitFor("White USB-C charger left by the bed.")
        // The description and model rows share the EditText id, so the wait only ensures that one
        // such row is bound.
        AppHost.await("model row") { edit.findViewById<android.widget.EditText>(R.id.task_message_edit_text) != null }
        // Of the bound rows, the one holding the report's model "Phone charger" is the one to
        // change.
        val model = (edit.findViewById<RecyclerView>(R.id.list)).let { list ->
            (0 until list.childCount).map { list.getChildAt(it).findViewById<android.widget.EditText>(R.id.task_message_edit_text) }
                .first { it != null && it.text.toString() == "Phone charger" }
        }
        model.setText("Phone charger, 20 W")
        // The confirm button is at the end of the list and must be bound before tapId can find it.
        edit.scrollDown(R.id.list)
        edit.tapId(R.id.btn_confirm)
        AppHost.await("model saved") { realm().collection("lofo_reports").document("81").read("model") == "Phone charger, 20 W" }
        // Saving both writes the model and finishes the screen.
        assertTrue(edit.isFinishing)
    }

    @Test
    fun backFromAnUnchangedEditLeavesWithoutAsking() {
        // Without an owner e-mail the guest picked for the edit matches the report's owner.
        realm().collection("lofo_reports").document("81").update("owner_email", null)
        val edit = edit()
        edit.waitFor("White USB-C charger left by the bed.")
        // With nothing changed, a back press must finish the screen, which the next line checks.
        edit.onBackPressedDispatcher.onBackPressed()
        AppHost.await("closed") { edit.isFinishing }
    }

    /** Opens the add screen for a found item from the list's add button. */
    private fun newReport(main: MainActivity): AddLofoActivity {
        // The add button opens a popup menu, and the latest one is read from ShadowPopupMenu.
        main.click(R.id.button_add)
        val menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu()
        // The listener is called with the item at index 1, as a tap on that item would call it.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(1))
        return AppHost.start(AddLofoActivity::class.java, shadowOf(main).nextStartedActivity).get()
    }

    /** Taps the rows on the selection screen the add screen started, confirms, and hands the result back. */
    private fun <T : Activity> pick(add: AddLofoActivity, screen: Class<T>, vararg rows: String) {
        // The add screen started the picker for a result. The recorded request keeps the intent
        // that receiveResult needs to route the answer back.
        val request = shadowOf(add).nextStartedActivityForResult
        val picker = AppHost.start(screen, request.intent).get()
        rows.forEach { picker.waitFor(it); AppHost.settle(); picker.clickText(it) } // rows show before the list has taken their selection state
        // The confirm button shows only once a row is selected, so the test waits for it before
        // clicking.
        AppHost.await("confirm shown") { picker.visible(R.id.menuFab) }
        picker.click(R.id.menuFab)
        AppHost.await("picked") { picker.isFinishing }
        // The picker's result code and intent are handed back to the add screen, as
        // onActivityResult would deliver them.
        shadowOf(add).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The add screen shows the last picked row once it has taken the result.
        add.waitFor(rows.last())
    }

    /** Picks the category on the categories screen, as the required field. */
    private fun pickCategory(add: AddLofoActivity) {
        // Category is the required field, and its row opens LofoCategoriesActivity.
        add.waitFor(add.getString(R.string.category))
        add.clickText(add.getString(R.string.category))
        pick(add, LofoCategoriesActivity::class.java, "Electronics")
    }

    /**
     * Reads every report in the collection and blocks until the query is done.
     */
    private fun reports() = realm().collection("lofo_reports").get().also { t -> AppHost.await("read") { t.isComplete } }.result.documents

    @Test
    fun categoryScreenShowsEveryCategory() {
        val add = newReport(list())
        add.waitFor(add.getString(R.string.category))
        add.clickText(add.getString(R.string.category))
        // The test only opens the picker and checks that its rows are there; nothing is picked.
        val picker = AppHost.start(LofoCategoriesActivity::class.java, shadowOf(add).nextStartedActivityForResult.intent).get()
        picker.waitFor("Electronics")
        picker.waitFor("Clothing")
    }

    @Test
    fun confirmWithoutCategoryIsRefused() {
        val add = newReport(list())
        // The description EditText exists only once its row is bound.
        AppHost.await("description row") { add.findViewById<android.widget.EditText>(R.id.task_message_edit_text) != null }
        add.type(R.id.task_message_edit_text, "Blue umbrella")
        add.scrollDown(R.id.list)
        add.tapId(R.id.btn_confirm)
        // Without a category, confirming shows missing_field_dialog. Okay dismisses it and the add
        // screen stays open.
        add.dialog("missing_field_dialog").tap(add.getString(R.string.Okay))
        assertTrue(!add.isFinishing)
    }

    @Test
    fun addWithCategoryAndDescriptionIsWritten() {
        val main = list()
        val add = newReport(main)
        pickCategory(add)
        add.type(R.id.task_message_edit_text, "Blue umbrella")
        add.scrollDown(R.id.list)
        add.tapId(R.id.btn_confirm)
        // Picking "Electronics" is expected to store id_lofo_category 71.
        AppHost.await("report written") { reports().any { it.get("description") == "Blue umbrella" && it.get("id_lofo_category") == 71L } }
        assertTrue(add.isFinishing)
        // The list follows the collection: its count moves from 1 to 2 without a reload.
        main.waitFor("All (2)")
    }

    @Test
    fun addWithDateModelAndPhotoIsWrittenAndListed() {
        val main = list()
        val add = newReport(main)
        pickCategory(add)
        // The bottom buttons carry the ids of LofoBottomButtonType.
        add.click(LofoBottomButtonType.LofoDate.id)
        add.dialog("lofo_date_dialog").run {
            findViewById<DatePicker>(R.id.dueDatePicker).updateDate(2024, 4, 2)
            findViewById<View>(R.id.button_confirm).performClick()
        }
        add.click(LofoBottomButtonType.LofoModel.id)
        // The EditTexts of the bound rows. Adding the model row makes two, description then model,
        // so the last one is the model.
        fun fields() = add.findViewById<RecyclerView>(R.id.list).let { l -> (0 until l.childCount).mapNotNull { l.getChildAt(it).findViewById<EditText>(R.id.task_message_edit_text) } }
        AppHost.await("model row") { fields().size == 2 }
        fields().last().setText("Kindle")
        add.click(LofoBottomButtonType.Photo.id)
        // The media dialog's library entry starts a gallery pick for a result, which is read back
        // on the next line.
        add.dialog("media_dialog").tap(TranslationUtil.getString(add, R.string.select_from_media_library))
        val gallery = shadowOf(add).nextStartedActivityForResult
        val photo = File(add.cacheDir, "found.jpg").apply { writeBytes(ByteArray(2048) { 3 }) }
        // The gallery's answer is faked as RESULT_OK with a content URI from the app's
        // FileProvider authority.
        shadowOf(add).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(add, "si.peldero.facility.fileProvider", photo)))
        // The photo must show in photos_list before confirming, so the upload is part of the save.
        AppHost.await("photo row") { (add.findViewById<RecyclerView>(R.id.photos_list)?.adapter?.itemCount ?: 0) > 0 }
        add.scrollDown(R.id.list)
        add.tapId(R.id.btn_confirm)
        AppHost.await("report written") { reports().any { it.get("model") == "Kindle" &&
            SimpleDateFormat("yyyy-MM-dd").format((it.get("lofo_timestamp") as Timestamp).toDate()) == "2024-05-02" } }
        // The upload is checked by comparing the bytes of each file in the server's files folder
        // with the photo.
        AppHost.await("photo uploaded") { RealmServer.filesFolder().listFiles()!!.any { it.readBytes().contentEquals(photo.readBytes()) } }
        main.waitFor("All (2)")
    }

    @Test
    fun addWithRoomStorageAndGuestIsWritten() {
        val main = list()
        val add = newReport(main)
        pickCategory(add)
        add.click(LofoBottomButtonType.Rooms.id)
        // Rooms and storage both pick from LofoSpacesActivity, each time with a fresh request.
        pick(add, LofoSpacesActivity::class.java, "Room 102")
        add.click(LofoBottomButtonType.LofoStorage.id)
        pick(add, LofoSpacesActivity::class.java, "Lost property room")
        add.click(LofoBottomButtonType.LofoGuest.id)
        // For the guest, the stay "30.04 - 04.05" is tapped first and then "Anna Rossi". The add
        // screen waits for the last row.
        pick(add, LofoGuestsActivity::class.java, "30.04 - 04.05", "Anna Rossi")
        add.scrollDown(R.id.list)
        add.tapId(R.id.btn_confirm)
        // The picked room, storage and guest are expected as ids 102, 901 and 9102.
        AppHost.await("report written") { reports().any { it.get("id_space") == 102L && it.get("id_storage_space") == 901L && it.get("id_guest") == 9102L } }
        main.waitFor("All (2)")
    }

    @Test
    @Config(qualifiers = "w400dp-h2000dp")
    fun detailsShowThePhotosAndTheTimelineMoreOrLess() {
        // Report 81 gets one image file and four timeline steps, one minute apart: 1714550000 +
        // 60·n seconds for n from 1 to 4. The tall screen from @Config lets more of the details
        // list bind.
        realm().collection("lofo_reports").document("81").update(mapOf(
            "userfiles" to listOf(mapOf("id" to 601L, "created" to Timestamp.now(), "id_created_by" to 7L, "filename" to "601.jpg",
                "originalname" to "charger.jpg", "type" to "image", "extension" to "jpg")),
            "timeline" to (1L..4L).map { mapOf("id" to it, "created" to Timestamp(1714550000L + it * 60, 0), "lang_messages" to mapOf("1" to "Step $it")) }))
        val details = details()
        // The view pager must show one page, for the one userfile.
        AppHost.await("photo shown") { details.findViewById<ViewPager?>(R.id.view_pager)?.let { it.isShown && it.adapter?.count == 1 } == true }
        details.scrollDown(R.id.recycler_view)
        // The timeline starts collapsed: "Step 2" shows while "Step 1" is hidden.
        details.waitFor("Step 2")
        assertTrue(details.screenText().none { it.contains("Step 1") })
        // "see more" expands the timeline and "see less" collapses it again. Both labels are
        // matched through their string resources.
        details.clickText(details.getString(R.string.see_more))
        details.waitFor("Step 1")
        details.clickText(details.getString(R.string.see_less))
        AppHost.await("collapsed") { details.screenText().none { it.contains("Step 1") } }
    }
}
