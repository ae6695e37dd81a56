/*
 * Shows one assignment as rows in a three-column grid and turns taps on those rows into dialogs,
 * other screens or presenter calls. initUI passes both ids from the arguments to the presenter.
 * The presenter answers with showData for the full load, then with updateAssignment,
 * updateAssignmentConsumption and showSpaceAndReservations for later changes, which reuse the
 * users and codes kept from the last full load. Dialog answers come back through
 * onMessageDialogResult, matched by tag, with the assignment's document reference id carried in
 * each dialog's extra bundle. The presenter is attached in injectDependencies and detached in
 * onDestroy.
 */
package si.peldero.facility.assignment.detailed

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import javax.inject.Inject
import si.peldero.common.models.Assignment
import si.peldero.common.models.Assignment.AssignmentItemActionState.CHANGE_STATE_DIALOG
import si.peldero.common.models.Assignment.AssignmentItemActionState.DIRECTLY_TO_REASSIGN
import si.peldero.common.models.Assignment.AssignmentItemActionState.ON_HOLD
import si.peldero.common.models.Assignment.AssignmentItemActionState.REASSIGNED_DIALOG
import si.peldero.common.models.Assignment.AssignmentItemActionState.SELF_ASSIGN
import si.peldero.common.models.Assignment.AssignmentItemActionState.SELF_ASSIGN_NO_CONFIRMATION
import si.peldero.common.models.AssignmentCodeCategories
import si.peldero.common.models.AssignmentCodes
import si.peldero.common.models.AssignmentConsumption
import si.peldero.common.models.FlexUser
import si.peldero.common.models.Reservation
import si.peldero.common.models.Space
import si.peldero.common.models.SyncFlag
import si.peldero.common.models.UserFile
import si.peldero.common.models.common.AddonType
import si.peldero.common.models.common.AnalyticsKeys
import si.peldero.common.models.common.DataChanges
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.dialog.FlexMessageDialog
import si.peldero.facility.common.list.FlexListFragment
import si.peldero.facility.common.list.saved_state.SelectedStateHandler
import si.peldero.facility.consumption.addedit.EditConsumptionActivity
import si.peldero.facility.gallery.GalleryActivity
import si.peldero.facility.tasks.AssignmentAssignDialog
import si.peldero.facility.tasks.AssignmentStateChangeListener
import si.peldero.facility.tasks.AssignmentStateDialog
import si.peldero.facility.tasks.add.user.AssignmentUsersActivity
import si.peldero.facility.util.assignmentStateChangeOptions
import si.peldero.facility.util.createIntentForDocument
import si.peldero.facility.util.getAssignmentItemActionState
import si.peldero.facility.util.showDocumentNotSyncedMessage
import si.peldero.facility.util.showMessageDialog
import si.peldero.facility.util.showYesNoDialog
import si.peldero.network.AssignmentClickListener
import si.peldero.network.AssignmentDetailsContract
import si.peldero.network.AssignmentDetailsPresenter
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import si.peldero.common.utils.UserAssignmentSettings
import si.peldero.facility.tasks.add.AddTaskActivity

/**
 * Details of one assignment: header, state, message, on hold, guests, consumption,
 * sub-assignments, attachments, documents, timeline and comments, kept up to date by the
 * presenter's live changes.
 */
class AssignmentDetailedFragment : FlexListFragment(), AssignmentDetailsContract.View,
    AssignmentStateChangeListener, AssignmentClickListener {

    /**
     * Shared with the adapter callbacks. The update methods read its current assignment, space,
     * spaceMap and consumption rather than keeping copies of their own.
     */
    @Inject
    lateinit var presenter: AssignmentDetailsPresenter

    override val isSearchable: Boolean = false

    override val hasMenuItems = true

    /**
     * Edit opens the assignment in the add/edit screen, for groups allowed to edit its type.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // There is no Edit item until the assignment has loaded.
        val assignment = presenter.assignment ?: return
        // Whether Edit appears depends only on the assignment's type.
        if (UserAssignmentSettings.canEditAssignment(assignment.assignmentType)) {
            menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, TranslationUtil.getString(requireContext(), R.string.edit))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val assignment = presenter.assignment
        // Any other item, or Edit tapped before an assignment is loaded, goes to the default
        // handling.
        if (item.itemId != MENU_EDIT || assignment == null) return super.onOptionsItemSelected(item)
        // Passes the loaded assignment's numeric id and type, whichever id this screen was opened
        // with.
        AddTaskActivity.start(requireContext(), assignment.assignmentType, assignmentId = assignment.id)
        return true
    }

    /**
     * This or assignmentId may be null; both are passed to the presenter as they are.
     */
    private val documentReferenceId: String?
        get() = arguments?.getString(ARG_DOCUMENT_REFERENCE_ID)

    /**
     * Read as a serializable with a safe cast, so a missing id is null rather than 0.
     */
    private val assignmentId: Long?
        get() = arguments?.getSerializable(ARG_ASSIGNMENT_ID) as? Long

    /**
     * Users and assignment codes of the last showData, used by later partial updates.
     */
    private var users: List<FlexUser> = emptyList()
    private var assignmentCodes: List<AssignmentCodes> = emptyList()

    /**
     * Row callbacks. Release hold and edit consumption ignore their argument and act on the
     * presenter's current assignment. A sub-assignment opens its own detail activity. Upload
     * subscription, retry, removal and file lookups go straight to the presenter, and
     * removeUploadedFiles gets a fresh mutable copy of the list.
     */
    override val adapter: AssignmentDetailedAdapter = AssignmentDetailedAdapter(
        onItemStateListener = { documentReferenceId -> assignmentActionClicked(documentReferenceId) },
        onItemReleaseHoldListener = { _ -> confirmReleaseOnHold() },
        onItemSubAssignmentClickListener = { documentReferenceId, type ->
            activity?.let { AssignmentDetailedActivity.newInstance(it, documentReferenceId, type = type) }
        },
        onItemEditConsumptionListener = { _ -> openEditConsumption() },
        onItemAttachmentClickListener = { photoFile ->
            context?.let { GalleryActivity.newInstance(it, listOf(photoFile), 0) }
        },
        onItemAttachmentSubscribe = { uri, block -> presenter.subscribeToChanges(uri, block) },
        onItemAttachmentRetryUpload = { presenter.retryFileUpload(it) },
        onItemAttachmentRemoveUpload = { presenter.removeRequestData(it) },
        onItemDocumentClickListener = { userFile -> openDocument(userFile) },
        onItemDocumentDownloadListener = { userFile -> downloadDocument(userFile) },
        getFileRequestData = { presenter.getFileRequestData(it) },
        removeUploadedFiles = { presenter.removeUploadedFiles(it.toMutableList()) },
        onToggleTimelineListener = { item -> toggleTimeline(item.identifier) },
        onAddNewCommentListener = { comment -> presenter.addComment(comment) }
    )

    private fun toggleTimeline(identifier: Long) {
        // Skipped when the fragment has no context.
        context?.let { adapter.toggleTimeline(it, identifier) }
    }

    override fun injectDependencies() {
        // Injection must come first, because attaching uses the presenter field; from here on the
        // presenter can call back into this view.
        FacilityApplication.observableComponent.inject(this)
        // The view attached here is detached in onDestroy.
        presenter.attachView(this)
    }

    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        // Nothing is returned; results arrive later through the View methods below.
        presenter.getAssignmentDetails(documentReferenceId, assignmentId)
    }

    /**
     * Attachments and documents share rows of three; every other row spans the full width.
     */
    override fun getLayoutManager(context: Context): RecyclerView.LayoutManager =
        GridLayoutManager(context, ATTACHMENT_SPAN_COUNT).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int =
                    when (adapter.getItemViewType(position)) {
                        // View types 12, 13 and 14 take one of the three spans, so three fit in a
                        // row. Every other type fills the whole row, and a new grid type must be
                        // listed here to share a row.
                        12, 13, 14 -> 1
                        else -> ATTACHMENT_SPAN_COUNT
                    }
            }
        }

    override fun showData(
        assignment: Assignment,
        space: Space?,
        assignmentCodes: List<AssignmentCodes>,
        users: List<FlexUser>,
        reservations: Map<String, Reservation>,
        assignmentCategories: List<AssignmentCodeCategories>,
        parentAssignments: List<Assignment>,
        assignmentConsumption: AssignmentConsumption.Model?,
    ) {
        // When detached the whole call is dropped, including the caching of users and codes below.
        val context = context ?: return
        // Cached because the partial updates receive no user list of their own.
        this.users = users
        this.assignmentCodes = assignmentCodes
        adapter.initDataItems(
            context,
            assignment,
            space,
            assignmentCodes,
            parentAssignments,
            assignmentConsumption,
            reservations,
            users,
            presenter.spaceMap,
            null
        )
        // Rebuilds the options menu so the Edit item can now be added.
        activity?.invalidateOptionsMenu()
    }

    override fun updateAssignment(
        assignment: Assignment,
        parents: List<Assignment>,
        assignmentCodes: List<AssignmentCodes>,
        changes: DataChanges
    ) {
        val context = context ?: return
        // The codes are replaced, while users stay as the last showData left them.
        this.assignmentCodes = assignmentCodes
        // Space and consumption come from the presenter's current values, not from this call's
        // arguments.
        adapter.updateAssignment(
            context,
            assignment,
            presenter.space,
            assignmentCodes,
            presenter.consumption,
            users,
            parents,
            presenter.spaceMap,
            changes
        )
    }

    override fun updateAssignmentConsumption(assignmentConsumptionModel: AssignmentConsumption.Model?, changes: DataChanges?) {
        val context = context ?: return
        // Ignored until an assignment is loaded.
        val assignment = presenter.assignment ?: return
        adapter.updateAssignmentConsumption(context, assignment, assignmentConsumptionModel)
    }

    override fun showSpaceAndReservations(space: Space?, reservations: List<Reservation>, changes: DataChanges) {
        val context = context ?: return
        val assignment = presenter.assignment ?: return
        // Uses the users cached by showData, which are empty if no full load has run yet.
        adapter.updateSpaceAndReservations(context, assignment, space, reservations, users, changes)
    }

    /**
     * A long toast is shown and the host activity closes; nothing happens when the fragment is
     * detached.
     */
    override fun assignmentNotFound() {
        activity?.let {
            Toast.makeText(it, TranslationUtil.getString(it, R.string.assignment_not_found), Toast.LENGTH_LONG).show()
            it.finish()
        }
    }

    override fun exitAssignment() {
        // Closes the whole host activity, not just this fragment.
        activity?.finish()
    }

    override fun showError(error: Throwable) {
        // Every error reported to this view goes to the presenter's logout handling.
        context?.let { presenter.logout(it, error) }
    }

    /**
     * The event's type and subtype come from the assignment's type and the given state. Nothing is
     * logged when the application is not a FacilityApplication.
     */
    override fun logAnalyticsEvent(assignment: Assignment, currentState: Assignment.State) {
        (activity?.application as? FacilityApplication)?.logAnalyticsEvent(
            AnalyticsKeys.Action.CHANGE_STATE,
            AnalyticsKeys.Type.fromAssignmentType(assignment.assignmentType),
            AnalyticsKeys.SubType.fromAssignmentState(currentState)
        )
    }

    override fun showSubAssignmentsNotCompletedDialog() {
        // A dialog can't be shown after the fragment's state is saved, so that case is only
        // recorded; the same guard wraps every dialog here.
        if (isStateSaved.not()) {
            childFragmentManager.showMessageDialog(
                "sub_assignment_not_completed_dialog",
                R.string.warning,
                R.string.assignment_cant_be_completed_before_sub_assignments
            )
        } else {
            recordDialogNotShown()
        }
    }

    override fun showSpaceDirtyDialog(spaceId: String, currentState: Assignment.State) {
        // The presenter passes the assignment's document reference id here.
        if (isStateSaved.not()) {
            childFragmentManager.showYesNoDialog(
                "confirm_cleaning_after_repair_dialog",
                R.string.cleaning_after_repair,
                R.string.cleanup_after_assignment,
                Bundle().apply {
                    // Stored under the key every dialog here uses, with the state beside it, so
                    // the answer can finish the same state change.
                    putString(KEY_DOCUMENT_REFERENCE_ID, spaceId)
                    putSerializable("assignment_state", currentState)
                }
            )
        } else {
            recordDialogNotShown()
        }
    }

    override fun changeAssignmentStateTo(state: Assignment.State, assignmentId: String) {
        // Forwards a chosen state for the given document reference id to the presenter.
        presenter.changeStateOfAssignment(assignmentId, state)
    }

    override fun openAction(id: String, state: Assignment.AssignmentItemActionState) {
        // Ids the presenter doesn't know are ignored.
        val assignment = presenter.getAssignment(id) ?: return
        when (state) {
            DIRECTLY_TO_REASSIGN -> selectUsers.launch(AssignmentUsersActivity.IntentParams(id, assignment.assignmentType))
            SELF_ASSIGN -> confirmSelfAssign(id)
            // Adds the current user to the assignment object directly, with no dialog and no
            // presenter call.
            SELF_ASSIGN_NO_CONFIRMATION -> assignment.addAssignee(presenter.userId)
            else -> Unit
        }
    }

    override fun onMessageDialogResult(tag: String, result: FlexMessageDialog.Option, additionalArgs: Bundle?, raw: Bundle) {
        // Read once for every tag; null for dialogs opened without an extra bundle.
        val documentReferenceId = additionalArgs?.getString(KEY_DOCUMENT_REFERENCE_ID)
        when (tag) {
            "confirm_self_assign_dialog" -> if (result == FlexMessageDialog.Option.YES && documentReferenceId != null) {
                // Only YES with a known id adds the current user; any other answer does nothing.
                presenter.getAssignment(documentReferenceId)?.addAssignee(presenter.userId)
            }
            "assignment_is_on_hold_dialog" -> if (result == FlexMessageDialog.Option.YES) {
                // YES leads to the release confirmation with the same id, which may be null.
                confirmReleaseOnHold(documentReferenceId)
            }
            "confirm_remove_on_hold_dialog" -> if (result == FlexMessageDialog.Option.YES) {
                (documentReferenceId ?: presenter.assignment?.documentReferenceId)?.let { presenter.releaseOnHold(it) }
            }
            "confirm_cleaning_after_repair_dialog" -> if (documentReferenceId != null) {
                // The state was placed in the bundle by showSpaceDirtyDialog.
                val state = additionalArgs.getSerializable("assignment_state") as Assignment.State
                // The state change goes ahead for any answer; only YES asks for a cleaning.
                presenter.changeStateOfAssignment(documentReferenceId, state, result == FlexMessageDialog.Option.YES)
            }
            else -> super.onMessageDialogResult(tag, result, additionalArgs, raw)
        }
    }

    /**
     * The same choices as in the list: the state dialog, self-assign, the users screen, the assign
     * dialog or releasing the hold first.
     */
    private fun assignmentActionClicked(documentReferenceId: String) {
        // Ids the presenter doesn't know are ignored.
        val assignment = presenter.getAssignment(documentReferenceId) ?: return
        // An assignment that isn't available to edit under its sync flag gets a message instead of
        // any action.
        if (!SyncFlag.isAvailableToEdit(assignment.sync_flag)) {
            view?.showDocumentNotSyncedMessage()
            return
        }
        // The shown assignment uses the presenter's loaded space. A sub-assignment or parent looks
        // its space up in spaceMap by id_space, and has none when id_space is null or missing from
        // the map.
        val space = if (assignment.documentReferenceId == presenter.assignment?.documentReferenceId) {
            presenter.space
        } else {
            assignment.id_space?.let { presenter.spaceMap[it] }
        }
        // The action state, worked out from the assignment and its space, picks one flow below;
        // other states do nothing.
        when (assignment.getAssignmentItemActionState(space)) {
            CHANGE_STATE_DIALOG -> openAssignmentStateDialog(assignment)
            // Both self-assign states ask for confirmation here, while openAction adds the user
            // without asking for SELF_ASSIGN_NO_CONFIRMATION.
            SELF_ASSIGN_NO_CONFIRMATION, SELF_ASSIGN -> confirmSelfAssign(documentReferenceId)
            DIRECTLY_TO_REASSIGN -> selectUsers.launch(AssignmentUsersActivity.IntentParams(documentReferenceId, assignment.assignmentType))
            REASSIGNED_DIALOG -> showDialog(AssignmentAssignDialog(), "assignment_assign_dialog", AssignmentAssignDialog.generateArgs(documentReferenceId))
            // The user is first asked whether to release the hold; YES opens the release
            // confirmation.
            ON_HOLD -> if (isStateSaved.not()) {
                childFragmentManager.showYesNoDialog(
                    "assignment_is_on_hold_dialog",
                    R.string.warning,
                    R.string.Assignment_is_currently_on_hold_to_change_the_state_you_have_to_release_it_first__Do_you_want_to_do_this_now,
                    Bundle().apply { putString(KEY_DOCUMENT_REFERENCE_ID, documentReferenceId) }
                )
            } else {
                recordDialogNotShown()
            }
            else -> Unit
        }
    }

    private fun openAssignmentStateDialog(assignment: Assignment) {
        // A second edit check, made before any state options are built.
        if (!assignment.canEditAssignment()) {
            view?.showDocumentNotSyncedMessage()
            return
        }
        // When this list is empty a long toast is shown instead of a dialog with no choices.
        val states = assignmentStateChangeOptions(assignment)
        if (states.isNotEmpty()) {
            showDialog(
                AssignmentStateDialog(),
                "assignment_state_dialog",
                AssignmentStateDialog.generateArgs(assignment.documentReferenceId, states)
            )
        } else {
            activity?.let {
                Toast.makeText(
                    it,
                    TranslationUtil.getString(it, R.string.There_is_no_available_assignment_state_that_you_can_choose_settings),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun confirmSelfAssign(documentReferenceId: String) {
        if (isStateSaved.not()) {
            childFragmentManager.showYesNoDialog(
                "confirm_self_assign_dialog",
                R.string.self_assign,
                R.string.question_self_assign_assignment,
                Bundle().apply { putString(KEY_DOCUMENT_REFERENCE_ID, documentReferenceId) }
            )
        } else {
            recordDialogNotShown()
        }
    }

    /**
     * The default is the shown assignment's id, used by the row's release-hold tap. A null id
     * still opens the dialog, and its YES then falls back to the shown assignment's id.
     */
    private fun confirmReleaseOnHold(documentReferenceId: String? = presenter.assignment?.documentReferenceId) {
        if (isStateSaved.not()) {
            childFragmentManager.showYesNoDialog(
                "confirm_remove_on_hold_dialog",
                R.string.un_onhold,
                R.string.question_onhold_remove,
                Bundle().apply { putString(KEY_DOCUMENT_REFERENCE_ID, documentReferenceId) }
            )
        } else {
            recordDialogNotShown()
        }
    }

    /**
     * An assignment's own consumption is edited as maintenance parts, the type whose editor takes
     * the assignment id as reference.
     */
    private fun openEditConsumption() {
        val activity = activity ?: return
        val assignment = presenter.assignment ?: return
        EditConsumptionActivity.newInstance(activity, AddonType.MAINTENANCE_PARTS, assignment.id)
    }

    /**
     * A document already stored in the documents folder opens at once; otherwise it is
     * downloaded first.
     */
    private fun openDocument(userFile: UserFile) {
        val activity = activity ?: return
        // Looks for <filesDir>/documents/<fileName>. When the file is found it opens through the
        // intent from createIntentForDocument, and a null intent opens nothing.
        if (File(File(activity.filesDir, "documents"), userFile.fileName).exists()) {
            activity.createIntentForDocument(userFile)?.let { ContextCompat.startActivity(activity, it, null) }
        } else {
            downloadDocument(userFile)
        }
    }

    private fun downloadDocument(userFile: UserFile) {
        // The application downloads the file. The callback updates that document's row and is
        // skipped if the fragment has lost its context by then.
        val activity = activity ?: return
        (activity.application as? FacilityApplication)?.downloadDocument(activity, userFile) { downloaded ->
            context?.let { adapter.updateDocument(it, downloaded) }
        }
    }

    private fun showDialog(dialog: DialogFragment, tag: String, args: Bundle) {
        // A dialog already registered under the tag is reused in place of the new one, and one
        // already added is left alone, so repeated taps never stack dialogs. Arguments are set
        // before show.
        if (isStateSaved.not()) {
            (childFragmentManager.findFragmentByTag(tag) as? DialogFragment ?: dialog).let {
                if (it.isAdded.not()) {
                    it.arguments = args
                    it.show(childFragmentManager, tag)
                }
            }
        } else {
            recordDialogNotShown()
        }
    }

    private fun recordDialogNotShown() {
        // Only records a non-fatal with this fragment's description; the user's tap has no visible
        // effect.
        FirebaseCrashlytics.getInstance().recordException(Throwable("Can not show dialog. Fragment state is saved. $this"))
    }

    /**
     * Registered in a field initializer, before the fragment is past creation.
     */
    private val selectUsers = registerForActivityResult(AssignmentUsersActivity.ResultContract()) {
        // A null result does nothing. A null selection sends an empty id list for that assignment
        // to the presenter.
        it?.run {
            documentReferenceId?.let { documentReferenceId ->
                presenter.addAssignees(
                    documentReferenceId,
                    (selectedUsers ?: emptyList<SelectedStateHandler.SavedState>()).map { user -> user.id }
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the attachView call in injectDependencies.
        presenter.detachView()
    }

    companion object {
        private const val ARG_DOCUMENT_REFERENCE_ID = "document_reference_id"
        private const val ARG_ASSIGNMENT_ID = "assignment_id"
        /**
         * Key used in the dialogs' extra bundles, separate from the argument key above.
         */
        private const val KEY_DOCUMENT_REFERENCE_ID = "assignment_document_reference_id"
        /**
         * Must match the span sizes in getLayoutManager.
         */
        private const val ATTACHMENT_SPAN_COUNT = 3
        /**
         * Id of the Edit item, the only item this fragment handles itself.
         */
        private const val MENU_EDIT = 1

        fun newInstance(documentReferenceId: String?, assignmentId: Long?) = AssignmentDetailedFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_DOCUMENT_REFERENCE_ID, documentReferenceId)
                // A null id is stored too, so the screen can be opened by either id alone.
                putSerializable(ARG_ASSIGNMENT_ID, assignmentId)
            }
        }
    }
}
