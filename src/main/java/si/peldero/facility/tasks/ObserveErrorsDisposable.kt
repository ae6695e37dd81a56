/*
 * RxJava Consumer handing each received Throwable directly to the onError callback.
 */
package si.peldero.facility.tasks

import io.reactivex.functions.Consumer

internal class ObserveErrorsDisposable(
    private val onError: (Throwable) -> Unit
) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        onError(t)
    }
}
