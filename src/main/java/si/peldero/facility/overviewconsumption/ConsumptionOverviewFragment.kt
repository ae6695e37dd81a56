/*
 * Shows a consumption overview for one addon type as swipeable pages with a tab strip. The
 * ViewPager gets a ConsumptionOverviewPagerAdapter built for that addon type, the TabLayout builds
 * its tabs from that pager, and then each tab gets its own margins. The addon type comes from the
 * fragment arguments under "addonType". The first access fails if that argument is absent. The
 * toolbar title joins the addon type's title with the consumption string.
 */
package si.peldero.facility.overviewconsumption

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import si.peldero.common.models.common.AddonType
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.BaseFragment
import si.peldero.facility.util.dip

class ConsumptionOverviewFragment : BaseFragment(){

    private val addonType : AddonType by lazy { arguments?.getSerializable("addonType") as AddonType }

    override fun getLayoutId(): Int = R.layout.fragment_consumption_overview


    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        val view_pager = requireView().findViewById<ViewPager>(R.id.view_pager)
        val tab_layout = requireView().findViewById<TabLayout>(R.id.tab_layout)
        view_pager.adapter =
            ConsumptionOverviewPagerAdapter(
                childFragmentManager,
                addonType,
                context
            )
        // Tabs are created from the pager adapter here, so the loop below sees one tab per page.
        tab_layout.setupWithViewPager(view_pager)

        val margin = context.dip(4)

        for (i in 0 until tab_layout.tabCount) {

            // The code takes the TabLayout's first child as the container that holds the tab
            // views.
            val tabs = tab_layout.getChildAt(0) as ViewGroup
            val tab = tabs.getChildAt(i)
            val layoutParams = tab.layoutParams as ViewGroup.MarginLayoutParams
            // The horizontal margin is 4dp converted to pixels, while the vertical 20 is in raw
            // pixels.
            layoutParams.setMargins(margin, 20, margin, 20)
            // Changing the margin object alone does not reposition the tab, so a new layout pass
            // is requested.
            tab.requestLayout()
        }
    }

    override fun invalidateToolbarTitle() {
        activity?.run {

            // The two translated strings are joined with a single space.
            title = String.format("%s %s", TranslationUtil.getString(this, addonType.titleResId), TranslationUtil.getString(this, R.string.consumption))
        }
    }

    companion object

}
