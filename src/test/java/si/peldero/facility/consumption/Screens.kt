/*
 * Extension helpers for the screen tests that wait, scroll and tap through the view tree as a user
 * would. Every timeout is turned into an AssertionError that lists the texts shown at that moment.
 */
package si.peldero.facility.consumption

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Shadows.shadowOf
import si.peldero.facility.AppHost
import si.peldero.facility.AppHost.clickText
import si.peldero.facility.AppHost.screenText
import si.peldero.facility.R
import si.peldero.facility.main.MainActivity

/** Waits for the condition; a timeout names what the screen shows. */
fun <T : Activity> T.waitUntil(what: String, condition: T.() -> Boolean): T {
    // runCatching swallows AppHost.await's own failure so the new error can name what was on
    // screen. The receiver is returned for chaining.
    runCatching { AppHost.await(what) { condition() } }.onFailure { throw AssertionError("no $what in ${screenText()}") }
    return this
}

/** Scrolls the shown lists until the text is on the screen. */
fun <T : Activity> T.reveal(text: String): T {
    fun lists(v: View): List<RecyclerView> = when {
        // Hidden branches are skipped, so lists that are not shown are never scrolled.
        !v.isShown -> emptyList()
        v is RecyclerView -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { lists(v.getChildAt(it)) }
        else -> emptyList()
    }
    var step = 0
    return waitUntil(text) {
        // Each miss scrolls every shown list to step modulo its item count. With five items the
        // positions run 0 to 4 and then wrap. An empty adapter divides by 1 and stays at 0.
        screenText().contains(text) || false.also {
            lists(window.decorView).forEach { list ->
                list.scrollToPosition(step % (list.adapter?.itemCount ?: 0).coerceAtLeast(1))
            }
            step++
        }
    }
}

/** Opens a drawer entry of the main screen as the user does. */
fun MainActivity.drawerEntry(title: String): MainActivity {
    // Passing false skips the animation, so the drawer is open at once.
    findViewById<DrawerLayout>(R.id.main_drawer_layout).openDrawer(GravityCompat.START, false)
    reveal(title).clickText(title)
    return this
}

/** The activity this one started, run as Android starts it. */
fun <T : Activity> Activity.started(type: Class<T>): T {
    var next: Intent? = null
    // Polls Robolectric's queue of started intents, which hands each intent out once. Robolectric
    // does not start the activity itself, so it is launched by hand.
    AppHost.await("${type.simpleName} started") { next = shadowOf(this).nextStartedActivity; next != null }
    return AppHost.start(type, next).get()
}

/** The list row (a RecyclerView's child) that shows the text, found again on each call. */
fun Activity.rowOf(text: String): () -> View = {
    fun find(v: View): View? = when {
        // Matches the exact text of a shown TextView. The match is then climbed until its parent
        // is the RecyclerView, which gives the whole row.
        v is android.widget.TextView && v.isShown && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    var view: View = find(window.decorView) ?: throw AssertionError("no \"$text\" in ${screenText()}")
    while (view.parent !is RecyclerView) view = view.parent as View
    view
}

/** The texts a fragment of the activity (a pager's page, too) shows. */
fun androidx.fragment.app.FragmentActivity.fragmentText(matches: (androidx.fragment.app.Fragment) -> Boolean): List<String> {
    // Child fragment managers are walked too, so fragments nested in others, such as pager pages,
    // are found.
    fun all(fm: androidx.fragment.app.FragmentManager): List<androidx.fragment.app.Fragment> =
        fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
    fun collect(v: View): List<String> = when {
        // Only views whose own visibility is VISIBLE count, and blank texts are dropped.
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { collect(v.getChildAt(it)) }
        v is android.widget.TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }
    return all(supportFragmentManager).filter(matches).mapNotNull { it.view }.flatMap { collect(it) }
}

/** Taps the text in the shown dialogs (they have windows of their own). */
fun clickInDialog(text: String) {
    fun find(v: View): View? = when {
        !v.isShown -> null
        v is android.widget.TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    var view: View? = null
    AppHost.await("\"$text\" in a dialog") {
        // Shown dialogs are searched newest first, so a dialog opened over another wins.
        view = org.robolectric.shadows.ShadowDialog.getShownDialogs().reversed().firstNotNullOfOrNull { d -> d.window?.decorView?.let { find(it) } }
        view != null
    }
    var target = view!!
    // The matched text is climbed to its nearest clickable ancestor, which takes the tap.
    while (!target.isClickable && target.parent is View) target = target.parent as View
    target.performClick()
}
