/*
 * Builds the repairs TasksFragment on demand by asking the activity for a new instance each time
 * it is invoked.
 */
package si.peldero.facility.main

import si.peldero.facility.tasks.TasksFragment

internal class RepairsFragmentFactory(private val activity: MainActivity) : () -> TasksFragment {
	override fun invoke(): TasksFragment {
		return activity.newAssignmentRepairsFragment()
	}
}
