/*
 * Declares a single callback that receives a chosen quantity, where the id and unit may be null.
 */
package si.peldero.facility.tasks.materialconsumption

interface AssignmentConsumptionQuantityListener {

    fun chosenQuantity( id: Long?, quantity: Int, unit: String?, complete:Boolean, text: String)
}
