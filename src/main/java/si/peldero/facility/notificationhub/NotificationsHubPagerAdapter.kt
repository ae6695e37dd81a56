/*
 * Supplies the notification hub's tabs to a ViewPager through a FragmentStatePagerAdapter. A
 * lazily built map from position to title, icon and fragment factory defines the pages. Position 0
 * is always the notifications page, and position 1 is added only when showLogs is true. getCount,
 * getItem and getPageTitle all read that map, and each title carries an icon tinted by whether its
 * page is the pager's current item at the moment the title is requested.
 */
package si.peldero.facility.notificationhub

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.BaseFragment
import si.peldero.facility.util.dip
import si.peldero.facility.util.mutateAndTint

internal class NotificationsHubPagerAdapter(
        fragmentManager: FragmentManager,
        val context: Context,
        private val viewPager: ViewPager,
        showLogs: Boolean
) : FragmentStatePagerAdapter(fragmentManager) {

    /**
     * Each page stores a factory lambda rather than a fragment, so every getItem call creates a
     * new instance.
     */
    val pages: Map<Int, Triple<String, Drawable?, () -> BaseFragment>> by lazy {
        mutableMapOf<Int, Triple<String, Drawable?, () -> BaseFragment>>(
                0 to Triple(
                        TranslationUtil.getString(context, R.string.notifications),
                        ContextCompat.getDrawable(context, R.drawable.ic_bell_empty),
                        { NotificationHubFragment() }
                )
        ).apply {
            if(showLogs)
                put(1, Triple(
                        "Logs",
                        ContextCompat.getDrawable(context, R.drawable.ic_logs),
                        { NotificationHubLogsFragment() }
                ))
    } }

    /**
     * The 18 dp size is converted to pixels once and used for both the width and the height of
     * every tab icon.
     */
    private val imageWidth by lazy { context.dip(18) }

    override fun getItem(position: Int): Fragment {
        // The non-null assertion throws for a position that has no entry in the map.
        return pages[position]?.third?.invoke()!!
}

    /**
     * A position without a page gets the title "/".
     */
    override fun getPageTitle(position: Int): CharSequence {
        return pages[position]?.let { (title, icon) ->
            var sb = SpannableString(title)

            ContextCompat.getColorStateList(context, R.color.notification_tab_colors)?.let { colors ->
                // Tint the icon with the colour for the tab's selected or default state
                val states = if (viewPager.currentItem == position) intArrayOf(android.R.attr.state_selected) else intArrayOf()
                // If the colour list cannot be loaded, the tab keeps the plain title without an
                // icon.
                icon.mutateAndTint(colors.getColorForState(states, colors.defaultColor)) { drawable ->
                    drawable.setBounds(0, 0, imageWidth, imageWidth)
                    // Three spaces are prepended so the image can occupy index 0. For "Logs" the
                    // text becomes "   Logs", the icon covers the first character, and two spaces
                    // separate it from the word.
                    sb = SpannableString("   $title")
                    sb.setSpan(
                            ImageSpan(
                                    drawable,
                                    DynamicDrawableSpan.ALIGN_BOTTOM
                            ),
                            0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }

            sb
        } ?: "/"
    }

    /**
     * The count is 1 or 2, depending on whether the logs page was added.
     */
    override fun getCount() = pages.size
}
