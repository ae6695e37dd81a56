/*
 * Callback run with a ready icon drawable that only adds a tab labelled with the translated
 * status_my string to the activity's bottom navigation.
 */
package si.peldero.facility.main

import android.graphics.drawable.Drawable
import android.os.Bundle

import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.bottomnavigation.AHBottomNavigation
import si.peldero.facility.bottomnavigation.AHBottomNavigationItem
import si.peldero.facility.drawer.MenuItem

internal class StatusMyNavigationAction(private val menuData: MenuItem, private val context: MainActivity, private val activity: MainActivity,
                                       private val colorBlue: Int, savedInstanceState: Bundle?, private val bottomMenuItems: List<MenuItem>) :
		(Drawable) -> Unit {
	override fun invoke(it: Drawable) {
		// Unlike the other navigation actions, this one switches no fragment, and
		// savedInstanceState is accepted but not kept or read.
		activity.findViewById<AHBottomNavigation>(R.id.bottom_navigation).addItem(AHBottomNavigationItem(menuData, TranslationUtil.getString(context, R.string.status_my), it, colorBlue))
	}
}
