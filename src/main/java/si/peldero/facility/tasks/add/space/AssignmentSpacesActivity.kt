/*
 * Opens a space picker and returns the picked spaces to the caller. ResultContract turns
 * IntentParams into intent extras, and the activity reads them back to build
 * AssignmentSpacesFragment. When the fragment confirms, onSpacesConfirmed puts the list into a
 * RESULT_OK intent and finishes, and parseResult turns that intent back into a list. Both
 * directions share the EXTRA_ keys in the companion object.
 */
package si.peldero.facility.tasks.add.space

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable

import androidx.activity.result.contract.ActivityResultContract

import kotlinx.android.parcel.Parcelize

import si.peldero.common.models.SpaceWrapper
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.BaseConfirmActivity

class AssignmentSpacesActivity: BaseConfirmActivity() {

    /**
     * Re-read from the launching intent on each access. It is null when the caller passed no list,
     * because createIntent then leaves the extra out.
     */
    private val selectedSpaces get() =
        intent.getParcelableArrayListExtra<SpaceWrapper>(EXTRA_SELECTED_SPACES)

    /**
     * Defaults to false, so the picker is single-choice unless the caller asks for more.
     */
    private val multiSelect get() =
        intent.getBooleanExtra(EXTRA_MULTI_SELECT_ENABLED, false)

    override fun getScreenTitle(): String = TranslationUtil.getString(this, R.string.assigned_spaces)

    override fun createFragment(): AssignmentSpacesFragment {
        return AssignmentSpacesFragment.newInstance(selectedSpaces, multiSelect)
    }

    fun onSpacesConfirmed(selectedSpaces: ArrayList<SpaceWrapper>) {
        val result = Intent()
        result.putParcelableArrayListExtra(EXTRA_SELECTED_SPACES, selectedSpaces)
        setResult(RESULT_OK, result)
        finish()
    }

    class ResultContract: ActivityResultContract<IntentParams, List<SpaceWrapper>?>() {

        override fun createIntent(context: Context, input: IntentParams): Intent {
            return Intent(context, AssignmentSpacesActivity::class.java).apply {
                putExtra(EXTRA_MULTI_SELECT_ENABLED, input.multiSelectEnabled)
                // A null list leaves the extra out. A non-null list is copied into an ArrayList
                // because the parcelable-list extra takes only that type.
                input.selectedSpaces?.let { selectedSpaces ->
                    putParcelableArrayListExtra(EXTRA_SELECTED_SPACES, ArrayList(selectedSpaces))
                }
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): List<SpaceWrapper>? {
            // A cancel, or a result without data, yields null, so the caller can tell it apart
            // from an empty confirmed list.
            return if (resultCode == Activity.RESULT_OK && intent != null) {
                intent.getParcelableArrayListExtra<SpaceWrapper>(EXTRA_SELECTED_SPACES)
            }
            else null
        }

    }

    @Parcelize
    data class IntentParams(
        val selectedSpaces: List<SpaceWrapper>?,
        val multiSelectEnabled: Boolean
    ): Parcelable

    companion object {
        const val EXTRA_SELECTED_SPACES = "EXTRA_SELECTED_SPACES"
        const val EXTRA_MULTI_SELECT_ENABLED = "EXTRA_MULTI_SELECT_ENABLED"
    }

}
