/*
 * Reuses the loading-message view to show the translated no-data text and makes it visible;
 * returns null when that view is absent.
 */
package si.peldero.facility.tasks

import android.view.View
import android.widget.TextView
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R

internal fun TasksFragment.showNoDataMessage(): TextView? = loadingMessage?.apply {
    text = TranslationUtil.getString(context, R.string.no_data)
    visibility = View.VISIBLE
}
