/*
 * Ties each button kind to a fixed numeric id, available through id.
 */
package si.peldero.common.models

enum class LofoBottomButtonType(val id: Int){
    Rooms(5002),
    Photo(5005),
    LofoCategory(5013),
    LofoStorage(5014),
    LofoDescription(5015),
    LofoDate(5016),
    LofoModel(5017),
    LofoGuest(5018)
}
