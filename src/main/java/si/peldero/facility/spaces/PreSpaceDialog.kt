/*
 * Action dialog for one space, built from the arguments Bundle made by generateArgs. onViewCreated
 * turns the space's cleanness state, its attributes, the flags and the UserSettings permissions
 * into an ordered list of CommonItem options. It passes that list to the adapter as items tagged
 * with the enum name. A click turns the tag back into a CommonItem, reports it to the parent
 * fragment and dismisses the dialog.
 */
package si.peldero.facility.spaces

import android.os.Bundle
import android.view.View

import si.peldero.common.models.Attributes
import si.peldero.common.models.Cleanness
import si.peldero.common.models.Space
import si.peldero.common.utils.UserSettings
import si.peldero.facility.R
import si.peldero.facility.common.dialog.FlexDialogNew
import si.peldero.facility.common.dialog.base.BaseDialogDataItem
import si.peldero.facility.spaces.details.CleannessDialogUI
import si.peldero.facility.util.getCleannessUIData

class PreSpaceDialog : FlexDialogNew() {

    override val titleResId: Int = R.string.cleaning

    /**
     * These getters read the arguments again on every access, and requireArguments throws if the
     * fragment has no arguments. A missing key yields 0 for getLong, false for getBoolean and null
     * for getString.
     */
    private val spaceId: Long
        get() = requireArguments().getLong(ARG_SPACE_ID)

    private val cleannessState: String?
        get() = requireArguments().getString(ARG_CLEANNESS)

    private val isCleanupChecked: Boolean
        get() = requireArguments().getBoolean(ARG_IS_CLEANUP_CHECKED)

    private val showCleannessOptions: Boolean
        get() = requireArguments().getBoolean(ARG_SHOW_CLEANNESS)

    private val showDND: Boolean
        get() = requireArguments().getBoolean(ARG_SHOW_DND)

    private val showGuestDeclinedCleaning: Boolean
        get() = requireArguments().getBoolean(ARG_SHOW_GUEST_DECLINED_CLEANING)

    private val attributeList: List<String>?
        get() = requireArguments().getStringArrayList(ARG_ATTRIBUTES)

    /**
     * The tag is the CommonItem name, so valueOf gives back the same entry. If the parent fragment
     * does not implement CommonDialogListener, the click is dropped, but the dialog is still
     * dismissed.
     */
    override val adapter = PreSpaceAdapter { dataItem ->
        (parentFragment as? CommonDialogListener)
            ?.selectedAction(CommonItem.valueOf(dataItem.tag), spaceId)
        onDismiss()
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // A null attribute list becomes empty, so every later contains check on it is false.
        val attrList: List<String?> = attributeList ?: emptyList()
        val options = mutableListOf<CommonItem>().apply {
            if (showCleannessOptions && UserSettings.canClean()) {
                when {
                    // && binds tighter than ||, so cleaning is offered when the space is DIRTY, or
                    // when it is CLEANED, has FOR_CHECK and the cleanup is not checked. Example:
                    // CLEANED with FOR_CHECK and isCleanupChecked false gives START_CLEANING,
                    // while CLEANED without FOR_CHECK gives ROOM_VIEW.
                    cleannessState == Cleanness.DIRTY.value ||
                            cleannessState == Cleanness.CLEANED.value && attrList.contains(Attributes.FOR_CHECK) && !isCleanupChecked ->
                        add(CommonItem.START_CLEANING)

                    else -> add(CommonItem.ROOM_VIEW)
                }
            }
            if (showCleannessOptions && UserSettings.canInspect()) {
                when {
                    // Inspection is offered for any state other than CLEANED, including null. For
                    // CLEANED, ROOM_VIEW is added only if the cleaner branch added nothing, so
                    // ROOM_VIEW is never added twice here.
                    cleannessState != Cleanness.CLEANED.value -> add(CommonItem.START_INSPECTION)
                    isEmpty() -> add(CommonItem.ROOM_VIEW)
                }
            }
            if (showDND) {
                add(CommonItem.DND)
            }
            // CHANGE_TOWELS is always offered.
            add(CommonItem.CHANGE_TOWELS)
            if (showGuestDeclinedCleaning) {
                add(CommonItem.GUEST_DECLINED_CLEANING)
            }
            if (UserSettings.canSeeSpaceAttributeECO()) {
                add(CommonItem.ECO)
            }
            when {
                // After the checks above, ROOM_VIEW appears at most once, and this step makes sure
                // it appears exactly once. It goes last for a cleaner or inspector who has
                // cleanness options, and first otherwise. Example: with showCleannessOptions
                // false, [CHANGE_TOWELS] becomes [ROOM_VIEW, CHANGE_TOWELS].
                contains(CommonItem.ROOM_VIEW).not() ->
                    when {
                        showCleannessOptions && (UserSettings.canClean() || UserSettings.canInspect()) -> add(CommonItem.ROOM_VIEW)
                        else -> add(0, CommonItem.ROOM_VIEW)
                    }
            }
        }
        adapter.initDialogItems(initBlock = {
            options.map { commonItem ->
                BaseDialogDataItem.newItem(
                    context = view.context,
                    tag = commonItem.name,
                    titleResId = when {
                        // When the attribute is already set on the space, these toggles show their
                        // remove text instead of their add text.
                        commonItem == CommonItem.DND && attrList.contains(Attributes.DO_NOT_DISTURB) -> commonItem.removeTextResId
                        commonItem == CommonItem.GUEST_DECLINED_CLEANING && attrList.contains(Attributes.GUEST_DECLINED_CLEANING) -> commonItem.removeTextResId
                        else -> commonItem.textResId
                    },
                    iconResId = commonItem.iconResId,
                    iconTintResId = commonItem.iconTintResId
                )
            }
        })
    }

    companion object {
        private const val ARG_SPACE_ID = "space_id"
        private const val ARG_CLEANNESS = "cleanness"
        private const val ARG_IS_CLEANUP_CHECKED = "is_cleanup_checked"
        private const val ARG_SHOW_CLEANNESS = "show_cleanness_options"
        private const val ARG_SHOW_DND = "show_do_not_disturb"
        private const val ARG_SHOW_GUEST_DECLINED_CLEANING = "show_guest_declined_cleaning"
        private const val ARG_ATTRIBUTES = "attributes"

        /**
         * Builds the Bundle that the getters above read, so this is how arguments for the dialog
         * are meant to be made.
         */
        fun generateArgs(space: Space) =
            Bundle().apply {
                putLong(ARG_SPACE_ID, space.id)
                putString(ARG_CLEANNESS, space.cleanness)
                // putStringArrayList needs an ArrayList, so the attributes are wrapped in one.
                putStringArrayList(ARG_ATTRIBUTES, ArrayList(space.attributes))
                putBoolean(ARG_IS_CLEANUP_CHECKED, space.isDefaultCleanupChecked())
                // Cleanness options are shown when any UI item other than DND and guest-declined
                // is present. Example: [DND] alone gives false here and true for ARG_SHOW_DND.
                putBoolean(
                    ARG_SHOW_CLEANNESS,
                    space.getCleannessUIData()
                        .any { dataItem -> dataItem != CleannessDialogUI.DataItem.DND && dataItem != CleannessDialogUI.DataItem.GUEST_DECLINED_CLEANING }
                )
                putBoolean(ARG_SHOW_DND, space.getCleannessUIData().contains(CleannessDialogUI.DataItem.DND))
                putBoolean(ARG_SHOW_GUEST_DECLINED_CLEANING, space.getCleannessUIData().contains(CleannessDialogUI.DataItem.GUEST_DECLINED_CLEANING))
            }
    }
}
