/*
 * Lists the lofo input kinds; only the names and their order are defined here.
 */
package si.peldero.common.models

enum class LofoInputType {
    Rooms,
    Guest,
    Attachments,
    LofoCategory,
    LofoDescription,
    Storage,
    Model,
    LofoDate,
    Confirm,
    Margin
}
