/*
 * Supplies the two tabs of a guest's details screen to a view pager, with a title for each tab.
 * The tab count follows the length of the translated title list. Position 1 builds a filtered task
 * list of the guest's assignments limited to the given reservation spaces. Every other position
 * builds the guest's space list for guestId.
 */
package si.peldero.facility.guests.details

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import si.peldero.common.models.FilterModel
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.tasks.AssignmentsPresenter
import si.peldero.facility.tasks.FilteredTaskListFragment
import si.peldero.facility.tasks.TasksTabItem

class GuestDetailsViewPagerAdapter(context: Context, fragmentManager: FragmentManager, private val guestId: Long, private val reservationSpaces: List<Long>) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT){

    /**
     * The order of the titles must match the positions handled in getItem: index 0 is the personal
     * info title and index 1 is the activity title.
     */
    private val pageTitles = arrayOf(
        TranslationUtil.getString(context, R.string.guest_personal_info),
        TranslationUtil.getString(context, R.string.guest_activity)).asList()

    override fun getCount(): Int = pageTitles.size

    override fun getItem(position: Int): Fragment {
        return when (position) {
            1 -> {
                val filterModel = FilterModel.GUEST_ASSIGNMENTS
                FilteredTaskListFragment.newInstance(
                    TasksTabItem(
                        id = filterModel.subFilterList.first().id,
                        filterModel = filterModel,
                        reservationSpaces = reservationSpaces,
                        groupBy = AssignmentsPresenter.GroupBy.Default
                    )
                )
            }
            else -> GuestSpaceFragment.newInstance(guestId)
        }
    }

    /**
     * The position indexes pageTitles directly, so any position outside 0..1 throws
     * IndexOutOfBoundsException.
     */
    override fun getPageTitle(position: Int): CharSequence {
        return pageTitles[position]
    }
}
