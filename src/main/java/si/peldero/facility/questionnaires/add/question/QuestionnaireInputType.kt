/*
 * Lists the answer input sections, with Severity always first.
 */
package si.peldero.facility.questionnaires.add.question

enum class QuestionnaireInputType {
    Severity,
    Comment,
    Attachments,
}
