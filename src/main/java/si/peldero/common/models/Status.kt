package si.peldero.common.models

/**
 * Five statuses, each mapped to a fixed lowercase string value.
 */
enum class Status(val value: String) {
    EMPTY("empty"),
    STAY_OVER("stayover"),
    DEPARTURE("departure"),
    OUT_OF_ORDER("outoforder"),
    BLOCKED("blocked"),
}
