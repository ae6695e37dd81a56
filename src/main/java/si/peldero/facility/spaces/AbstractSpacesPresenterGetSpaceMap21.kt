/*
 * Passes the given space map unchanged to a suspending callback, in the caller's coroutine.
 */
package si.peldero.facility.spaces

import si.peldero.common.models.Space

@Suppress("EXPERIMENTAL_API_USAGE")
internal suspend fun getSpaceMap(
    list: Map<Long, Space>,
    onComplete: suspend (Map<Long, Space>) -> Unit
) {
    // No copy is made, so the callback receives the caller's own map instance.
    onComplete.invoke(list)
}
