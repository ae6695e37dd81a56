/*
 * Lists input kinds such as checkbox, number, date and text, each paired with the lowercase string
 * code held in type.
 */
package si.peldero.common.models.common

enum class KeyInputType(val type: String) {
    CHECKBOX("checkbox"),
    NUMBER("number"),
    DATE("date"),
    TIME("time"),
    DATETIME("datetime"),
    TEXT_SINGLE("text_single"),
    TEXT_MULTI("text_multi"),
    PREDEFINED("predefines"),
    PREDEFINED_MULTI("predefines_multi"),
    REFERENCE("reference"),
    ;
}
