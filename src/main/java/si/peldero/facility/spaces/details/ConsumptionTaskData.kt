/*
 * Lists the tiles shown on a space's details screen. Each tile pairs a type id, a title string
 * resource and an empty/full icon pair. The isConsumption flag separates the three add-on entries,
 * whose ids come from AddonType, from the four task-like entries.
 */
package si.peldero.facility.spaces.details

import si.peldero.common.models.common.AddonType
import si.peldero.facility.R

enum class ConsumptionTaskData(val isConsumption: Boolean, val type: Int, val title: Int,
                               val emptyIcon: Int, val fullIcon: Int) {
    COSMETICS(true, AddonType.COSMETICS.id, R.string.cosmetics,
            R.drawable.ic_cosmetics_empty, R.drawable.ic_cosmetics_full),
    LAUNDRY(true, AddonType.LAUNDRY.id, R.string.laundry,
            R.drawable.ic_laundry_empty, R.drawable.ic_laundry_full),
    MINIBAR(true, AddonType.MINIBAR.id, R.string.minibar,
            R.drawable.ic_minibar_empty, R.drawable.ic_minibar_full),


    /**
     * Non-consumption entries use literal type ids rather than AddonType ids.
     */
    TASKS(false, 4, R.string.tasks,
            R.drawable.ic_tasks_empty, R.drawable.ic_tasks_full),
    REPAIRS(false, 5, R.string.repairs,
            R.drawable.ic_repairs_empty, R.drawable.ic_repairs_full),
    QUICK_INSPECTION(false, 6, R.string.flaw_cleaning,
            R.drawable.ic_clean_issue_empty, R.drawable.ic_clean_issue_full),
    /**
     * Both icon slots hold the same drawable, so this tile looks the same whether empty or full.
     */
    QUESTIONNAIRES(false, 7, R.string.questionnaires,
            R.drawable.ic_logs, R.drawable.ic_logs)

}
