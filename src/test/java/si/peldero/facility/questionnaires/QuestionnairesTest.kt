/*
 * Robolectric UI tests of questionnaires shown in MainActivity. The tests reach them through the
 * drawer or through a room's details. Each screen is a fragment stacked in fragment_container, and
 * top() picks the one the user sees. Text search is limited to that fragment's view or to the
 * newest shown dialog, so matches in the screens beneath are ignored. Answers are given through
 * row buttons, choice dialogs and the date and time pickers. The tests then check the documents of
 * facility 1's questionnaires_answered collection in the demo realm. Going by the tests, two are
 * seeded and each save adds a third.
 */
package si.peldero.facility.questionnaires

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import java.time.Duration
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import si.peldero.common.utils.getAttachmentFile
import si.peldero.facility.AppHost
import si.peldero.facility.AppHost.clickText
import si.peldero.facility.AppHost.screenText
import si.peldero.facility.AppHost.text
import si.peldero.facility.AppHost.visible
import si.peldero.facility.AppTest
import si.peldero.facility.R
import si.peldero.facility.main
import si.peldero.facility.main.MainActivity
import si.peldero.facility.questionnaires.audit.QuestionnaireAuditFragment

/**
 * A tall screen lets the question lists bind all their rows without scrolling.
 */
@Config(qualifiers = "h1200dp")
class QuestionnairesTest : AppTest() {

    /**
     * Blocks until the query completes, then returns every answered questionnaire of facility 1.
     */
    private fun answered(): List<DocumentSnapshot> {
        val task = FirebaseFirestore.getInstance().collection("realms").document("demo").collection("facilities").document("1")
            .collection("questionnaires_answered").get()
        AppHost.await("answered questionnaires") { task.isComplete }
        return task.result.documents
    }

    /**
     * All fragments, each one before its nested child fragments.
     */
    private fun FragmentManager.all(): List<Fragment> = fragments.flatMap { listOf(it) + it.childFragmentManager.all() }

    /** The newest shown dialog (the shake intro shown at the first login stays beneath). */
    private fun MainActivity.dialog(): Dialog? =
        supportFragmentManager.all().filterIsInstance<DialogFragment>().lastOrNull { it.dialog?.isShowing == true }?.dialog

    /**
     * Hidden subtrees add nothing and blank texts are dropped. The order is the order in which
     * views are nested.
     */
    private fun View.texts(): List<String> = when {
        !isShown -> emptyList()
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        this is TextView && text.isNotBlank() -> listOf(text.toString())
        else -> emptyList()
    }

    /**
     * The first shown TextView with exactly this text, depth first. Hidden subtrees are skipped as
     * a whole.
     */
    private fun View.find(text: String): View? = when {
        !isShown -> null
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    /** The screen on top: fragments open over the ones they come from. */
    private fun MainActivity.top(): Fragment =
        supportFragmentManager.fragments.last { it.id == R.id.fragment_container && !it.isHidden }

    /**
     * Climbs from the text to its first clickable holder, for example a row, and clicks that.
     */
    private fun View.tap(text: String) {
        var v = find(text) ?: throw AssertionError("no $text in ${texts()}")
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }

    /**
     * Limited to the top fragment, so a same title in a screen underneath is not tapped.
     */
    private fun MainActivity.tap(text: String) = top().requireView().tap(text)

    /**
     * False while the top fragment has no view yet. The caller waits on it.
     */
    private fun MainActivity.shows(vararg texts: String) = top().view?.texts()?.containsAll(texts.toList()) == true

    /** The row of the questions list holding that title. */
    private fun MainActivity.row(title: String): View {
        // Climbs from the title until a view holds the response button or the item_meta view,
        // which is that question's row. findViewById also checks the view itself.
        var v: View = top().requireView().find(title) ?: throw AssertionError("no $title in ${screenText()}")
        while (v.findViewById<View>(R.id.question_response_btn) == null && v.findViewById<View>(R.id.item_meta) == null) v = v.parent as View
        return v
    }

    /**
     * Drawer entries are bound late, so after half a second the list scrolls to its last entry,
     * where "Questionnaires" is expected.
     */
    private fun questionnaires(): MainActivity = AppHost.main().also { main ->
        main.findViewById<DrawerLayout>(R.id.main_drawer_layout).openDrawer(GravityCompat.START, false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        main.findViewById<RecyclerView>(R.id.main_drawer_list).apply { scrollToPosition(adapter!!.itemCount - 1) }
        AppHost.await("drawer") { main.screenText().contains("Questionnaires") }
        main.clickText("Questionnaires")
        main.findViewById<DrawerLayout>(R.id.main_drawer_layout).closeDrawer(GravityCompat.START, false)
        // Both seeded questionnaires show once the list is loaded.
        AppHost.await("questionnaires") { main.screenText().containsAll(listOf("Public areas", "Room inspection")) }
    }

    /**
     * "Public areas" is a group that opens a nested list. "Lobby check" in it opens its audits,
     * and a "draft" label shows they are loaded.
     */
    private fun lobbyAudits(): MainActivity = questionnaires().also { main ->
        main.tap("Public areas")
        AppHost.await("group") { main.shows("Lobby check") }
        main.tap("Lobby check")
        AppHost.await("audits") { main.shows(main.getString(R.string.draft)) }
    }

    /**
     * The add button of the audit list starts a new, empty audit of the lobby questions.
     */
    private fun newLobbyAudit(): MainActivity = lobbyAudits().also { main ->
        main.top().requireView().findViewById<View>(R.id.add_fab).performClick()
        AppHost.await("questions") { main.shows("Floor clean", "Lighting", "Inspection date") }
    }

    @Test
    fun groupsOpenNestedListsAndPlainQuestionnairesTheirAudits() {
        val main = lobbyAudits()
        // A plain questionnaire opens the audit list, which shows the seeded audits by Mia Maid.
        assertTrue(main.top() is QuestionnaireAuditFragment)
        assertTrue(main.shows("Mia Maid"))
    }

    @Test
    fun questionnairesForSpacesOpenTheSpacesThenTheSpaceAudits() {
        val main = questionnaires()
        // A questionnaire for spaces first lists the spaces. A space then opens that
        // questionnaire's audits, which are empty for Room 101.
        main.tap("Room inspection")
        AppHost.await("spaces") { main.shows("Room 101") }
        main.tap("Room 101")
        AppHost.await("space audits") { main.top() is QuestionnaireAuditFragment && main.shows(main.getString(R.string.no_questionnaires)) }
    }

    /** Room 101's details, then its questionnaires. */
    private fun roomQuestionnaires(): MainActivity = AppHost.main().also { main ->
        AppHost.await("floors") { main.screenText().contains("First floor") }
        // A room reached from the floor cards has a questionnaires entry in its details.
        main.clickText("First floor")
        AppHost.await("rooms") { main.screenText().contains("Room 101") }
        main.clickText("Room 101")
        AppHost.await("space details") { main.screenText().contains(main.getString(R.string.questionnaires)) }
        main.tap(main.getString(R.string.questionnaires))
        AppHost.await("the space's questionnaires") { main.shows("Room inspection", "Minibar check") }
    }

    @Test
    fun theSpaceDetailsOpenTheSpacesQuestionnaires() {
        val main = roomQuestionnaires()
        main.tap("Minibar check")
        AppHost.await("its audits") { main.top() is QuestionnaireAuditFragment && main.shows(main.getString(R.string.no_questionnaires)) }
    }

    @Test
    fun theSpacesQuestionnairesFollowABatchThatDropsOneAndRenamesAnother() {
        val main = roomQuestionnaires()
        val questionnaires = FirebaseFirestore.getInstance().collection("realms").document("demo").collection("facilities").document("1")
            .collection("questionnaires")
        // A single batch deletes questionnaire 91 and gives 94 new titles under language keys 1
        // and 2.
        FirebaseFirestore.getInstance().batch().delete(questionnaires.document("91"))
            .update(questionnaires.document("94"), "lang_titles", mapOf("1" to "Minibar audit", "2" to "Pregled minibara")).commit()
        // The list must drop "Room inspection" and show "Minibar audit", both from the same batch.
        AppHost.await("one renamed questionnaire") { main.shows("Minibar audit") && !main.shows("Room inspection") }
    }

    /**
     * The round button of the row answers the question: a checkbox toggles, a choice question
     * opens a dialog.
     */
    private fun MainActivity.respond(question: String) = row(question).findViewById<View>(R.id.image_button_image).performClick()

    /**
     * Waits until the newest dialog holds the choice, because the dialog is shown later than the
     * tap.
     */
    private fun MainActivity.pick(text: String) {
        AppHost.await("dialog with $text") { dialog()?.window?.decorView?.find(text) != null }
        dialog()!!.window!!.decorView.tap(text)
    }

    @Test
    fun answeringTakesResponsesDialogChoicesMetaDatesAndTimes() {
        val main = newLobbyAudit()
        // A checkbox question shows its ok title once answered.
        main.respond("Floor clean")
        AppHost.await("checked") { main.row("Floor clean").texts().contains(main.getString(R.string.question_checkbox_title_ok)) }
        main.respond("Lighting")
        main.pick("Broken")
        AppHost.await("response") { main.row("Lighting").texts().contains("Broken") }
        main.row("Inspection date").performClick()
        AppHost.await("date picker") { ShadowDialog.getLatestDialog() is DatePickerDialog }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2024, 4, 3) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.await("date") { main.row("Inspection date").texts().contains("03.05.2024") }
        main.row("Inspection time").performClick()
        AppHost.await("time picker") { ShadowDialog.getLatestDialog() is TimePickerDialog }
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(14, 30) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.await("time") { main.row("Inspection time").texts().contains("14:30") }
    }

    @Test
    fun aQuestionsDetailsTakeCommentSeverityAndResponseAndReturnToTheSummary() {
        val main = newLobbyAudit()
        // A tap on the title, not on the round button, opens the question's details.
        main.tap("Floor clean")
        AppHost.await("question details") { main.shows(main.getString(R.string.comment)) }
        // Details have bottom buttons. button() finds the one whose title's parent holds
        // image_button_image.
        main.button(main.getString(R.string.comment))
        AppHost.await("comment field") { main.visible(R.id.question_comment_edit_text) }
        // The comment is set straight on the field; no typing events are needed for it to be
        // saved.
        main.findViewById<TextView>(R.id.question_comment_edit_text).text = "Stain near the door"
        main.button(main.getString(R.string.severity))
        main.pick(main.getString(R.string.severity_b))
        AppHost.await("severity") { main.shows(main.getString(R.string.severity_b)) }
        // The response button in the details header answers the question, and then the confirm
        // button shows.
        main.findViewById<View>(R.id.item_question_header_response_btn).findViewById<View>(R.id.image_button_image).performClick()
        AppHost.await("confirm") { main.visible(R.id.confirm_button) }
        main.findViewById<View>(R.id.confirm_button).performClick()
        // The comment icon in the row shows that the list is back and has the comment.
        AppHost.await("back in the list") { main.visible(R.id.item_question_comment_image) }
        // The header counts are redrawn after the question's row.
        runCatching { AppHost.await("the counts") { main.text(R.id.item_questionnaire_header_comment_count) == "1" && main.text(R.id.item_questionnaire_header_severity_count) == "1" } }
            .onFailure { throw AssertionError("counts " + main.text(R.id.item_questionnaire_header_comment_count) + " / " + main.text(R.id.item_questionnaire_header_severity_count)) }
        // Answering inside the details also ticked the question in the list.
        assertTrue(main.row("Floor clean").texts().contains(main.getString(R.string.question_checkbox_title_ok)))
    }

    /** A bottom button of the question details. */
    private fun MainActivity.button(title: String) =
        (top().requireView().find(title)!!.parent as View).findViewById<View>(R.id.image_button_image).performClick()

    /**
     * Both questions that need answers. The wait ensures that "Works" was taken before the caller
     * confirms.
     */
    private fun MainActivity.answerAll() {
        respond("Floor clean")
        respond("Lighting")
        pick("Works")
        AppHost.await("answered") { row("Lighting").texts().contains("Works") }
    }

    @Test
    fun confirmWritesTheAnsweredQuestionnaire() {
        val main = newLobbyAudit()
        main.answerAll()
        AppHost.await("confirm") { main.visible(R.id.action_button) }
        main.findViewById<View>(R.id.action_button).performClick()
        // Confirming adds a third document to the two seeded ones.
        AppHost.await("written") { answered().size == 3 }
        // The new document is told apart by its negative id.
        val doc = answered().first { (it.get("id") as Long) < 0 }
        assertEquals(93L, doc.get("id_questionnaire"))
        assertTrue(doc.get("completed") != null)
        // Floor clean ticked and Lighting "Works" are both stored as "1".
        assertEquals(listOf("1", "1"), (doc.get("answers") as List<Map<String, Any?>>).map { it["value"] })
        // After saving, the audit list shows three audits by Mia Maid.
        AppHost.await("back in the audits") { main.top() is QuestionnaireAuditFragment && main.top().requireView().texts().count { it == "Mia Maid" } == 3 }
    }

    @Test
    fun backWithChangesSavesADraft() {
        val main = newLobbyAudit()
        main.respond("Floor clean")
        AppHost.await("checked") { main.row("Floor clean").texts().contains(main.getString(R.string.question_checkbox_title_ok)) }
        // Back with unsaved changes asks first, and "yes" saves a draft.
        main.onBackPressed()
        main.pick(main.getString(R.string.yes))
        AppHost.await("written") { answered().size == 3 }
        val doc = answered().first { (it.get("id") as Long) < 0 }
        // A draft has no completed time. Lighting, still unanswered, is stored as an empty value.
        assertNull(doc.get("completed"))
        assertEquals(listOf("1", ""), (doc.get("answers") as List<Map<String, Any?>>).map { it["value"] })
    }

    @Test
    fun confirmIsRefusedWhileAnAnswerIsMissing() {
        val main = newLobbyAudit()
        // The confirm action stays hidden until every question is answered. One answer still
        // leaves it hidden, and nothing is written.
        assertFalse(main.visible(R.id.action_button))
        main.respond("Floor clean")
        AppHost.await("checked") { main.row("Floor clean").texts().contains(main.getString(R.string.question_checkbox_title_ok)) }
        assertFalse(main.visible(R.id.action_button))
        assertEquals(2, answered().size)
    }

    @Test
    fun aQuestionsDetailsTakeAPhoto() {
        val main = newLobbyAudit()
        main.tap("Floor clean")
        AppHost.await("question details") { main.shows(main.getString(R.string.comment)) }
        main.button(main.getString(R.string.add_photo_or_video))
        main.pick(main.getString(R.string.take_photo))
        var request: ShadowActivity.IntentForResult? = null
        // The camera request is polled, because the photo choice starts it after the dialog
        // closes.
        AppHost.await("camera") { request = shadowOf(main).nextStartedActivityForResult; request != null }
        // The app passes the target URI in EXTRA_OUTPUT. Its last path segment names the
        // attachment file.
        val uri = request!!.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // A 64×64 JPEG at quality 90 is written to that file, as a camera would write it.
        getAttachmentFile(main, uri.lastPathSegment!!).outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The result carries no data, because the picture is already in the output file.
        shadowOf(main).receiveResult(request!!.intent, Activity.RESULT_OK, null)
        AppHost.await("photo added") { main.visible(R.id.confirm_button) }
        main.findViewById<View>(R.id.confirm_button).performClick()
        AppHost.await("back in the list") { main.visible(R.id.item_question_file_image) }
        // The header's files count must then read 1.
        runCatching { AppHost.await("the files count") { main.text(R.id.item_questionnaire_header_files_count) == "1" } }
            .onFailure { throw AssertionError("files count " + main.text(R.id.item_questionnaire_header_files_count)) }
    }

    @Test
    fun anAnsweredAuditShowsItsScoreAndConfirmsOnlyChanges() {
        val main = lobbyAudits()
        // The saved audit is the first row of the list that has no "draft" label.
        val rows = main.top().requireView().findViewById<RecyclerView>(R.id.recycler_view)
        val done = (0 until rows.childCount).map { rows.getChildAt(it) }.first { !it.texts().contains(main.getString(R.string.draft)) }
        // That audit shows 1 answered out of 2 questions.
        assertEquals(listOf("1", "2"), listOf(R.id.number_of_answers, R.id.number_of_questions).map { done.findViewById<TextView>(it).text.toString() })
        done.performClick()
        AppHost.await("its answers") { main.shows("Floor clean", "Broken") }
        // Opening a saved audit hides the confirm action until something changes.
        assertFalse(main.visible(R.id.action_button))
        main.respond("Floor clean")
        AppHost.await("changed") { main.visible(R.id.action_button) }
        main.findViewById<View>(R.id.action_button).performClick()
        // Ticking Floor clean again changes the first answer of document 9311 to "0" once
        // confirmed.
        AppHost.await("updated") { (answered().first { it.get("id") == 9311L }.get("answers") as List<Map<String, Any?>>)[0]["value"] == "0" }
    }
}
