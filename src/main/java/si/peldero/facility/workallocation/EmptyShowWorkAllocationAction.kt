/*
 * A stateless no-op action whose invocation does nothing and returns Unit.
 */
package si.peldero.facility.workallocation

internal object EmptyShowWorkAllocationAction : () -> Unit {
    override fun invoke() = Unit
}
