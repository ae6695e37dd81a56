/*
 * Supplies the tabs of the work allocation pager: a workday tab always, plus a second turn-down
 * tab when turn-down is enabled both generally and for the group. The title list sets the page
 * count, and each page is a fresh SpacesWorkAllocationFragment for its spaces type.
 */
package si.peldero.facility.workallocation

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import si.peldero.common.models.SpacesType
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.UserSettings
import si.peldero.facility.R

class SpaceWorkAllocationPagerAdapter(context: Context, fragmentManager: FragmentManager) :
    FragmentStatePagerAdapter(fragmentManager) {

    /**
     * Evaluated once at construction, so later settings changes do not alter an existing adapter's
     * tab count.
     */
    private val pageTitles = if (UserSettings.isTurnDownEnabled() && UserSettings.isTurnDownEnabledForGroup()) {
        listOf(
            TranslationUtil.getString(context, R.string.cleanup_type_1),
            TranslationUtil.getString(context, R.string.cleanup_type_2)
        )
    } else {
        listOf(TranslationUtil.getString(context, R.string.cleanup_type_1))
    }

    override fun getItem(position: Int): Fragment {
        // Position 1 exists only when two titles were built; every other position gets the workday
        // list.
        return if (position == 1) {
            SpacesWorkAllocationFragment.newInstance(SpacesType.TurnDown)
        } else {
            SpacesWorkAllocationFragment.newInstance(SpacesType.Workday)
        }
    }

    override fun getPageTitle(position: Int): CharSequence {
        return pageTitles[position]
    }

    override fun getCount(): Int {
        return pageTitles.size
    }
}
