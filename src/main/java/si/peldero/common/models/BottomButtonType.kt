/*
 * Button kinds, each carrying a fixed integer id, 5001 through 5011 in order.
 */
package si.peldero.common.models

enum class BottomButtonType(
    val id: Int
) {
    Code(5001),
    Rooms(5002),
    Users(5003),
    Message(5004),
    Attachment(5005),
    Priority(5006),
    DueDate(5007),
    FutureDate(5008),
    OutsourceNeeded(5009),
    ReportedByGuest(5010),
    Type(5011),
}
