/*
 * Hosts a space-selection screen for a lost-and-found item and returns the chosen spaces to
 * whoever launched it. A caller starts it through ResultContract, which packs IntentParams into
 * intent extras. The activity reads those extras back through getters and hands them to
 * LofoSpacesFragment. When the fragment calls onSpacesConfirmed, the activity sets RESULT_OK with
 * the same two keys and finishes. parseResult then rebuilds IntentParams from that result.
 */
package si.peldero.facility.lofo.add.spaces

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

class LofoSpacesActivity : BaseConfirmActivity() {

    companion object {
        private const val EXTRA_SELECTED_SPACES = "EXTRA_SELECTED_SPACES"
        private const val EXTRA_IS_TYPE_STORAGE = "EXTRA_IS_TYPE_STORAGE"
    }

    /**
     * This getter re-reads the intent on every access. It is null when the caller passed no list,
     * because createIntent leaves out the extra when selectedSpaces is null.
     */
    private val selectedSpaces get() = intent.getParcelableArrayListExtra<SpaceWrapper>(EXTRA_SELECTED_SPACES)
    private val isTypeStorage get() = intent.getBooleanExtra(EXTRA_IS_TYPE_STORAGE, false)

    override fun getScreenTitle(): String = TranslationUtil.getString(this, R.string.assigned_spaces)

    override fun createFragment(): LofoSpacesFragment = LofoSpacesFragment.newInstance(selectedSpaces, isTypeStorage)

    /**
     * isTypeStorage is echoed back so the caller gets both values from the result, not just the
     * spaces.
     */
    fun onSpacesConfirmed(selectedSpaces: ArrayList<SpaceWrapper>) {
        setResult(Activity.RESULT_OK, Intent().apply {
            putExtra(EXTRA_IS_TYPE_STORAGE, isTypeStorage)
            putParcelableArrayListExtra(EXTRA_SELECTED_SPACES, selectedSpaces)
        })
        finish()
    }

    @Parcelize
    data class IntentParams(val selectedSpaces: List<SpaceWrapper>?, val isTypeStorage: Boolean) : Parcelable

    class ResultContract : ActivityResultContract<IntentParams, IntentParams?>() {
        /**
         * The list is copied into an ArrayList because putParcelableArrayListExtra accepts only an
         * ArrayList.
         */
        override fun createIntent(context: Context, input: IntentParams) = Intent(context, LofoSpacesActivity::class.java).apply {
            putExtra(EXTRA_IS_TYPE_STORAGE, input.isTypeStorage)
            input.selectedSpaces?.let { spaces ->
                putParcelableArrayListExtra(EXTRA_SELECTED_SPACES, ArrayList(spaces))
            }
        }

        /**
         * Any result code other than RESULT_OK, such as a back press, yields null. With RESULT_OK
         * but no intent, the list becomes null and the flag false.
         */
        override fun parseResult(resultCode: Int, intent: Intent?) = if (resultCode == Activity.RESULT_OK) {
            IntentParams(
                    selectedSpaces = intent?.getParcelableArrayListExtra(EXTRA_SELECTED_SPACES),
                    isTypeStorage = intent?.getBooleanExtra(EXTRA_IS_TYPE_STORAGE, false) == true)
        } else null
    }
}
