/*
 * RxJava Consumer that passes each hasSubAssignments value straight to the public onChanged
 * callback.
 */
package si.peldero.facility.tasks

import io.reactivex.functions.Consumer

internal class ObserveHasSubAssignmentDisposable(
    val onChanged: (Boolean) -> Unit
) : Consumer<Boolean> {
    override fun accept(hasSubAssignments: Boolean) {
        onChanged(hasSubAssignments)
    }
}
