/*
 * Show or hide a view from a predicate evaluated once per call; a hidden plain view becomes GONE
 * and frees its layout space.
 */
package si.peldero.facility.util

import android.view.View
import com.google.android.material.floatingactionbutton.FloatingActionButton

fun View.showIf(predicate: () -> Boolean) {
    visibility = if (predicate.invoke()) View.VISIBLE else View.GONE
}

fun FloatingActionButton.showIf(predicate: () -> Boolean) {
    if (predicate.invoke()) show() else hide()
}
