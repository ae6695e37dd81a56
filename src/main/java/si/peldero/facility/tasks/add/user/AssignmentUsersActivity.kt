/*
 * Opens a user picker for one assignment type and returns the picked users along with the context
 * they were picked for. ResultContract writes IntentParams as extras, and the activity builds
 * AssignmentUsersFragment from the type, the prior selection and the editing flag. On
 * confirmation, the document id, type and editing flag are copied back next to the SavedState
 * list, and parseResult rebuilds an IntentParams of the same shape with the new selection.
 */
package si.peldero.facility.tasks.add.user

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable

import androidx.activity.result.contract.ActivityResultContract

import kotlinx.android.parcel.Parcelize

import si.peldero.common.models.AssignmentType
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.BaseConfirmActivity
import si.peldero.facility.common.list.saved_state.SelectedStateHandler.SavedState

class AssignmentUsersActivity: BaseConfirmActivity() {

    private val documentReferenceId get() =
        intent.getStringExtra(EXTRA_DOCUMENT_REFERENCE_ID)

    /**
     * The cast throws if the extra is missing, so every launch must carry an AssignmentType.
     * createIntent always puts one.
     */
    private val assignmentType get() =
        intent.getSerializableExtra(EXTRA_ASSIGNMENT_TYPE) as AssignmentType

    private val selectedUsers get() =
        intent.getParcelableArrayListExtra<SavedState>(EXTRA_SELECTED_USERS)

    private val isEditing get() =
        intent.getBooleanExtra(EXTRA_IS_EDITING, false)

    override fun getScreenTitle(): String = TranslationUtil.getString(this, R.string.select_user)

    override fun createFragment(): AssignmentUsersFragment {
        return AssignmentUsersFragment.newInstance(assignmentType, selectedUsers, isEditing)
    }

    fun onUsersConfirmed(selectedUsers: ArrayList<SavedState>) {
        // Echoing the input extras lets parseResult rebuild a full IntentParams. A null
        // documentReferenceId is written as a null extra and read back as null.
        val result = Intent().apply {
            putExtra(EXTRA_DOCUMENT_REFERENCE_ID, documentReferenceId)
            putExtra(EXTRA_ASSIGNMENT_TYPE, assignmentType)
            putParcelableArrayListExtra(EXTRA_SELECTED_USERS, selectedUsers)
            putExtra(EXTRA_IS_EDITING, isEditing)
        }
        setResult(RESULT_OK, result)
        finish()
    }

    class ResultContract: ActivityResultContract<IntentParams, IntentParams?>() {

        override fun createIntent(context: Context, input: IntentParams): Intent {
            return Intent(context, AssignmentUsersActivity::class.java).apply {
                // A null id or user list leaves that extra out, so the activity reads null for it.
                // The list is copied into an ArrayList for the extra API.
                input.documentReferenceId?.let { documentReferenceId ->
                    putExtra(EXTRA_DOCUMENT_REFERENCE_ID, documentReferenceId)
                }
                putExtra(EXTRA_ASSIGNMENT_TYPE, input.assignmentType)
                input.selectedUsers?.let { selectedUsers ->
                    putParcelableArrayListExtra(EXTRA_SELECTED_USERS, ArrayList(selectedUsers))
                }
                putExtra(EXTRA_IS_EDITING, input.isEditing)
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): IntentParams? {
            // A cancel or missing data gives null. Otherwise the type cast below relies on
            // onUsersConfirmed having written the type back.
            return if (resultCode == Activity.RESULT_OK && intent != null) {
                val documentReferenceId = intent.getStringExtra(EXTRA_DOCUMENT_REFERENCE_ID)
                val assignmentType = intent.getSerializableExtra(EXTRA_ASSIGNMENT_TYPE) as AssignmentType
                val selectedUsers = intent.getParcelableArrayListExtra<SavedState>(EXTRA_SELECTED_USERS)
                val isEditing = intent.getBooleanExtra(EXTRA_IS_EDITING, false)
                IntentParams(documentReferenceId, assignmentType, selectedUsers, isEditing)
            } else null
        }

    }

    /**
     * Serves both as launch input and as parsed result. By default selectedUsers is null and
     * isEditing is false, which selects the assign rather than the reassign group ids.
     */
    @Parcelize
    data class IntentParams(
        val documentReferenceId: String?,
        val assignmentType: AssignmentType,
        val selectedUsers: List<SavedState>? = null,
        val isEditing: Boolean = false
    ): Parcelable

    companion object {
        const val EXTRA_DOCUMENT_REFERENCE_ID = "EXTRA_DOCUMENT_REFERENCE_ID"
        const val EXTRA_ASSIGNMENT_TYPE = "EXTRA_ASSIGNMENT_TYPE"
        const val EXTRA_SELECTED_USERS = "EXTRA_SELECTED_USERS"
        const val EXTRA_IS_EDITING = "EXTRA_IS_EDITING"
    }

}
