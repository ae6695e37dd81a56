/*
 * Drives the login activity under Robolectric from start to finish: entering a realm code,
 * choosing or removing saved accounts, refused passwords, reset requests and reset links, logging
 * out and switching realms. The top-level helpers chain onto each other, so a test can start on
 * the screen it needs. realmCode opens the realm screen, passwordScreen builds on it, and
 * drawerRow reaches rows in the main screen's drawer. Each step whose result appears later is
 * followed by an AppHost.await on a view of the expected screen, so the next tap acts on that
 * screen. Saved accounts and the realm are read from the default shared preferences, the same
 * store the assertions check.
 */
package si.peldero.facility.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.RealmServer
import si.peldero.common.preferences.addAccount
import si.peldero.common.preferences.getLoginAccounts
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.AppHost
import si.peldero.facility.main
import si.peldero.facility.AppHost.click
import si.peldero.facility.AppHost.clickText
import si.peldero.facility.AppHost.screenText
import si.peldero.facility.AppHost.text
import si.peldero.facility.AppHost.type
import si.peldero.facility.AppHost.visible
import si.peldero.facility.AppTest
import si.peldero.facility.R
import si.peldero.facility.main.MainActivity

/**
 * Starts LoginActivity, waits for the realm input, then submits code. It returns without waiting
 * for the result, so each caller awaits the screen it expects; this is how the empty-code test can
 * check the inline error right away.
 */
fun AppHost.realmCode(code: String = "demo"): LoginActivity {
    val login = AppHost.start(LoginActivity::class.java).get()
    AppHost.await("realm screen") { login.visible(R.id.login_input_realm_input) }
    login.type(R.id.login_input_realm_input, code)
    login.click(R.id.login_input_realm_confirm)
    return login
}

/**
 * Builds on realmCode with its default code, submits user on the username screen, and returns only
 * once the password input is visible.
 */
fun AppHost.passwordScreen(user: String): LoginActivity = realmCode().also { login ->
    AppHost.await("username screen") { login.visible(R.id.login_input_username_input) }
    login.type(R.id.login_input_username_input, user)
    login.click(R.id.login_input_username_confirm)
    AppHost.await("password screen") { login.visible(R.id.login_input_password_input) }
}


/** Opens the main screen's drawer as its toolbar button does and scrolls down to the row with that title. */
fun MainActivity.drawerRow(title: String): View {
    // Opening with animate set to false skips the slide, so the list can be read at once.
    findViewById<DrawerLayout>(R.id.main_drawer_layout).openDrawer(GravityCompat.START, false)
    val list = findViewById<RecyclerView>(R.id.main_drawer_list)
    // Only attached children are searched, so a row is found only after the RecyclerView has laid
    // it out; rows scrolled off screen cannot match.
    fun row() = (0 until list.childCount).map { list.getChildAt(it) }
        .firstOrNull { it.findViewById<TextView>(R.id.material_drawer_name)?.text == title }
    // Each poll scrolls to the last position so that lower rows get bound; with 12 items it
    // scrolls to position 11 and checks again. The adapter must already be set.
    AppHost.await("drawer row $title") { list.scrollToPosition(list.adapter!!.itemCount - 1); row() != null }
    // row() is evaluated again here instead of reusing the polled result, so the layout must not
    // change between the last poll and this call.
    return row()!!
}

class LoginJobsTest : AppTest() {

    /**
     * A getter, so each access fetches the application's default preferences anew instead of
     * keeping one instance for the test object.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /** Taps "Yes" in the dialog with that tag. */
    private fun Activity.dialogYes(tag: String) {
        // Depth-first search, in child order, for the first TextView whose text equals the
        // localized yes string.
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == getString(R.string.yes) -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var view: View? = null
        // The dialog fragment and its view appear later, so the fragment lookup and the search are
        // repeated inside the await until a match is found.
        AppHost.await("dialog $tag") {
            val dialog = (this as FragmentActivity).supportFragmentManager.findFragmentByTag(tag) as? DialogFragment
            view = dialog?.view?.let { find(it) }
            view != null
        }
        // The matched text may sit inside a wrapper that is not clickable. Climbing parents until
        // one is clickable sends the tap to the view that handles it; the climb stops when the
        // parent is no longer a View.
        while (!view!!.isClickable && view!!.parent is View) view = view!!.parent as View
        view!!.performClick()
    }

    @Test
    fun emptyAndWrongRealmCodesShowAnInlineError() {
        // An empty code is rejected without an await, so its error is checked at once, while the
        // wrong code's error arrives later and is awaited.
        val login = AppHost.realmCode("")
        assertTrue(login.visible(R.id.login_input_realm_error))
        assertEquals(login.getString(R.string.enter_realm_code), login.text(R.id.login_input_realm_error))
        login.type(R.id.login_input_realm_input, "nosuchcode")
        login.click(R.id.login_input_realm_confirm)
        AppHost.await("wrong code error") {
            login.visible(R.id.login_input_realm_error) &&
                login.text(R.id.login_input_realm_error) == login.getString(R.string.Register_code_is_wrong_)
        }
    }

    @Test
    fun qrScannerOpensTheScanScreen() {
        val login = AppHost.start(LoginActivity::class.java).get()
        AppHost.await("realm screen") { login.visible(R.id.login_input_realm_input_qr_scanner) }
        login.click(R.id.login_input_realm_input_qr_scanner)
        // The scanner opens a separate activity, so the test reads the intent recorded on the
        // activity's shadow instead of looking for a view.
        assertEquals(CustomCaptureActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun savedAccountIsRemovedOrChosen() {
        // With saved accounts stored for the demo realm, submitting the code leads to the
        // saved-account list instead of the username screen.
        prefs.addAccount("demo", "maid")
        prefs.addAccount("demo", "supervisor")
        val login = AppHost.realmCode()
        AppHost.await("saved accounts") { login.screenText().containsAll(listOf("maid", "supervisor")) }
        // Tapping remove_account_text comes before the row's remove_account button, and the later
        // getLoginAccounts check shows that the removal reaches the preferences as well as the
        // list.
        login.click(R.id.remove_account_text)
        val list = login.findViewById<RecyclerView>(R.id.recyclerView)
        val maidRow = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.username).text == "maid" }
        maidRow.findViewById<View>(R.id.remove_account).performClick()
        AppHost.await("maid removed") { !login.screenText().contains("maid") }
        assertEquals(listOf("supervisor"), prefs.getLoginAccounts().map { it.username })
        // After btn_done, tapping the remaining account goes straight to the password screen with
        // that user filled in.
        login.click(R.id.btn_done)
        login.clickText("supervisor")
        AppHost.await("password screen") { login.visible(R.id.login_input_password_input) }
        assertEquals("supervisor", login.text(R.id.login_input_password_user))
    }

    @Test
    fun oneRealmUserGoesStraightToTheMainScreen() {
        // AppHost.main signs in and returns the main activity; isFinishing being false shows that
        // it stayed open after the login.
        val main = AppHost.main("supervisor", "letmein")
        assertFalse(main.isFinishing)
    }

    @Test
    fun forgotPasswordRequestsAResetAndShowsTheResponse() {
        // The username is an email address; the request screen must carry it over unchanged, and
        // the server records a reset id under it.
        val login = AppHost.passwordScreen("maid@demo.example")
        login.click(R.id.login_input_password_forgot)
        AppHost.await("request screen") { login.visible(R.id.login_request_reset_password_confirm) }
        assertEquals("maid@demo.example", login.text(R.id.login_request_reset_password_user))
        login.click(R.id.login_request_reset_password_confirm)
        AppHost.await("response screen") { login.visible(R.id.login_reset_password_response_message) }
        assertEquals(login.getString(R.string.login_email_sent_successfully_msg), login.text(R.id.login_reset_password_response_message))
        // RealmServer.sentResetId checks the server side of the request, not only the success
        // message.
        assertNotNull(RealmServer.sentResetId("maid@demo.example"))
    }

    @Test
    fun resetPasswordLinkSetsTheNewPassword() {
        // A view intent carrying a reset id opens the reset screen directly, with no realm or
        // username steps.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://demo.facility.example/resetpassword?id=reset-newbie-1"))
        val login = AppHost.start(LoginActivity::class.java, link).get()
        AppHost.await("reset screen") { login.visible(R.id.login_reset_password_input2) }
        val input = login.findViewById<EditText>(R.id.login_reset_password_input)
        // The field starts masked, and the visibility toggle removes the
        // PasswordTransformationMethod from the first input.
        assertTrue(input.transformationMethod is PasswordTransformationMethod)
        login.click(R.id.visibility_toggle)
        assertFalse(input.transformationMethod is PasswordTransformationMethod)
        // Both inputs get the same value, so the confirm is accepted.
        login.type(R.id.login_reset_password_input, "n3wpass")
        login.type(R.id.login_reset_password_input2, "n3wpass")
        login.click(R.id.login_reset_password_confirm)
        AppHost.await("response screen") { login.visible(R.id.login_reset_password_response_message) }
        assertEquals(login.getString(R.string.login_password_changed_msg), login.text(R.id.login_reset_password_response_message))
    }

    @Test
    fun logoutReturnsToTheLoginWithTheSavedAccount() {
        val main = AppHost.main("supervisor", "letmein")
        // The logout row is matched by the localized title obtained through TranslationUtil.
        main.drawerRow(TranslationUtil.getString(main, R.string.main_logout)).performClick()
        var next: Intent? = null
        // Robolectric only records started activities, so the login intent that logout starts is
        // captured here and launched by hand two lines below.
        AppHost.await("login screen") { next = shadowOf(main).nextStartedActivity; next != null }
        // main must be finishing, so no main screen is left behind after logout.
        assertTrue(main.isFinishing)
        val login = AppHost.start(LoginActivity::class.java, next).get()
        AppHost.await("saved account") { login.visible(R.id.remove_account_text) && login.screenText().contains("supervisor") }
    }

    @Test
    fun anotherUserLoggingInAfterALogoutGetsHerOwnScreens() {
        // Repeats the logout, chooses Another_account on the saved-account list, signs in with new
        // credentials via AppHost.signIn, and starts a fresh MainActivity from the intent it
        // returns.
        fun MainActivity.logOutAndSignIn(user: String, password: String): MainActivity {
            drawerRow(TranslationUtil.getString(this, R.string.main_logout)).performClick()
            var next: Intent? = null
            AppHost.await("login screen") { next = shadowOf(this).nextStartedActivity; next != null }
            val login = AppHost.start(LoginActivity::class.java, next).get()
            AppHost.await("saved accounts") { login.visible(R.id.remove_account_text) }
            login.clickText(login.getString(R.string.Another_account))
            return AppHost.start(MainActivity::class.java, AppHost.signIn(login, user, password)).get()
        }
        // drawerRow throws when its row never appears, so runCatching turns the lookup into a yes
        // or no answer.
        fun MainActivity.drawerHas(title: String) = runCatching { drawerRow(title) }.isSuccess
        val maid = AppHost.main("supervisor", "letmein").logOutAndSignIn("maid", "secret")
        // The status_my tab and First floor show that the new user's data loaded instead of the
        // previous user's.
        AppHost.await("the maid's tabs") { maid.screenText().containsAll(listOf(maid.getString(R.string.status_my), "First floor")) }
        maid.clickText("First floor")
        AppHost.await("rooms in her language") { maid.screenText().contains("Room 101") }
        // Her open task and her repair are counted in the drawer, as on a first login.
        fun counts() = (maid.drawerRow("Tasks") as ViewGroup).let { row -> (0 until row.childCount).map { row.getChildAt(it) } }
            .filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }
        // Three shown TextViews in the Tasks row means the title plus two counts. On timeout, the
        // row's texts go into the error so the mismatch is visible.
        runCatching { AppHost.await("her task counts") { counts().size == 3 } }.onFailure { throw AssertionError("drawer's Tasks row: " + counts()) }
        // The assign entry tells the roles apart: it is absent for the maid and present again once
        // the supervisor signs back in.
        assertFalse(maid.drawerHas(maid.getString(R.string.assign)))
        val supervisor = maid.logOutAndSignIn("supervisor", "letmein")
        assertTrue(supervisor.drawerHas(supervisor.getString(R.string.assign)))
    }

    @Test
    fun realmIsSwitchedFromTheLoginScreen() {
        val login = AppHost.realmCode()
        AppHost.await("username screen") { login.visible(R.id.login_input_username_input) }
        // Idling the main looper for 700 ms lets the overlay finish, so the realm_switch tap
        // reaches the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700)) // the loading overlay fades out
        login.click(R.id.realm_switch)
        // Confirming the dialog must drop the stored realm, which the missing pref_api_realm key
        // checks.
        login.dialogYes("confirm_back_to_realm_dialog")
        AppHost.await("realm screen") { login.visible(R.id.login_input_realm_input) }
        assertFalse(prefs.contains("pref_api_realm"))
        login.type(R.id.login_input_realm_input, "sea")
        login.click(R.id.login_input_realm_confirm)
        AppHost.await("username screen") { login.visible(R.id.login_input_username_input) }
        // The typed code is sea, but the test expects seaside to be stored, so the saved realm
        // comes from the server's reply and not from the input.
        assertEquals("seaside", prefs.getString("pref_api_realm", null))
    }

    @Test
    fun wrongPasswordAndUnknownResetLinkAreRefused() {
        val login = AppHost.passwordScreen("supervisor")
        login.type(R.id.login_input_password_input, "wrong")
        login.click(R.id.login_input_password_confirm)
        AppHost.await("wrong password error") { login.visible(R.id.login_input_password_error) }
        assertEquals(login.getString(R.string.wrong_username_or_password), login.text(R.id.login_input_password_error))
        // A reset id the server does not know leads to the generic error on the response screen
        // instead of the reset form.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://demo.facility.example/resetpassword?id=no-such-id"))
        val reset = AppHost.start(LoginActivity::class.java, link).get()
        AppHost.await("failure screen") { reset.visible(R.id.login_reset_password_response_message) }
        assertEquals(reset.getString(R.string.error_something_went_wrong), reset.text(R.id.login_reset_password_response_message))
    }
}
