/*
 * Callback run with a ready icon drawable: it adds a spaces tab to the activity's bottom
 * navigation and, on a fresh start, shows the spaces overview fragment.
 */
package si.peldero.facility.main

import android.graphics.drawable.Drawable
import android.os.Bundle

import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.bottomnavigation.AHBottomNavigation
import si.peldero.facility.bottomnavigation.AHBottomNavigationItem
import si.peldero.facility.drawer.MenuItem

internal class SpacesNavigationAction(private val menuData: MenuItem, private val context: MainActivity, private val activity: MainActivity,
                                     private val colorBlue: Int, private val savedInstanceState: Bundle?, private val bottomMenuItems: List<MenuItem>) :
		(Drawable) -> Unit {
	override fun invoke(it: Drawable) {
		// The label is the translated spaces string; the drawable received here becomes the tab
		// icon, and colorBlue is passed along.
		activity.findViewById<AHBottomNavigation>(R.id.bottom_navigation).addItem(AHBottomNavigationItem(menuData, TranslationUtil.getString(context, R.string.spaces), it, colorBlue))
		// With saved state present, as after a recreation, no fragment switch is made here; the
		// factory is only handed over when starting fresh.
		if (savedInstanceState == null) {
			activity.switchFragment("fragment_workday_spaces", SpacesFragmentFactory(activity))
		}
	}
}
