package si.peldero.facility.questionnaires.add.question

// bottom menu item ids
enum class QuestionnaireBottomButtonType(val id: Long) {
    /**
     * Ids serve as adapter identifiers and must stay unique. Order defines sort order.
     */
    Comment(6001),
    Severity(6002),
    Attachment(6003)
}
