/*
 * Enumerates the input kinds the program distinguishes, declared as plain constants that carry no
 * data.
 */
package si.peldero.common.models

enum class InputType {
    Rooms,
    Code,
    Users,
    Dates,
    Message,
    AdditionalInfo,
    AssignmentType,
    Attachments,
    Confirm, Margin
}
