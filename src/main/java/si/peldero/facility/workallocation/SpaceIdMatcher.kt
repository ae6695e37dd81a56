/*
 * Predicate that matches any space whose id equals the captured space's id; no other fields are
 * compared.
 */
package si.peldero.facility.workallocation

import si.peldero.common.models.Space

internal class SpaceIdMatcher(private val space: Space) : (Space) -> Boolean {
    override fun invoke(it: Space): Boolean = it.id == space.id
}
