/*
 * Hosts a pager with two GuestsListFragment pages, and both get the same reservation ids from this
 * fragment's arguments. initUI sets the pager adapter on the child fragment manager and then ties
 * the TabLayout to the pager, which takes its tab labels from getPageTitle. The toolbar shows the
 * translated guests title.
 */
package si.peldero.facility.guests

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.BaseFragment

/**
 * Guests in two tabs, all and followed. Opened with reservation ids (from a space) it lists only
 * those reservations' guests.
 */
class GuestsOverviewFragment : BaseFragment() {

    /**
     * newInstance always stores an array, so an empty list stays empty and does not turn into
     * null; both pages then filter to no reservations and show no guests.
     */
    private val reservationIds: List<Long>? get() = arguments?.getLongArray(ARG_RESERVATION_IDS)?.toList()

    override fun getLayoutId(): Int = R.layout.guests_overview_fragment

    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        val viewPager = requireView().findViewById<ViewPager>(R.id.view_pager)
        // Using the child fragment manager ties the pages to this fragment, so they are removed
        // together with it.
        viewPager.adapter = PagerAdapter(childFragmentManager, context, reservationIds)
        requireView().findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(viewPager)
    }

    override fun invalidateToolbarTitle() {
        activity?.run { title = TranslationUtil.getString(this, R.string.guests) }
    }

    private class PagerAdapter(fragmentManager: FragmentManager, context: Context, private val reservationIds: List<Long>?) :
        FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        private val pageTitles = listOf(
            TranslationUtil.getString(context, R.string.guests_all),
            TranslationUtil.getString(context, R.string.guests_followed)
        )

        // Position 0 lists all guests (type 1), position 1 the followed ones (type 2).
        override fun getItem(position: Int): Fragment = GuestsListFragment.newInstance(position + 1, reservationIds)

        override fun getPageTitle(position: Int): CharSequence = pageTitles[position]

        override fun getCount(): Int = pageTitles.size
    }

    companion object {
        private const val ARG_RESERVATION_IDS = "reservation_ids"

        fun newInstance(reservationIds: List<Long>) = GuestsOverviewFragment().apply {
            arguments = Bundle().apply { putLongArray(ARG_RESERVATION_IDS, reservationIds.toLongArray()) }
        }
    }
}
