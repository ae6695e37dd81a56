/*
 * Hosts an editor for consumed add-on items. The companion puts the add-on type, a reference id
 * and optional ids into an Intent, and the getters read them back when the base class asks for a
 * title and a fragment. The add-on type decides which fragment is built.
 */
package si.peldero.facility.consumption.addedit

import android.app.Activity
import android.content.Intent

import androidx.fragment.app.Fragment

import si.peldero.common.models.common.AddonType
import si.peldero.common.throwable.FlexException
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.common.BaseConfirmActivity
import si.peldero.facility.tasks.materialconsumption.EditAssignmentConsumptionFragment

class EditConsumptionActivity : BaseConfirmActivity() {

    /**
     * Read from the intent on every access; a missing or non-AddonType extra makes the cast throw.
     */
    private val addonType: AddonType
        get() = intent.getSerializableExtra("addonType") as AddonType

    /**
     * Gives -1 when the extra is absent.
     */
    private val referenceId: Long
        get() = intent.getLongExtra("EXTRA_REFERENCE_ID", -1)

    /**
     * Read as Serializable because newInstance passes a nullable Long, which binds to the
     * Serializable overload of putExtra; a null or absent extra yields null.
     */
    private val documentId: Long?
        get() = intent.getSerializableExtra("documentId") as? Long

    private val urgentAssignmentDocumentRefId: String?
        get() = intent.getStringExtra("urgent_assignment_document_ref_id")

    override fun getScreenTitle(): String {
        return TranslationUtil.getString(this, addonType.titleResId)
    }

    /**
     * Space add-ons receive the reference id as their space id, plus both optional ids;
     * maintenance parts get only type and id; any other type throws.
     */
    override fun createFragment(): Fragment {
        return when (addonType) {
            AddonType.MINIBAR, AddonType.LAUNDRY, AddonType.COSMETICS -> {
                EditSpaceConsumptionFragment.newInstance(addonType, referenceId, documentId, urgentAssignmentDocumentRefId)
            }
            AddonType.MAINTENANCE_PARTS -> {
                EditAssignmentConsumptionFragment.newInstance(addonType, referenceId)
            }
            else -> {
                throw FlexException("Unsupported type: '$addonType' when creating EditConsumptionActivity")
            }
        }
    }

    companion object {

        /**
         * Starts the activity itself instead of returning the Intent; the urgent ref id is only
         * put when non-null.
         */
        fun newInstance(activity: Activity, addonType: AddonType, referenceId: Long, documentId: Long? = null, urgentAssignmentDocumentRefId: String? = null) {
            Intent(activity, EditConsumptionActivity::class.java).apply {
                putExtra("addonType", addonType)
                putExtra("EXTRA_REFERENCE_ID", referenceId)
                putExtra("documentId", documentId)
                urgentAssignmentDocumentRefId?.let { putExtra("urgent_assignment_document_ref_id", it) }
                activity.startActivity(this)
            }
        }
    }
}
