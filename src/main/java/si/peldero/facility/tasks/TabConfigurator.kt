/*
 * Lets the fragment serve as a mediator's tab configuration strategy by passing each tab and its
 * position to the fragment to configure.
 */
package si.peldero.facility.tasks

import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

internal class TabConfigurator(pager: ViewPager2, private val fragment: TasksFragment) : TabLayoutMediator.TabConfigurationStrategy {
    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        fragment.onConfigureTab(tab, position)
    }
}
