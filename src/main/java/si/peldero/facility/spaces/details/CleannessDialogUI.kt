package si.peldero.facility.spaces.details

import si.peldero.common.models.Cleanness
import si.peldero.common.models.SpaceAttribute
import si.peldero.common.models.Status
import si.peldero.facility.R

object CleannessDialogUI {

    // Implemented in the native library
    private external fun getCleannessOptions(
        status: String, cleanness: String,
        attributes: Array<String>,
        isDndBlocking: Boolean,
        isCheckDoneBlocking: Boolean,
        isSpaceInFutureArrivalList: Boolean,
        spaceMultiCheckStatuses: Array<String>,
        isMultiArrivalDefined: Boolean,
        isOnlyMultiCheckUser: Boolean,
        isMultiCheckNeedsInvitation: Boolean,
        isAddDndsToReception: Boolean,
        isGuestDeclinedCleaningBlocking: Boolean,
        isRequestsAvailable: Boolean,
    ): Array<DataItem>

    /**
     * Overload for model enums: passes their string values to the nullable-string variant.
     */
    fun calculateData(status: Status, cleanness: Cleanness, attributes: List<String> = emptyList(),
                      isDndBlocking: Boolean = false, isCheckDoneBlocking: Boolean = false,
                      isSpaceInFutureArrivalList: Boolean = false, spaceMultiCheckStatuses: String = "",
                      isMultiArrivalDefined: Boolean = false, isOnlyMultiCheckUser: Boolean = false,
                      isMultiCheckNeedsInvitation: Boolean = false, isAddDndsToReception: Boolean = false,
                      isGuestDeclinedCleaningBlocking: Boolean = false, isRequestsAvailable: Boolean = false)
            : List<DataItem>
    {
        return calculateData(status.value, cleanness.value, attributes,
            isDndBlocking, isCheckDoneBlocking, isSpaceInFutureArrivalList,
            spaceMultiCheckStatuses, isMultiArrivalDefined, isOnlyMultiCheckUser,
            isMultiCheckNeedsInvitation, isAddDndsToReception,
            isGuestDeclinedCleaningBlocking, isRequestsAvailable)
    }

    fun calculateData(status: String?, cleanness: String?, spaceAttributes: List<String> = emptyList(),
                      isDndBlocking: Boolean = false, isCheckDoneBlocking: Boolean = false,
                      isSpaceInFutureArrivalList: Boolean = false, spaceMultiCheckStatuses: String = "",
                      isMultiArrivalDefined: Boolean = false, isOnlyMultiCheckUser: Boolean = false,
                      isMultiCheckNeedsInvitation: Boolean = false, isAddDndsToReception: Boolean = false,
                      isGuestDeclinedCleaningBlocking: Boolean = false, isRequestsAvailable: Boolean = false)
            : List<DataItem>
    {
        // A null status is sent as "empty" and a null cleanness as "dirty". Multi-check statuses
        // arrive comma-separated, so "a,b" becomes ["a", "b"]; the default empty string still
        // yields one blank element, not an empty array.
        val options = getCleannessOptions(
            status ?: "empty",
            cleanness ?: "dirty",
            spaceAttributes.toTypedArray(),
            isDndBlocking,
            isCheckDoneBlocking,
            isSpaceInFutureArrivalList,
            spaceMultiCheckStatuses.split(",").toTypedArray(),
            isMultiArrivalDefined,
            isOnlyMultiCheckUser,
            isMultiCheckNeedsInvitation,
            isAddDndsToReception,
            isGuestDeclinedCleaningBlocking,
            isRequestsAvailable
        )

        // Keeps the order of the array returned by getCleannessOptions.
        return options.toList()
    }

    /**
     * Entries can reach callers only through the array returned by getCleannessOptions, without
     * being named in Kotlin.
     */
    @Suppress("unused")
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
