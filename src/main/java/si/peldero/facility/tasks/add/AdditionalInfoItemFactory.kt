package si.peldero.facility.tasks.add

import si.peldero.common.models.AdditionalInfoType
import si.peldero.common.models.BottomButtonType
import si.peldero.common.models.InputType
import si.peldero.facility.tasks.add.items.AdditionalInfoItem

/**
 * Builds an AdditionalInfoItem whose remove button and radio choices call back into the activity.
 */
internal class AdditionalInfoItemFactory(
    private val activity: AddTaskActivity
) : () -> AdditionalInfoItem {
    override fun invoke() = AdditionalInfoItem(
        type = InputType.AdditionalInfo,
        buttonClick = {
            activity.removeAdditionalInfoItem()
        },
        onRadioChanged = { additionalInfoType ->
            when (additionalInfoType) {
                // Choosing Outsource or ReportedByGuest empties the matching bottom button; other
                // types leave the buttons unchanged.
                AdditionalInfoType.Outsource -> {
                    activity.makeButtonEmpty(BottomButtonType.OutsourceNeeded)
                }
                AdditionalInfoType.ReportedByGuest -> {
                    activity.makeButtonEmpty(BottomButtonType.ReportedByGuest)
                }
                else -> Unit
            }
            activity.notifyConfirmButton()
        }
    )
}
