/*
 * Builds the spaces overview fragment on demand by asking the activity for a new instance each
 * time it is invoked.
 */
package si.peldero.facility.main

import si.peldero.facility.spaces.SpacesOverviewFragment

internal class SpacesFragmentFactory(private val activity: MainActivity): () -> SpacesOverviewFragment {
	override fun invoke(): SpacesOverviewFragment {
		return activity.newSpacesFragment()
	}
}
