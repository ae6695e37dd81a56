/*
 * Two space kinds, each with an integer type and a string key.
 */
package si.peldero.common.models

enum class SpacesType(val type: Int, val key: String) {
    Workday(1, "1"),
    TurnDown(2, "2")
}
