package si.peldero.common.models

/**
 * Holds a sub-filter's id, type and display resources. titleResId is read from the type only at
 * construction, so changing subFilterType afterwards leaves the title unchanged.
 */
data class SubFilterModel(
    var id: Long,
    var subFilterType: SubFilterType,
    var titleResId: Int = subFilterType.titleResId,
    var iconResId: Int? = null
) {

    /**
     * Fixed ids for specific sub-filters; the values are not consecutive.
     */
    companion object {
        const val TASK_UNCOMPLETED_ID = 1L
        const val FLAW_CLEANING_UNCOMPLETED_ID = 2L
        const val REPAIR_UNCOMPLETED_ID = 8L
        const val COMMENTED_ID = 14L
        const val GUEST_URGENT_UNCOMPLETED_ID = 25L
        const val GUEST_ASSIGNMENTS_ID = 27L
    }
}
