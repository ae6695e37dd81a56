/*
 * Tells whether the bottom navigation should show for the given top fragment: a BaseFragment
 * decides for itself, and any other fragment yields true.
 */
package si.peldero.facility.main

import androidx.fragment.app.Fragment

import si.peldero.facility.common.BaseFragment

internal class TopFragmentBottomNavigationCheck(private val topFragment: Fragment) : () -> Boolean {
	override fun invoke(): Boolean {
		return (topFragment as? BaseFragment)?.showBottomNavigation() ?: true
	}
}
