/*
 * Holds everything the details view needs for one showData call: the space, its reservations,
 * guest attributes keyed by id, and total and done counts for tasks, repairs and quick
 * inspections.
 */
package si.peldero.facility.spaces.details

import si.peldero.common.models.GuestAttribute
import si.peldero.common.models.Reservation
import si.peldero.common.models.Space

/**
 * Done counts may be null while totals may not; the questionnaire fields and showSpaceSOP have
 * defaults, so callers can leave them out.
 */
class SpaceData constructor(val space: Space?, val reservations: MutableList<Reservation>,
                   val guestAttributes: Map<Long, GuestAttribute>, val allTaskCount: Int,
                   val doneTaskCount: Int?, val allRepairCount: Int,
                   val doneRepairCount: Int?, val allQuickInspectionCount: Int,
                   val doneQuickInspectionCount: Int?, val allQuestionnaire: List<Long> = emptyList(),
                   val allDraftQuestionnaireCount: Int = 0, val allCompletedQuestionnaireCount: Int = 0,
                   val showSpaceSOP: Boolean = false)
