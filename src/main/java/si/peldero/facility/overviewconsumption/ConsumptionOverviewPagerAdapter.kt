/*
 * Supplies two pages for one addon type: position 0 is the summary (mode 1) and position 1 the
 * detailed list (mode 2). Any other position falls back to the summary. Titles are translated once
 * at construction, and their count sets the number of pages.
 */
package si.peldero.facility.overviewconsumption

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import si.peldero.common.models.common.AddonType
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R

class ConsumptionOverviewPagerAdapter(fragmentManager: FragmentManager, private val addonType: AddonType, context: Context) :
    FragmentStatePagerAdapter(fragmentManager) {

    private var pageTitles: List<String?> = listOf(
        TranslationUtil.getString(context, R.string.summary),
        TranslationUtil.getString(context, R.string.detailed)
    )

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> ConsumptionOverviewListFragment.newInstance(addonType, 1)
            1 -> ConsumptionOverviewListFragment.newInstance(addonType, 2)
            else -> ConsumptionOverviewListFragment.newInstance(addonType, 1)
        }
    }

    /**
     * Positions index the title list directly, so only 0 and 1 are valid.
     */
    override fun getPageTitle(position: Int) = pageTitles[position]

    override fun getCount() = pageTitles.size
}
