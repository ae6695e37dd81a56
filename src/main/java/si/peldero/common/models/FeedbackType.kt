/*
 * Maps each of three feedback kinds to a numeric id and a text key. Neither the id nor the key
 * repeats between constants.
 */
package si.peldero.common.models

/**
 * id is the feedback type id sent with notifications (id_feedback_type); value is the key used in
 * notification group names.
 */
enum class FeedbackType(val id: Int, val value: String) {
    Negative(1, "negative"),
    Positive(2, "positive"),
    CostOfQuality(3, "cost_of_quality")
}
