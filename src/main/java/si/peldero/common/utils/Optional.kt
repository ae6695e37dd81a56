package si.peldero.common.utils

/**
 * Some may hold null, so None marks "no value" apart from a stored null.
 */
sealed class Optional<T> {
    /**
     * Gets the wrapped value.
     *
     * For [Some], will return the wrapped value. <br>
     * For [None], [NoSuchElementException] will be thrown.
     *
     * @return value of the Optional
     */
    abstract fun get(): T

    /**
     * Optional represents some value.
     *
     * @constructor Creates an [Optional] with given [value].
     */
    class Some<T>(val value: T) : Optional<T>() {
        override fun get() = value
    }

    /**
     * An optional that represents no value.
     *
     * @constructor Creates an [Optional] with no value.
     */
    class None<T> : Optional<T>() {
        override fun get(): T {
            throw NoSuchElementException("Can't get object from Optional.None")
        }
    }
}
