package si.peldero.common.utils

import kotlin.reflect.KProperty

/**
 * Notes: Similar to lazy for mutable variables.
 *
 * Example:
 *
 * var variable by MutableLazy { someService.getValue() }
 */

class MutableLazy<T>(val init: () -> T) {

    /**
     * Optional instead of null so that an init returning null is still cached and not rerun.
     */
    private var value: Optional<T> = Optional.None()

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        // init runs only on the first read, and never if a value was set before any read.
        if (value is Optional.None) {
            value = Optional.Some(init())
        }
        return value.get()
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = Optional.Some(value)
    }

}
