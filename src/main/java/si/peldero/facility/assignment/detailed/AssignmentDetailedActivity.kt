/*
 * Shows one assignment in detail: the companion's newInstance packs the document reference id,
 * assignment id and type into the launch intent, and the activity reads them back on each access,
 * using the type for the title and the ids to build the fragment.
 */
package si.peldero.facility.assignment.detailed

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import si.peldero.common.models.AssignmentType
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.common.BaseConfirmActivity

class AssignmentDetailedActivity: BaseConfirmActivity() {

    override fun getScreenTitle(): String {
        // Any type not listed falls back to the generic detailed title.
        return TranslationUtil.getString(this, when (assignmentType) {
            AssignmentType.Task -> R.string.task
            AssignmentType.Repair -> R.string.repair
            AssignmentType.Issue -> R.string.issue
            AssignmentType.FlawCleaning -> R.string.flaw_cleaning
            AssignmentType.RoomOrder -> R.string.room_order
            else -> R.string.detailed
        })
    }

    /**
     * A missing extra fails this non-null cast; newInstance always supplies it.
     */
    private val assignmentType: AssignmentType get() = intent.getSerializableExtra(EXTRA_ASSIGNMENT_TYPE) as AssignmentType

    private val documentReferenceId: String? get() = intent.getStringExtra(EXTRA_DOCUMENT_REFERENCE_ID)

    /**
     * Yields null when the caller passed no id, since createIntent stores null then.
     */
    private val assignmentId: Long? get() = intent.getSerializableExtra(EXTRA_ASSIGNMENT_ID) as? Long

    override val isSearchable: Boolean = false

    /**
     * Either id may reach the fragment as null.
     */
    override fun createFragment(): AssignmentDetailedFragment {
        return AssignmentDetailedFragment.newInstance(documentReferenceId, assignmentId)
    }

    companion object {

        private const val EXTRA_DOCUMENT_REFERENCE_ID = "EXTRA_DOCUMENT_REFERENCE_ID"
        private const val EXTRA_ASSIGNMENT_ID = "EXTRA_ASSIGNMENT_ID"
        private const val EXTRA_ASSIGNMENT_TYPE = "EXTRA_ASSIGNMENT_TYPE"

        /**
         * Starts the activity rather than returning one; either id may be omitted, but the type is
         * required.
         */
        fun newInstance(context: Context, documentReferenceId: String? = null, assignmentId: Long? = null, type: AssignmentType) {
            ContextCompat.startActivity(context, createIntent(context, documentReferenceId, assignmentId, type), null)
        }

        private fun createIntent(context: Context, documentReferenceId: String?, assignmentId: Long?, type: AssignmentType): Intent {
            return Intent(context, AssignmentDetailedActivity::class.java).apply {
                putExtra(EXTRA_DOCUMENT_REFERENCE_ID, documentReferenceId)
                putExtra(EXTRA_ASSIGNMENT_ID, assignmentId)
                putExtra(EXTRA_ASSIGNMENT_TYPE, type)
            }
        }

    }

}
