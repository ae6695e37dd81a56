/*
 * Drives the whole app under Robolectric. AppTest sets system properties before the Application
 * exists. Before each test it resets Firestore, the REST realm, FileProvider's cache and
 * permissions, and after each test it lets looper work settle. The helpers start activities, wait
 * by idling the main looper, and find and tap views by id or by shown text. login walks through
 * the login screens and returns the Intent that the login started, which AppHost.main uses to
 * launch MainActivity.
 */
package si.peldero.facility

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import com.google.firebase.firestore.FirebaseFirestore
import java.nio.file.Files
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import server.RealmServer
import si.peldero.facility.main.MainActivity

/**
 * Runs the app as Android starts it: the manifest's Application (made by Robolectric) and its
 * launcher activity, against the REST and Firestore stand-ins filled from the example files.
 */
object AppHost {

    /**
     * Points the app's settings at the stand-ins. The Application is made before a test's @Before,
     * so this runs once per class, before any (AppTest's @BeforeClass).
     */
    fun configure() {
        // The REST server starts only once per JVM. Later classes find the property already set
        // and reuse it, while the Firestore data and a new storage folder are set for every class.
        if (System.getProperty("facility.api.redirect") == null) {
            System.setProperty("server.data", "stubs/server-example.json")
            // The value returned by RealmServer.start becomes the app's API redirect setting.
            System.setProperty("facility.api.redirect", RealmServer.start(0))
        }
        System.setProperty("firestore.data", "stubs/firestore-example.json")
        System.setProperty("firebase.storage.dir", Files.createTempDirectory("storage").toString())
    }

    /** A fresh realm for each test, and the permissions granted on the device at the first start. */
    fun reset() {
        FirebaseFirestore.reset()
        // The REST stand-in's realm too: a confirmed work allocation changes its cleanups and the spaces.
        RealmServer.reset()
        // FileProvider keeps the roots of the first app it served; each test has its own folders.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    /** Runs the main looper until the condition holds, letting background work finish. */
    fun await(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
        // The condition is checked after each idle and before the timeout check, so a condition
        // met on the last pass still succeeds. The 20 ms sleep gives background threads time to
        // post their results.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Lets work that hops between a background thread and the main looper in many short steps finish. */
    fun settle() = repeat(60) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }

    /**
     * setup runs the activity through create, start, postCreate, resume and visible, so it is on
     * screen when returned.
     */
    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        (if (intent == null) Robolectric.buildActivity(type) else Robolectric.buildActivity(type, intent)).setup()

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()
    /** The texts shown on the activity's screen, in layout order. */
    fun Activity.screenText(): List<String> {
        // Hidden views and their subtrees are skipped, and only TextViews with non-blank text are
        // collected, including subclasses such as EditText and Button.
        fun collect(v: View): List<String> = when {
            !v.isShown -> emptyList()
            v is ViewGroup -> (0 until v.childCount).flatMap { collect(v.getChildAt(it)) }
            v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
            else -> emptyList()
        }
        return collect(window.decorView)
    }
    /** Taps the shown view with that text, or the nearest clickable view holding it. */
    fun Activity.clickText(text: String) {
        fun find(v: View): View? = when {
            !v.isShown -> null
            v is TextView && v.text.toString() == text -> v
            // The search is depth-first, so the first match in layout order wins.
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var view: View = find(window.decorView) ?: throw AssertionError("no \"$text\" in ${screenText()}")
        // Climbs the parents to the first clickable one, so tapping a label inside a clickable row
        // taps the row. If none is clickable, the topmost view is clicked.
        while (!view.isClickable && view.parent is View) view = view.parent as View
        view.performClick()
    }
    /**
     * A null view, from an id missing in this layout, counts as not visible.
     */
    fun Activity.visible(id: Int): Boolean = findViewById<View>(id)?.isShown == true

    /** Logs in as the example realm's maid (or another user) through the login screens. */
    fun login(user: String = "maid", password: String = "secret"): Intent {
        val login = start(si.peldero.facility.login.LoginActivity::class.java).get()
        await("realm screen") { login.visible(R.id.login_input_realm_input) }
        login.type(R.id.login_input_realm_input, "demo")
        login.click(R.id.login_input_realm_confirm)
        return signIn(login, user, password)
    }

    /** From the login's username screen on: the user's name, password and, for a user of two realms, the realm. */
    fun signIn(login: Activity, user: String, password: String): Intent {
        await("username screen") { login.visible(R.id.login_input_username_input) }
        login.type(R.id.login_input_username_input, user)
        login.click(R.id.login_input_username_confirm)
        await("password screen") { login.visible(R.id.login_input_password_input) }
        login.type(R.id.login_input_password_input, password)
        login.click(R.id.login_input_password_confirm)
        // The maid works in two realms and picks one; a one-realm user goes straight on.
        var next: Intent? = null
        // Waits for whichever comes first: the realm choice or a started activity.
        await("realm choice") { login.visible(R.id.current_realm) || shadowOf(login).peekNextStartedActivity() != null }
        if (login.visible(R.id.current_realm)) {
            login.clickText("Demo Hotel")
            login.click(R.id.login_input_password_confirm)
        }
        // The main screen's Intent is captured inside the condition. On timeout, the failure lists
        // the login screen's texts instead.
        runCatching { await("main screen") { next = shadowOf(login).nextStartedActivity; next != null } }
            .onFailure { throw AssertionError("no main screen: " + login.screenText()) }
        // Robolectric also records that start among the starts for a result (read newest first):
        // cleared, so a later wait for a screen's own start can't take the main screen's instead.
        shadowOf(login).clearNextStartedActivities()
        // next is set here, because await returned only after the condition stored a non-null
        // Intent.
        return next!!
    }
}

/** Logs in and opens the main screen as the login does. */
fun AppHost.main(user: String = "maid", password: String = "secret"): MainActivity =
    start(MainActivity::class.java, login(user, password)).get()

/** A test of the running app: the stand-ins are set up before the Application starts. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    // Runs before each test, after configureApp has already run for the class.
    @Before
    fun resetApp() = AppHost.reset()

    /**
     * Lets the background work a test started finish while its app is still set up: Robolectric
     * clears the app (ActivityThread) before the next test, and work still running then fails there.
     */
    @After
    fun settleApp() = AppHost.settle()

    companion object {
        // JvmStatic makes this a static method, which JUnit 4 requires for @BeforeClass.
        @JvmStatic
        @BeforeClass
        fun configureApp() = AppHost.configure()
    }
}
