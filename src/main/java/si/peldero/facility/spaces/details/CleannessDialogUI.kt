package si.peldero.facility.spaces.details

import si.peldero.common.models.Cleanness
import si.peldero.common.models.SpaceAttribute
import si.peldero.common.models.Status
import si.peldero.facility.R

object CleannessDialogUI {

    /**
     * The cleanness options offered for a space, in DataItem order.
     *
     * An out-of-order space offers nothing. Without canChangeCleanness no cleanness option is
     * offered. A cleaned space with forcheck that is not checked yet offers the check result:
     * CHECKED_DENIED and CHECKED_APPROVED. Otherwise the space offers DIRTY (unless it is dirty)
     * and the steps after its cleanness: without multi-check only INSPECTED (cleaned); with
     * multi-check CLEAN (approval), FOR_INSPECTION (second approval) and INSPECTED, each only
     * for the groups that see it. Multi-check applies when it is enabled and the status is one of
     * the multi-check statuses, or the space had an arrival or departure today and that override
     * is on, or the space is for check and the forcheck override is on (then the check result
     * goes through the approval steps too). DND is offered to groups that see it while the space
     * is dirty and not checked, or to remove it; guest declined cleaning is offered while a dirty,
     * unchecked space is occupied (stay-over), or to remove it.
     */
    private fun getCleannessOptions(
        status: String, cleanness: String,
        attributes: Array<String>,
        isCleaned: Boolean,
        canChangeCleanness: Boolean,
        isMultiCheckEnabled: Boolean,
        cleannesStates: Array<String>,
        canForceCheck: Boolean,
        isStayoverEnabled: Boolean,
        isCleanedVisible: Boolean,
        isApprovalVisible: Boolean,
        isApprovalSecondVisible: Boolean,
        isDNDVisible: Boolean,
    ): Array<DataItem> {
        if (status == Status.OUT_OF_ORDER.value || SpaceAttribute.OUT_OF_ORDER.value in attributes) return emptyArray()

        val isDirty = cleanness == Cleanness.DIRTY.value
        val isForCheck = cleanness == Cleanness.CLEANED.value && SpaceAttribute.FOR_CHECK.value in attributes && !isCleaned
        val isMultiCheck = isMultiCheckEnabled && (status in cleannesStates
                || isStayoverEnabled && (SpaceAttribute.ARRIVAL.value in attributes || SpaceAttribute.WAS_DEPARTURE_TODAY.value in attributes)
                || canForceCheck && isForCheck)

        val options = mutableListOf<DataItem>()
        if (canChangeCleanness) {
            when {
                isForCheck && !isMultiCheck -> {
                    options += DataItem.CHECKED_DENIED
                    options += DataItem.CHECKED_APPROVED
                }
                isForCheck -> {
                    options += DataItem.CHECKED_DENIED
                    if (isApprovalVisible) options += DataItem.CLEAN
                    if (isApprovalSecondVisible) options += DataItem.FOR_INSPECTION
                    if (isCleanedVisible) options += DataItem.CHECKED_APPROVED
                }
                else -> {
                    if (!isDirty) options += DataItem.DIRTY
                    // Steps in order; an unknown cleanness counts as before the first one.
                    val steps = if (isMultiCheck) listOf(
                        DataItem.CLEAN to isApprovalVisible,
                        DataItem.FOR_INSPECTION to isApprovalSecondVisible,
                        DataItem.INSPECTED to isCleanedVisible
                    ) else listOf(DataItem.INSPECTED to true)
                    val current = steps.indexOfFirst { it.first.type == cleanness }
                    steps.drop(current + 1).filter { it.second }.forEach { options += it.first }
                }
            }
        }
        val isOpenDirty = isDirty && !isCleaned
        if (isDNDVisible && (isOpenDirty || SpaceAttribute.DO_NOT_DISTURB.value in attributes)) {
            options += DataItem.DND
        }
        if (isOpenDirty && status == Status.STAY_OVER.value || SpaceAttribute.GUEST_DECLINED_CLEANING.value in attributes) {
            options += DataItem.GUEST_DECLINED_CLEANING
        }
        return options.toTypedArray()
    }

    /**
     * Overload for model enums: passes their string values to the nullable-string variant.
     */
    fun calculateData(status: Status, cleanness: Cleanness, attributes: List<String> = emptyList(),
                      isCleaned: Boolean = false, canChangeCleanness: Boolean = false,
                      isMultiCheckEnabled: Boolean = false, cleannesStates: String = "",
                      canForceCheck: Boolean = false, isStayoverEnabled: Boolean = false,
                      isCleanedVisible: Boolean = false, isApprovalVisible: Boolean = false,
                      isApprovalSecondVisible: Boolean = false, isDNDVisible: Boolean = false)
            : List<DataItem>
    {
        return calculateData(status.value, cleanness.value, attributes,
            isCleaned, canChangeCleanness, isMultiCheckEnabled,
            cleannesStates, canForceCheck, isStayoverEnabled,
            isCleanedVisible, isApprovalVisible,
            isApprovalSecondVisible, isDNDVisible)
    }

    fun calculateData(status: String?, cleanness: String?, attributes: List<String> = emptyList(),
                      isCleaned: Boolean = false, canChangeCleanness: Boolean = false,
                      isMultiCheckEnabled: Boolean = false, cleannesStates: String = "",
                      canForceCheck: Boolean = false, isStayoverEnabled: Boolean = false,
                      isCleanedVisible: Boolean = false, isApprovalVisible: Boolean = false,
                      isApprovalSecondVisible: Boolean = false, isDNDVisible: Boolean = false)
            : List<DataItem>
    {
        // A null status is sent as "empty" and a null cleanness as "dirty". Multi-check statuses
        // arrive comma-separated, so "a,b" becomes ["a", "b"]; the default empty string still
        // yields one blank element, not an empty array.
        val options = getCleannessOptions(
            status ?: "empty",
            cleanness ?: "dirty",
            attributes.toTypedArray(),
            isCleaned,
            canChangeCleanness,
            isMultiCheckEnabled,
            cleannesStates.split(",").toTypedArray(),
            canForceCheck,
            isStayoverEnabled,
            isCleanedVisible,
            isApprovalVisible,
            isApprovalSecondVisible,
            isDNDVisible
        )

        // Keeps the order of the array returned by getCleannessOptions.
        return options.toList()
    }

    enum class DataItem(var type: String, var iconDrawable: Int?, var title: Int?, var secondTitle: Int? = null) {
        /**
         * type is what the dialog hands to newItem. CLEAN carries FOR_APPROVAL's value,
         * FOR_INSPECTION carries FOR_APPROVAL_SECOND's and INSPECTED carries CLEANED's.
         */
        DIRTY(Cleanness.DIRTY.value, Cleanness.DIRTY.iconResId, Cleanness.DIRTY.textResId, null),
        CLEAN(Cleanness.FOR_APPROVAL.value, Cleanness.FOR_APPROVAL.iconResId, Cleanness.FOR_APPROVAL.textResId, null),
        FOR_INSPECTION(Cleanness.FOR_APPROVAL_SECOND.value, Cleanness.FOR_APPROVAL_SECOND.iconResId, Cleanness.FOR_APPROVAL_SECOND.textResId, null),
        INSPECTED(Cleanness.CLEANED.value, Cleanness.CLEANED.iconResId, Cleanness.CLEANED.textResId, null),

        /**
         * These reuse DIRTY's and CLEANED's value and icon with their own labels, so type alone
         * cannot tell CHECKED_DENIED from DIRTY.
         */
        CHECKED_DENIED(Cleanness.DIRTY.value, Cleanness.DIRTY.iconResId, R.string.cleanness_checked_denied, null),
        CHECKED_APPROVED(Cleanness.CLEANED.value, Cleanness.CLEANED.iconResId, R.string.cleanness_checked_approved, null),

        /**
         * These two carry attribute values rather than cleanness values, and are the only entries
         * with a second title.
         */
        DND(SpaceAttribute.DO_NOT_DISTURB.value, SpaceAttribute.DO_NOT_DISTURB.iconResId, SpaceAttribute.DO_NOT_DISTURB.primaryTextResId, SpaceAttribute.DO_NOT_DISTURB.secondaryTextResId),
        GUEST_DECLINED_CLEANING(SpaceAttribute.GUEST_DECLINED_CLEANING.value, SpaceAttribute.GUEST_DECLINED_CLEANING.iconResId, SpaceAttribute.GUEST_DECLINED_CLEANING.primaryTextResId, SpaceAttribute.GUEST_DECLINED_CLEANING.secondaryTextResId),
    }
}
