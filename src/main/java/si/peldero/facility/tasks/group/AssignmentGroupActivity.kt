/*
 * Shows a screen where the user picks how assignments are grouped and sorted, and whether only
 * parent assignments are shown, then returns that choice to the caller. Callers launch it through
 * ResultContract, which writes the three values as intent extras. The activity reads them back
 * with defaults and passes them as arguments to an AssignmentGroupFragment when
 * onFirestoreInitialed runs. On confirm it asks that fragment for the current choice, logs an
 * analytics event and returns the choice in the same extras. The companion keys tie createIntent,
 * the activity and parseResult together, so all three must use them alike.
 */
package si.peldero.facility.tasks.group

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.activity.result.contract.ActivityResultContract
import kotlinx.android.parcel.Parcelize
import si.peldero.common.models.common.AnalyticsKeys
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.FirestoreActivity
import si.peldero.facility.tasks.AssignmentsPresenter

class AssignmentGroupActivity : FirestoreActivity() {

    companion object {
        /**
         * These keys are used for both the launch intent and the result intent, so one key carries
         * the input value and later the confirmed value.
         */
        private const val ASSIGNMENTS_GROUP_BY_EXTRAS = "EXTRA_GROUP_BY"
        private const val ASSIGNMENTS_GROUP_SORT_ORDER_EXTRAS = "EXTRA_SORT_ORDER"
        private const val ASSIGNMENTS_GROUP_SHOW_ONLY_PARENT_EXTRAS = "EXTRA_SHOW_ONLY_PARENT"
        /**
         * findFragment looks the fragment up by this tag, so it must match the tag passed to
         * replace.
         */
        private const val TAG_ASSIGNMENT_GROUP_FRAGMENT = "TAG_ASSIGNMENT_GROUP_FRAGMENT"
    }

    override val layoutId: Int = R.layout.activity_assignment_group

    /**
     * Read from the intent on every access; a missing or wrongly typed extra falls back to
     * GROUP_BY_DEFAULT through the safe cast.
     */
    private val groupBy: AssignmentsPresenter.GroupBy
        get() = (intent.getSerializableExtra(ASSIGNMENTS_GROUP_BY_EXTRAS) as? AssignmentsPresenter.GroupBy)
            ?: AssignmentsPresenter.GROUP_BY_DEFAULT

    private val sortOrder: AssignmentsPresenter.SortOrder
        get() = (intent.getSerializableExtra(ASSIGNMENTS_GROUP_SORT_ORDER_EXTRAS) as? AssignmentsPresenter.SortOrder)
            ?: AssignmentsPresenter.SORT_ORDER_DEFAULT

    /**
     * A missing extra defaults to true, the same default parseResult uses.
     */
    private val showOnlyParent: Boolean
        get() = intent.getBooleanExtra(ASSIGNMENTS_GROUP_SHOW_ONLY_PARENT_EXTRAS, true)

    private var resetButton: View? = null
    private var confirmButton: View? = null

    /**
     * Both click listeners go through findFragment, so a click before the fragment is added does
     * nothing.
     */
    override fun onContentViewCreated() {
        confirmButton = findViewById<View>(R.id.assignment_group_action_confirm).also {
            it.setOnClickListener {
                // The lambda parameters shadow the activity properties of the same names, so the
                // logged and returned values are the fragment's current selection, not the launch
                // values.
                findFragment()?.onConfirm { groupBy, sortOrder, onlyParentAssignments ->
                    (application as FacilityApplication).logAnalyticsEvent(
                        AnalyticsKeys.Action.CLICK,
                        AnalyticsKeys.Type.ASSIGNMENT_GROUP,
                        AnalyticsKeys.SubType.CONFIRM_BUTTON
                    ) { params: Bundle ->
                        params.putString("group_type", groupBy.analyticsValue)
                        params.putBoolean("group_only_parent_assignments", onlyParentAssignments)
                        params.putString("sort_order_type", sortOrder.analyticsValue)
                        params.putBoolean("sort_order_ascending", sortOrder.asc)
                    }

                    // The result reuses the launch keys so ResultContract.parseResult can read the
                    // values back.
                    setResult(Activity.RESULT_OK, Intent().also { intent ->
                        intent.putExtra(ASSIGNMENTS_GROUP_BY_EXTRAS, groupBy)
                        intent.putExtra(ASSIGNMENTS_GROUP_SORT_ORDER_EXTRAS, sortOrder)
                        intent.putExtra(ASSIGNMENTS_GROUP_SHOW_ONLY_PARENT_EXTRAS, onlyParentAssignments)
                    })
                    finish()
                }
            }
        }
        resetButton = findViewById<View>(R.id.assignment_group_action_reset).also {
            it.setOnClickListener {
                // Reset is left to the fragment; the activity sets no result here and stays open.
                findFragment()?.reset()
            }
        }

    }

    override fun onFirestoreInitialed(savedInstanceState: Bundle?) {
        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, which is kept instead of being replaced by one built from the launch extras.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().apply {
                // commitNow adds the fragment at once, so findFragment can find it by tag straight
                // after this call.
                replace(R.id.assignment_group_container, AssignmentGroupFragment::class.java, AssignmentGroupFragment.generateArguments(groupBy, sortOrder, showOnlyParent), TAG_ASSIGNMENT_GROUP_FRAGMENT)
            }.commitNow()
        }
    }

    /**
     * Clearing the listeners drops the lambdas that capture this activity before it is destroyed.
     */
    override fun onDestroy() {
        confirmButton?.setOnClickListener(null)
        confirmButton = null
        resetButton?.setOnClickListener(null)
        resetButton = null
        super.onDestroy()
    }

    private fun findFragment(): AssignmentGroupFragment? {
        return supportFragmentManager.findFragmentByTag(TAG_ASSIGNMENT_GROUP_FRAGMENT) as? AssignmentGroupFragment
    }

    class ResultContract : ActivityResultContract<IntentParams, IntentParams?>() {
        override fun createIntent(context: Context, input: IntentParams): Intent {
            return Intent(context, AssignmentGroupActivity::class.java).apply {
                putExtra(ASSIGNMENTS_GROUP_BY_EXTRAS, input.groupBy)
                putExtra(ASSIGNMENTS_GROUP_SORT_ORDER_EXTRAS, input.sortOrder)
                putExtra(ASSIGNMENTS_GROUP_SHOW_ONLY_PARENT_EXTRAS, input.showOnlyParent)
            }
        }

        /**
         * Even with RESULT_OK each value falls back to its default, e.g. RESULT_OK with a null
         * intent gives IntentParams(GROUP_BY_DEFAULT, SORT_ORDER_DEFAULT, true).
         */
        override fun parseResult(resultCode: Int, intent: Intent?): IntentParams? {
            if (resultCode == Activity.RESULT_OK) {
                val groupBy = (intent?.getSerializableExtra(ASSIGNMENTS_GROUP_BY_EXTRAS) as? AssignmentsPresenter.GroupBy)
                    ?: AssignmentsPresenter.GROUP_BY_DEFAULT
                val sortOrder = (intent?.getSerializableExtra(ASSIGNMENTS_GROUP_SORT_ORDER_EXTRAS) as? AssignmentsPresenter.SortOrder)
                    ?: AssignmentsPresenter.SORT_ORDER_DEFAULT
                val showOnlyParent =
                    intent?.getBooleanExtra(ASSIGNMENTS_GROUP_SHOW_ONLY_PARENT_EXTRAS, true) ?: true
                return IntentParams(groupBy, sortOrder, showOnlyParent)
            }
            // Cancelled or otherwise unsuccessful result
            return null
        }
    }

    /**
     * Carries both the contract input and its output; the three fields match the extras written by
     * createIntent.
     */
    @Parcelize
    data class IntentParams(val groupBy: AssignmentsPresenter.GroupBy, val sortOrder: AssignmentsPresenter.SortOrder, val showOnlyParent: Boolean) : Parcelable
}
