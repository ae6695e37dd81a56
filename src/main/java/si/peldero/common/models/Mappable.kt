/*
 * Lets a model turn itself into a plain map of field names to values.
 */
package si.peldero.common.models

interface Mappable {
    fun toMap(): Map<String, Any?>

    companion object {
        fun toMapFromList(objects: List<Mappable>): Map<String, Map<String, Any?>> {
            // Keys each map by its list position: two objects give the keys "0" and "1".
            return objects.withIndex().map { Pair(it.index.toString(), it.value.toMap()) }.toMap()
        }
    }
}
