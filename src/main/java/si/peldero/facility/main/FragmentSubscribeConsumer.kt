/*
 * RxJava consumer that ignores the emitted Boolean value and runs initBlock on every emission.
 */
package si.peldero.facility.main

import io.reactivex.functions.Consumer

internal class FragmentSubscribeConsumer<in T>(val initBlock: () -> Unit) : Consumer<Boolean> {
	override fun accept(value: Boolean) {
		initBlock()
	}
}
