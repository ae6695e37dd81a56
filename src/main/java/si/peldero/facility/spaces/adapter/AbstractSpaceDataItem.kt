/*
 * Sealed base for child list items: each has a required default sort key plus optional status,
 * arrival and departure sort keys.
 */
package si.peldero.facility.spaces.adapter

import com.google.firebase.Timestamp

import si.peldero.facility.common.list.AbstractChildDataItem

sealed class AbstractSpaceDataItem : AbstractChildDataItem() {
    abstract val sortOrderDefault: Long
    open var sortOrderStatus: Long? = null
    open var sortOrderArrival: Timestamp? = null
    open var sortOrderDeparture: Timestamp? = null
}
