/*
 * Callback a host implements to receive a confirmed item quantity.
 */
package si.peldero.facility.consumption

interface ConsumptionQuantityListener {
    fun consumptionItemQuantityChanged(itemId: Long, quantity: Int, name: String, max: Int)
}
