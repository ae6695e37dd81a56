/*
 * Common contract for facilities: a numeric id and an optional title.
 */
package si.peldero.common.models

interface IFacility {
    var id: Long
    var title: String?
}
