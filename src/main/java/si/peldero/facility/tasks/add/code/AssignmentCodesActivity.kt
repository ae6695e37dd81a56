/*
 * Runs the screen where the user picks one assignment code for a given assignment type and hands
 * it back to the caller. Callers launch it through ResultContract, which puts the type and any
 * earlier choice into intent extras. The activity reads those extras back and passes them to the
 * fragment it creates. When the fragment reports a confirmation, onCodeConfirmed stores the chosen
 * state under the same extra key and finishes with RESULT_OK, and parseResult then unpacks it.
 */
package si.peldero.facility.tasks.add.code

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import androidx.activity.result.contract.ActivityResultContract
import si.peldero.common.models.AssignmentType
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.BaseConfirmActivity
import si.peldero.facility.common.list.saved_state.SelectedStateHandler

class AssignmentCodesActivity : BaseConfirmActivity() {

    /**
     * Read from the intent on every access; launching without this extra makes the non-null cast
     * fail.
     */
    private val assignmentType: AssignmentType
        get() = intent.getSerializableExtra(EXTRA_ASSIGNMENT_TYPE) as AssignmentType

    /**
     * Null when the caller had no earlier choice.
     */
    private val selectedCode: SelectedStateHandler.SavedState?
        get() = intent.getParcelableExtra(EXTRA_SELECTED_CODE)

    override fun getScreenTitle(): String {
        return TranslationUtil.getString(this, R.string.select_assignment_code)
    }

    override fun createFragment(): AssignmentCodesFragment {
        return AssignmentCodesFragment.newInstance(assignmentType, selectedCode)
    }

    /**
     * Called by the fragment on confirmation; a null state still finishes with RESULT_OK, and the
     * caller's parseResult then yields null.
     */
    fun onCodeConfirmed(state: SelectedStateHandler.SavedState?) {
        val result = Intent()
        result.putExtra(EXTRA_SELECTED_CODE, state)
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    class ResultContract : ActivityResultContract<IntentParams, SelectedStateHandler.SavedState?>() {
        override fun createIntent(context: Context, input: IntentParams): Intent {
            val intent = Intent(context, AssignmentCodesActivity::class.java)
            intent.putExtra(EXTRA_ASSIGNMENT_TYPE, input.assignmentType)
            intent.putExtra(EXTRA_SELECTED_CODE, input.selectedCode)
            return intent
        }

        /**
         * Cancelling and confirming with nothing selected both give null, so the caller cannot
         * tell them apart.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): SelectedStateHandler.SavedState? {
            return if (resultCode == Activity.RESULT_OK && intent != null) intent.getParcelableExtra(EXTRA_SELECTED_CODE) else null
        }
    }

    data class IntentParams(
            val assignmentType: AssignmentType,
            val selectedCode: SelectedStateHandler.SavedState?
    ) : Parcelable {
        override fun describeContents() = 0

        /**
         * Writes the enum name, then a 1/0 presence flag, then the state's own data only when the
         * flag is 1; createFromParcel must read in exactly this order.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(assignmentType.name)
            if (selectedCode != null) {
                parcel.writeInt(1)
                selectedCode.writeToParcel(parcel, 0)
            } else {
                parcel.writeInt(0)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<IntentParams> = object : Parcelable.Creator<IntentParams> {
                override fun createFromParcel(parcel: Parcel): IntentParams {
                    // valueOf throws if the stored name matches no AssignmentType constant.
                    val assignmentType = AssignmentType.valueOf(parcel.readString()!!)
                    val selectedCode = if (parcel.readInt() == 0) null else SelectedStateHandler.SavedState.CREATOR.createFromParcel(parcel)
                    return IntentParams(assignmentType, selectedCode)
                }

                override fun newArray(i: Int): Array<IntentParams?> {
                    return arrayOfNulls(i)
                }
            }
        }
    }

    companion object {
        /**
         * These keys serve both the launch intent and the result intent.
         */
        private const val EXTRA_ASSIGNMENT_TYPE = "EXTRA_ASSIGNMENT_TYPE"
        private const val EXTRA_SELECTED_CODE = "EXTRA_SELECTED_CODE"
    }
}
