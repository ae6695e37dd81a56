package si.peldero.common.models

/**
 * toInt() keeps the low 32 bits, so a Long outside Int range wraps instead of failing.
 */
data class Addon(
    val maxQuantity: Int? = null,
    val order: Int? = null
) {
    companion object {
        const val FIELD_MAX_QUANTITY = "max_quantity"
        const val FIELD_ORDER = "order"
    }

    // Values that are not Longs are treated as missing
    constructor(map: Map<String, Any?>) : this(
        maxQuantity = (map[FIELD_MAX_QUANTITY] as? Long)?.toInt(),
        order = (map[FIELD_ORDER] as? Long)?.toInt()
    )
}
