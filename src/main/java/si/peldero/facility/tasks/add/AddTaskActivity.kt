/*
 * Runs a screen for creating or editing an assignment of one AssignmentType. The screen is a
 * sorted list of input items above a bottom sheet of shortcut buttons. Intent extras decide edit
 * mode, the title and which bottom buttons exist. The presenter is then given the activity to load
 * data, and the public showInitialItems or restoreItems fills the items, attaches the adapter and
 * subscribes to the picker result relays. Every later change updates an item, repaints its bottom
 * button and re-checks the confirm button through hasDataChanges. completeEntry and discardChanges
 * finish the screen with the local file change flag as the result.
 */
package si.peldero.facility.tasks.add

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
import com.google.android.material.appbar.AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
import com.google.android.material.appbar.AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.Timestamp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jakewharton.rxrelay2.BehaviorRelay
import com.mikepenz.fastadapter.adapters.FastItemAdapter
import com.mikepenz.fastadapter.diff.FastAdapterDiffUtil
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import si.peldero.common.models.AdditionalInfoType
import si.peldero.common.models.Assignment
import si.peldero.common.models.AssignmentAllocationType
import si.peldero.common.models.AssignmentPriority
import si.peldero.common.models.AssignmentTag
import si.peldero.common.models.AssignmentType
import si.peldero.common.models.BottomButtonType
import si.peldero.common.models.InputType
import si.peldero.common.models.SpaceWrapper
import si.peldero.common.models.UserFile
import si.peldero.common.models.common.AnalyticsKeys
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.UserAssignmentSettings
import si.peldero.common.utils.deleteFile
import si.peldero.common.utils.with
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.BaseEditActivity
import si.peldero.facility.common.dialog.FlexMessageDialog
import si.peldero.facility.common.fastadapter.AbstractSortableItem
import si.peldero.facility.common.fastadapter.CommonMarginItem
import si.peldero.facility.common.list.saved_state.SelectedStateHandler
import si.peldero.facility.gallery.GalleryActivity
import si.peldero.facility.tasks.add.code.AssignmentCodesActivity
import si.peldero.facility.tasks.add.details.AssignmentPriorityDialog
import si.peldero.facility.tasks.add.details.TaskDatesDialog
import si.peldero.facility.tasks.add.details.allocation.AssignmentAllocationDialog
import si.peldero.facility.tasks.add.items.AddTaskCodeItem
import si.peldero.facility.tasks.add.items.AdditionalInfoItem
import si.peldero.facility.tasks.add.items.AssignmentTypeItem
import si.peldero.facility.tasks.add.items.ConfirmButtonItem
import si.peldero.facility.tasks.add.items.TaskDatesItem
import si.peldero.facility.tasks.add.items.TaskMessageItem
import si.peldero.facility.tasks.add.items.TaskPhotosItem
import si.peldero.facility.tasks.add.items.TaskRoomsItem
import si.peldero.facility.tasks.add.items.TaskUsersItem
import si.peldero.facility.tasks.add.space.AssignmentSpacesActivity
import si.peldero.facility.tasks.add.user.AssignmentUsersActivity
import si.peldero.facility.util.dip
import si.peldero.facility.util.hideKeyboard
import si.peldero.facility.util.setBackgroundTintRes
import si.peldero.facility.util.setImageTintRes
import si.peldero.facility.util.setTextColorRes
import si.peldero.facility.util.showMessageDialog
import si.peldero.facility.util.showSaveDiscardChangesDialog
import si.peldero.network.upload.FileRequestData
import timber.log.Timber

/**
 * Implements the dialog listener interfaces and ConfirmedClickedListener, so the priority, date
 * and allocation dialogs and the confirm item report straight to this activity.
 */
class AddTaskActivity : BaseEditActivity(),
    ConfirmButtonItem.ConfirmedClickedListener,
    TaskDatesDialog.Listener,
    AssignmentPriorityDialog.Listener,
    AssignmentAllocationDialog.Listener
{
    // Injected in injectDependencies, which also attaches this view. Every presenter call in this
    // class relies on that having run first.
    @Inject
    lateinit var presenter: AddTaskPresenter

    // Subscriptions to the three result relays. They are made by spacesSubscribe, codesSubscribe
    // and usersSubscribe, and disposed in onDestroy.
    private var selectSpacesDisposable: Disposable? = null
    private var selectCodeDisposable:  Disposable? = null
    private var selectUsersDisposable:  Disposable? = null
    // Set when the user confirms, so a back press then finishes without asking. showEntryError
    // clears it again, so a rejected entry brings back the save or discard prompt.
    private var confirmed = false
    // Turned true when a file is removed from the photos item or new files are confirmed. It is
    // returned to the caller under EXTRA_LOCAL_FILE_CHANGES and also passed to the presenter's
    // change check.
    internal var localFileChange = false

    // Input for ResultContract, mirroring getIntent's arguments. The hand-written Parcelable lets
    // it travel inside a Bundle.
    class IntentParams(
        val assignmentType: AssignmentType,
        val documentReferenceId: String? = null,
        val assignmentId: Long? = null,
        val spaceId: Long? = null,
        val isViaSpace: Boolean = false
    ) : Parcelable {
        /**
         * Each nullable Long is written as a flag int, followed by the value only when present:
         * assignmentId 42 writes 1 then 42, and null writes just 0. createFromParcel must read the
         * fields in exactly this order.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The enum is stored by constant name and rebuilt with valueOf, so the name read back
            // must still match a constant.
            parcel.writeString(assignmentType.name)
            parcel.writeString(documentReferenceId)
            assignmentId?.let {
                parcel.writeInt(1)
                parcel.writeLong(it)
            } ?: parcel.writeInt(0)
            spaceId?.let {
                parcel.writeInt(1)
                parcel.writeLong(it)
            } ?: parcel.writeInt(0)
            // Parcel has no plain boolean writer in this code path, so the flag goes in as 1 or 0.
            parcel.writeInt(if (isViaSpace) 1 else 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Compares all five properties, matching the fields that hashCode combines.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is IntentParams) return false

            if (assignmentType != other.assignmentType) return false
            if (documentReferenceId != other.documentReferenceId) return false
            if (assignmentId != other.assignmentId) return false
            if (spaceId != other.spaceId) return false
            if (isViaSpace != other.isViaSpace) return false

            return true
        }

        /**
         * Folds the fields with the usual 31 multiplier. A null field adds 0, and isViaSpace adds
         * 1 or 0.
         */
        override fun hashCode(): Int {
            var result = assignmentType.hashCode()
            result = 31 * result + (documentReferenceId?.hashCode() ?: 0)
            result = 31 * result + (assignmentId?.hashCode() ?: 0)
            result = 31 * result + (spaceId?.hashCode() ?: 0)
            result = 31 * result + if (isViaSpace) 1 else 0
            return result
        }

        override fun toString(): String {
            return "IntentParams(assignmentType=$assignmentType, documentReferenceId=$documentReferenceId, assignmentId=$assignmentId, spaceId=$spaceId, isViaSpace=$isViaSpace)"
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<IntentParams> {
                override fun createFromParcel(parcel: Parcel) =
                    IntentParams(
                        AssignmentType.valueOf(parcel.readString()!!),
                        parcel.readString(),
                        if (parcel.readInt() != 0) parcel.readLong() else null,
                        if (parcel.readInt() != 0) parcel.readLong() else null,
                        parcel.readInt() != 0
                    )

                override fun newArray(size: Int): Array<IntentParams?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    // A BehaviorRelay keeps the latest value. A picker result that arrives before spacesSubscribe
    // runs is therefore still delivered once the subscription starts.
    private val selectSpacesRelay = BehaviorRelay.create<List<SpaceWrapper>>()
    // Registered as a property initializer because activity result launchers must be registered
    // before the activity reaches STARTED. A null result, as on cancel, is dropped so the current
    // selection stays.
    private val selectSpaces = registerForActivityResult(AssignmentSpacesActivity.ResultContract()) { list ->
        if (list != null) {
            selectSpacesRelay.accept(list)
        }
    }

    // Holds the last code picked, replayed to codesSubscribe when it subscribes.
    private val selectCodeRelay = BehaviorRelay.create<SelectedStateHandler.SavedState>()
    private val selectCode = registerForActivityResult(AssignmentCodesActivity.ResultContract()) {
        if (it != null) {
            selectCodeRelay.accept(it)
        }
    }

    private val selectUsersRelay = BehaviorRelay.create<List<SelectedStateHandler.SavedState>>()
    // Only a non-null selectedUsers list is forwarded. An empty list still passes and makes
    // usersSubscribe remove the users item.
    private val selectUsers = registerForActivityResult(AssignmentUsersActivity.ResultContract()) {
        if (it != null) {
            it.selectedUsers?.let { users -> selectUsersRelay.accept(users) }
        }
    }

    // getLongExtra returns the -1 sentinel when the extra is absent, and that is mapped to null.
    // An intent carrying -1 is treated as having no assignment.
    private val existingTaskId: Long? by lazy {
        intent.getLongExtra(EXTRA_ASSIGNMENT_ID, NO_ASSIGNMENT_ID).run {
            if (this != NO_ASSIGNMENT_ID) this else null
        }
    }

    private val documentReferenceId: String? by lazy {
        intent.getStringExtra(EXTRA_DOCUMENT_REFERENCE_ID)
    }

    private val spaceId: Long? by lazy {
        intent.getLongExtra(EXTRA_SPACE_ID, NO_SPACE_ID).run {
            if (this != NO_SPACE_ID) this else null
        }
    }

    // Edit mode means an assignment id or a document reference id came in the intent. It picks the
    // title, the visible bottom buttons, the spaces picker argument and the reassign check.
    private val isEditing by lazy {
        existingTaskId != null || documentReferenceId != null
    }

    // getIntent always puts TASK_TYPE, so the cast finds an enum value whenever the activity is
    // opened through start or ResultContract.
    private val taskType: AssignmentType by lazy {
        intent.getSerializableExtra(TASK_TYPE) as AssignmentType
    }

    private val isViaSpace by lazy {
        intent.getBooleanExtra(EXTRA_IS_VIA_SPACE, false)
    }

    // Layout id supplied to BaseEditActivity.
    override val layoutId = R.layout.activity_add_task

    // Looked up lazily, so only after the layout has been set.
    internal val recyclerView: RecyclerView by lazy {
        findViewById<RecyclerView>(R.id.list)
    }

    private val bottomSheet by lazy {
        findViewById<ViewGroup>(R.id.bottom_sheet)
    }

    private val iconCloseBottomSheet by lazy {
        findViewById<View>(R.id.icon_close_bottom_sheet)
    }

    private val containerIconBottomSheet by lazy {
        findViewById<View>(R.id.container_icon_bottom_sheet)
    }

    private val containerButtons by lazy {
        findViewById<LinearLayout>(R.id.container_button_list)
    }

    // BottomSheetBehavior.from requires the bottom_sheet view to sit inside a CoordinatorLayout
    // with a bottom sheet behavior.
    private val bottomSheetBehavior by lazy {
        BottomSheetBehavior.from(bottomSheet)
    }

    // One listener for the activity's lifetime. It is registered in onStart and removed in onStop,
    // and it also carries the block queued by hideKeyboardAndBottomView.
    private val bottomSheetBehaviorCallback by lazy {
        BottomSheetListener()
    }

    // Rows are always set as a list sorted by sortOrder, so the on-screen order does not depend on
    // the order in which items were added.
    private val adapter by lazy {
        FastItemAdapter<AbstractSortableItem<out RecyclerView.ViewHolder>>()
    }

    // Uploads removed in the photos item are only collected here. They are handed to
    // presenter.removeRequestData on confirm, so leaving without confirming does not remove them.
    internal val tempRemovedUploads = mutableListOf<FileRequestData>()

    // Each item is built once and reused. addOrChangeItem and removeItem find rows with indexOf
    // and equality on these same instances.
    private val taskRoomsItem: TaskRoomsItem by lazy {
        TaskRoomsItem(
            InputType.Rooms,
            title = TranslationUtil.getString(this, R.string.assigned_spaces)
        )
    }

    private val taskCodeItem: AddTaskCodeItem by lazy {
        // The default priority is read from the presenter for the activity's task type.
        AddTaskCodeItem(
            InputType.Code,
            priority = presenter.getDefaultPriority(taskType),
            // the selected priority is ignored, the activity opens its own priority picker
            priorityClickListener = { onPriorityClicked() },
            removedCode = { onCodeRemoved() }
        )
    }

    // On every text change the message button is filled for non-empty text and emptied otherwise,
    // then the confirm button is re-checked.
    internal val taskMessageItem: TaskMessageItem by lazy {
        TaskMessageItem(
            InputType.Message,
            speechIconVisible = hasVoiceInput(),
            onSpeechIconClicked = { onSpeechClicked() },
            onMessageChanged = { messageText: CharSequence? ->
                if (messageText.isNullOrEmpty().not())
                    makeButtonFull(BottomButtonType.Message)
                else
                    makeButtonEmpty(BottomButtonType.Message)
                notifyConfirmButton()
            }
        )
    }

    // Tapping a date opens the date dialog in due or future mode. Removing a date clears only that
    // date, and removing the future date also clears the repeating data.
    private val taskDatesItem: TaskDatesItem by lazy {
        TaskDatesItem(
            InputType.Dates,
            onDueDateClicked = { onDueDateClicked() },
            onDueDateRemoved = { onDueDateRemoved() },
            onFutureDateClicked = { onFutureDateClicked() },
            onFutureDateRemoved = { onFutureDateRemoved() }
        )
    }

    private val usersItem: TaskUsersItem by lazy {
        // Reassign permission is read once, when the item is built.
        TaskUsersItem(
            InputType.Users,
            isEnabled = canReassignUsers(),
            // the removed user id is not needed, only the confirm button is refreshed
            onUserRemoved = { notifyConfirmButton() },
            onLastItemDeleted = {
                removeUsersItem()
                notifyConfirmButton()
            }
        )
    }

    // Deleting the last entry removes the whole additional info row from the list, and every
    // deletion re-checks the confirm button.
    private val additionalInfoItem: AdditionalInfoItem by lazy {
        AdditionalInfoItem(
            InputType.AdditionalInfo,
            onLastItemDeleted = {
                removeAdditionalInfoItem()
                notifyConfirmButton()
            },
            deletedItem = { additionalInfoType ->
                when (additionalInfoType) {
                    // Removing Outsource or ReportedByGuest empties the matching bottom button;
                    // other types leave the buttons unchanged.
                    AdditionalInfoType.Outsource -> makeButtonEmpty(BottomButtonType.OutsourceNeeded)
                    AdditionalInfoType.ReportedByGuest -> makeButtonEmpty(BottomButtonType.ReportedByGuest)
                    else -> Unit
                }
                notifyConfirmButton()
            }
        )
    }

    // Starts from the presenter's default allocation type for this task type until data or the
    // allocation dialog changes it.
    private val assignmentTypeItem: AssignmentTypeItem by lazy {
        AssignmentTypeItem(
            InputType.AssignmentType,
            allocationType = presenter.getDefaultAllocationType(taskType)
        )
    }

    // Removed uploads are kept for confirm time, and removing a local file marks localFileChange.
    // Once all files are removed, the row itself is dropped.
    private val photosItem: TaskPhotosItem by lazy {
        TaskPhotosItem(
            InputType.Attachments,
            onUploadRemoved = { upload -> tempRemovedUploads.add(upload) },
            onFileRemoved = {
                localFileChange = true
                notifyConfirmButton()
            },
            onAllRemoved = { removePhotos() },
            onPhotoClicked = { photoFiles, index -> GalleryActivity.newInstance(this, photoFiles, index) },
            // The item owns the returned Disposable and disposes it to stop receiving updates.
            onSubscribe = { fileUri, block -> presenter.subscribeToChanges(fileUri, block) },
            onRetryUpload = { presenter.retryFileUpload(it) }
        )
    }

    // Gets this activity as its ConfirmedClickedListener, so a tap lands in onConfirmClicked.
    private val confirmButton: ConfirmButtonItem by lazy {
        ConfirmButtonItem(this, InputType.Confirm.ordinal)
    }

    // Spacer row with a fixed height of 390 dp, converted with dip.
    private val marginItem: CommonMarginItem by lazy {
        CommonMarginItem(dip(390), InputType.Margin.ordinal)
    }

    // Maps every InputType to its single item. showInitialItems picks visible items through it,
    // and onSaveInstanceState and restoreItems walk all of its values.
    private val inputMapping: Map<InputType, AbstractSortableItem<*>> by lazy {
        mapOf(
            InputType.Rooms to taskRoomsItem,
            InputType.Code to taskCodeItem,
            InputType.Users to usersItem,
            InputType.Dates to taskDatesItem,
            InputType.Message to taskMessageItem,
            InputType.AdditionalInfo to additionalInfoItem,
            InputType.AssignmentType to assignmentTypeItem,
            InputType.Attachments to photosItem,
            InputType.Confirm to confirmButton,
            InputType.Margin to marginItem
        )
    }

    // Enabled from the start. A back press finishes at once when the entry was confirmed or
    // nothing changed; otherwise it asks to save or discard. While finishing, no dialog can be
    // shown, so the case is only recorded in Crashlytics.
    private val callback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (confirmed || !hasDataChanges()) {
                discardChanges()
            } else if (!isFinishing) {
                supportFragmentManager.showSaveDiscardChangesDialog(
                    CONFIRM_SAVE_DIALOG,
                    R.string.warning,
                    R.string.changes_not_saved
                )
            } else {
                FirebaseCrashlytics.getInstance().recordException(Throwable("Can not show dialog. Activity is finishing. ${this@AddTaskActivity}"))
            }
        }
    }

    // The code item stays in the list and is re-bound rather than removed. Only its bottom button
    // is emptied.
    internal fun onCodeRemoved() {
        addOrChangeItem(taskCodeItem)
        makeButtonEmpty(BottomButtonType.Code)
        notifyConfirmButton()
    }

    // Clears confirmed so the next back press prompts again, then shows the missing field message
    // with the given string resource.
    fun showEntryError(msgRes: Int) {
        if (!isFinishing) {
            confirmed = false
            supportFragmentManager.showMessageDialog("missing_field_dialog", R.string.Missing_information, msgRes)
        } else {
            FirebaseCrashlytics.getInstance().recordException(Throwable("Can not show dialog. Activity is finishing. $this"))
        }
    }

    // These removal helpers exist so the item callbacks can drop their row and empty the matching
    // bottom button in one call.
    internal fun removeUsersItem() {
        removeItem(usersItem)
    }

    internal fun removePhotos() {
        removeItem(photosItem)
    }

    internal fun removeAdditionalInfoItem() {
        removeItem(additionalInfoItem)
    }

    // Even a cancel still reports whether local files were changed.
    private fun discardChanges() {
        setResult(Activity.RESULT_CANCELED, Intent().putExtra(EXTRA_LOCAL_FILE_CHANGES, localFileChange))
        finish()
    }

    // One BottomButton per type, keyed by BottomButtonType.id. makeButtonFull, makeButtonEmpty and
    // disableButton find the view by that id inside containerButtons. Types not returned by
    // getVisibleBottomButtons get no view, so calls for them do nothing.
    private val bottomButtonMapping by lazy {
        mapOf(
            BottomButtonType.Code to BottomButton(
                BottomButtonType.Code.id,
                TranslationUtil.getString(this, R.string.code),
                R.drawable.ic_code
            ) {
                onCodeClicked()
            },
            BottomButtonType.Rooms to BottomButton(
                BottomButtonType.Rooms.id,
                TranslationUtil.getString(this, R.string.choose_room),
                R.drawable.ic_menu_rooms
            ) {
                onRoomsClicked()
            },
            BottomButtonType.Users to BottomButton(
                BottomButtonType.Users.id,
                TranslationUtil.getString(this, R.string.person),
                R.drawable.ic_unassign_to_person_empty
            ) {
                onUsersClicked()
            },
            BottomButtonType.Message to BottomButton(
                BottomButtonType.Message.id,
                TranslationUtil.getString(this, R.string.message),
                R.drawable.ic_messaging
            ) {
                onMessageClicked()
            },
            BottomButtonType.Attachment to BottomButton(
                BottomButtonType.Attachment.id,
                TranslationUtil.getString(this, R.string.add_photo_or_video),
                R.drawable.ic_photos_card
            ) {
                onAttachmentClicked()
            },
            BottomButtonType.Priority to BottomButton(
                BottomButtonType.Priority.id,
                TranslationUtil.getString(this, R.string.assignment_priority),
                R.drawable.ic_priority
            ) {
                onPriorityClicked()
            },
            BottomButtonType.DueDate to BottomButton(
                BottomButtonType.DueDate.id,
                TranslationUtil.getString(this, R.string.add_due_time),
                R.drawable.ic_due_date
            ) {
                onDueDateClicked()
            },
            BottomButtonType.FutureDate to BottomButton(
                BottomButtonType.FutureDate.id,
                TranslationUtil.getString(this, R.string.future_date),
                R.drawable.ic_future_date
            ) {
                onFutureDateClicked()
            },
            BottomButtonType.OutsourceNeeded to BottomButton(
                BottomButtonType.OutsourceNeeded.id,
                TranslationUtil.getString(this, R.string.assignment_for_outsourced),
                R.drawable.ic_outsource
            ) {
                onOutsourceClicked()
            },
            BottomButtonType.ReportedByGuest to BottomButton(
                BottomButtonType.ReportedByGuest.id,
                TranslationUtil.getString(this, R.string.reported_by_guest),
                R.drawable.ic_reported_by_guest_empty
            ) {
                onReportedByGuestClicked()
            },
            BottomButtonType.Type to BottomButton(
                BottomButtonType.Type.id,
                TranslationUtil.getString(this, R.string.assignment_type),
                R.drawable.ic_code
            ) {
                onAssignmentTypeClicked()
            }
        )
    }

    // Injection must come before attachView, since presenter is a lateinit property.
    override fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
        presenter.attachView(this)
    }

    override fun onFirestoreInitialed(savedInstanceState: Bundle?) {
        // Toolbar scrolls away with the content and snaps back in when scrolling up
        val toolbarHolder = findViewById<View>(R.id.app_bar_layout)
        toolbarHolder.layoutParams = (toolbarHolder.layoutParams as? AppBarLayout.LayoutParams)?.apply {
            scrollFlags = SCROLL_FLAG_SCROLL.with(SCROLL_FLAG_ENTER_ALWAYS).with(SCROLL_FLAG_SNAP)
        }

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Tied to this activity's lifecycle, so the dispatcher uses it only while the activity is
        // at least started.
        onBackPressedDispatcher.addCallback(this, callback)

        // Task and Repair have their own add and edit strings. Every other type uses the issue
        // strings.
        title = TranslationUtil.getString(
            this,
            when (taskType) {
                AssignmentType.Task ->
                    if (!isEditing) R.string.add_task else R.string.edit_task
                AssignmentType.Repair ->
                    if (!isEditing) R.string.add_repair else R.string.edit_repair
                else ->
                    if (!isEditing) R.string.add_issue else R.string.edit_issue
            }
        )

        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        // Returns rows of button types. Each inner list becomes one row in setupBottomButtons.
        val buttons = AddTaskPresenter.getVisibleBottomButtons(taskType, isViaSpace, isEditing)

        setupBottomSheet(savedInstanceState)
        setupBottomButtons(buttons)

        // Tapping a row opens the same picker as its bottom button; the dates row always opens the
        // due date dialog. Additional info and margin rows are not handled here. Returning true
        // marks the click as consumed.
        adapter.onClickListener = { _, _, item, _ ->
            when (item) {
                is TaskRoomsItem -> {
                    onRoomsClicked()
                }
                is AddTaskCodeItem -> {
                    onCodeClicked()
                }
                is TaskDatesItem -> {
                    onDueDateClicked()
                }
                is TaskUsersItem -> {
                    onUsersClicked()
                }
                is TaskPhotosItem -> {
                    onAttachmentClicked()
                }
                is TaskMessageItem -> {
                    onMessageClicked()
                }
                is AssignmentTypeItem -> {
                    onAssignmentTypeClicked()
                }
                is ConfirmButtonItem -> {
                    onConfirmClicked()
                }
            }
            true
        }

        // Until showInitialItems or restoreItems runs, the adapter is not attached and the relays
        // have no subscribers.
        presenter.getExistingTaskData(this, documentReferenceId, existingTaskId, spaceId, taskType, sharedPreferences, savedInstanceState)

    }

    override fun onStart() {
        // Added before super.onStart and removed in onStop, so the arrow rotation and queued
        // blocks follow the sheet only while the activity is started.
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetBehaviorCallback)
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including after returning from a picker or the gallery.
        presenter.checkFileUris()
    }

    // Only the save or discard prompt is handled. SAVE goes through the normal confirm path, and
    // any other option just closes the dialog.
    override fun onMessageDialogResult(tag: String, option: FlexMessageDialog.Option, data: Bundle?, resultData: Bundle) {
        when (tag) {
            CONFIRM_SAVE_DIALOG -> {
                when (option) {
                    FlexMessageDialog.Option.SAVE -> onConfirmClicked()
                    FlexMessageDialog.Option.DISCARD_CHANGES -> {
                        // Local files added in this session are deleted before finishing, since
                        // they will not be attached.
                        photosItem.newFiles.forEach { it.deleteFile(this) }
                        discardChanges()
                    }
                    else -> {}
                }
            }
        }
    }

    override fun onStop() {
        bottomSheetBehavior.removeBottomSheetCallback(bottomSheetBehaviorCallback)
        super.onStop()
    }

    // A new item is inserted by setting the whole list plus the item, sorted. For example, [Rooms,
    // Message] becomes [Rooms, Code, Message] when Code's sortOrder lies between them. An item
    // already shown is only notified when hasChanged is true. Newly added users, photos, code and
    // rooms rows also fill their bottom button; other types leave buttons to the caller.
    private fun addOrChangeItem(item: AbstractSortableItem<*>, hasChanged: Boolean = true) {
        val adapterItems = adapter.adapterItems

        val idx = adapterItems.indexOf(item)
        Timber.i("AddTaskActivity addOrChangeItem() $item, $hasChanged idx = $idx")
        if (idx < 0) {
            // FastAdapterDiffUtil diffs the old and new lists, so only the inserted row is
            // animated instead of the whole list reloading.
            FastAdapterDiffUtil.set(adapter.itemAdapter, (adapterItems + item).sortedBy { it.sortOrder })
            Timber.i("AddTaskActivity addOrChangeItem() idx < 0")
            when (item) {
                is TaskUsersItem -> {
                    makeButtonFull(BottomButtonType.Users)
                }
                is TaskPhotosItem -> {
                    makeButtonFull(BottomButtonType.Attachment)
                }
                is AddTaskCodeItem -> {
                    makeButtonFull(BottomButtonType.Code)
                }
                is TaskRoomsItem -> {
                    makeButtonFull(BottomButtonType.Rooms)
                }
            }
        }
        else if (hasChanged) {
            Timber.i("AddTaskActivity addOrChangeItem() elseIf()")
            adapter.notifyAdapterItemChanged(idx)
        }
    }

    // The list is reset without the item only if it was shown. The button for users, photos or
    // message is emptied either way.
    private fun removeItem(item: AbstractSortableItem<*>) {
        val adapterItems = adapter.adapterItems

        if (adapterItems.indexOf(item) >= 0) {
            FastAdapterDiffUtil.set(adapter.itemAdapter, adapterItems.filter { it != item })
        }

        when (item) {
            is TaskUsersItem -> makeButtonEmpty(BottomButtonType.Users)
            is TaskPhotosItem -> makeButtonEmpty(BottomButtonType.Attachment)
            is TaskMessageItem -> makeButtonEmpty(BottomButtonType.Message)
        }
    }

    // Runs the block right away when the bottom sheet is collapsed, otherwise after it collapses
    private fun hideKeyboardAndBottomView(block: () -> Unit) {
        // The keyboard is hidden before either path, so a dialog or picker opened by the block is
        // not partly covered by it.
        hideKeyboard()
        if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
            block()
            return
        }
        // The block waits in the listener until the next STATE_COLLAPSED. A later call before that
        // replaces the stored block.
        bottomSheetBehaviorCallback.setBlock(block)
        showBottomView(false)
    }

    internal fun onCodeClicked() {
        hideKeyboardAndBottomView {
            // The current code is passed along so the picker opens with it.
            selectCode.launch(AssignmentCodesActivity.IntentParams(taskType, taskCodeItem.code))
        }
    }

    /**
     *  Room/Space related functions
     */
    internal fun onRoomsClicked() {
        hideKeyboardAndBottomView {
            // The current spaces are passed in, together with the negated edit flag.
            selectSpaces.launch(AssignmentSpacesActivity.IntentParams(taskRoomsItem.spaceWrappers, !isEditing))
        }
    }

    internal fun onAttachmentClicked() {
        hideKeyboardAndBottomView {
            invokeMediaDialog()
        }
    }

    internal fun onUsersClicked() {
        hideKeyboardAndBottomView {
            // The currently chosen users and the edit flag are passed to the users picker.
            selectUsers.launch(AssignmentUsersActivity.IntentParams(null, taskType, usersItem.users, isEditing))
        }
    }

    internal fun onMessageClicked() {
        Timber.i("AddTaskActivity onMessageClicked()")
        hideKeyboardAndBottomView {
            // The message row is added first, so it has an adapter position to scroll to.
            addOrChangeItem(taskMessageItem)
            Timber.i("AddTaskActivity onMessageClicked() before scrollToPosition()")
            recyclerView.scrollToPosition(adapter.getAdapterPosition(taskMessageItem))
            // Focus and the keyboard are requested 200 ms later, after the scroll has been issued,
            // rather than in the same pass.
            recyclerView.postDelayed({
                Timber.i("AddTaskActivity onMessageClicked() postDelayed()")
                taskMessageItem.focusAndShowKeyboard()
            }, 200L)
        }
    }

    /**
     *  Priority related functions
     */
    internal fun onPriorityClicked() {
        hideKeyboardAndBottomView {
            if (isFinishing) {
                FirebaseCrashlytics.getInstance().recordException(Throwable("Can not show dialog. Activity is finishing. $this"))
            }
            else {
                // An existing dialog is reused by tag and shown only if not yet added, so repeated
                // taps do not stack copies.
                val assignmentPriorityDialog = supportFragmentManager.findFragmentByTag("assignment_priority_dialog") as? DialogFragment
                    ?: AssignmentPriorityDialog()
                if (!assignmentPriorityDialog.isAdded) {
                    assignmentPriorityDialog.arguments = null
                    assignmentPriorityDialog.show(supportFragmentManager, "assignment_priority_dialog")
                }
            }
        }
    }

    override fun onPriorityChanged(priority: AssignmentPriority) {
        // The new priority is stored on the code item and that row is re-bound.
        taskCodeItem.priority = priority
        addOrChangeItem(taskCodeItem)
        notifyConfirmButton()
    }

    /**
     * Date and Times related functions
     */
    internal fun onDueDateClicked() {
        hideKeyboardAndBottomView {
            if (isFinishing) {
                FirebaseCrashlytics.getInstance().recordException(Throwable("Can not show dialog. Activity is finishing. $this"))
            }
            else {
                // Due and future dates share one dialog tag, so only one date dialog can be open
                // at a time. The last argument false selects due mode, and repeating is not
                // offered.
                val taskDatesDialog = supportFragmentManager.findFragmentByTag("assignment_date_dialog") as? DialogFragment
                    ?: TaskDatesDialog()
                if (!taskDatesDialog.isAdded) {
                    taskDatesDialog.arguments = TaskDatesDialog.generateArgs(taskDatesItem.dateDue, null, false)
                    taskDatesDialog.show(supportFragmentManager, "assignment_date_dialog")
                }
            }
        }
    }

    override fun onDateSelected(date: Timestamp, repeating: Assignment.Repeating?, isFuture: Boolean) {
        // isFuture picks the field: a future date also stores repeating, while a due date ignores
        // it.
        if (isFuture) {
            taskDatesItem.dateFuture = date
            taskDatesItem.repeating = repeating
            makeButtonFull(BottomButtonType.FutureDate)
        }
        else {
            taskDatesItem.dateDue = date
            makeButtonFull(BottomButtonType.DueDate)
        }
        addOrChangeItem(taskDatesItem)
        notifyConfirmButton()
    }

    internal fun onDueDateRemoved() {
        // Because removal runs through hideKeyboardAndBottomView, clearing waits until an expanded
        // sheet has collapsed.
        hideKeyboardAndBottomView {
            taskDatesItem.dateDue = null
            addOrChangeItem(taskDatesItem)
            makeButtonEmpty(BottomButtonType.DueDate)
            notifyConfirmButton()
        }
    }

    internal fun onFutureDateClicked() {
        hideKeyboardAndBottomView {
            if (isFinishing) {
                FirebaseCrashlytics.getInstance().recordException(Throwable("Can not show dialog. Activity is finishing. $this"))
            }
            else {
                val taskDatesDialog = supportFragmentManager.findFragmentByTag("assignment_date_dialog") as? DialogFragment
                    ?: TaskDatesDialog()
                if (!taskDatesDialog.isAdded) {
                    taskDatesDialog.arguments =
                        TaskDatesDialog.generateArgs(taskDatesItem.dateFuture, taskDatesItem.repeating, true)
                    taskDatesDialog.show(supportFragmentManager, "assignment_date_dialog")
                }
            }
        }
    }

    internal fun onFutureDateRemoved() {
        hideKeyboardAndBottomView {
            taskDatesItem.dateFuture = null
            taskDatesItem.repeating = null
            addOrChangeItem(taskDatesItem)
            makeButtonEmpty(BottomButtonType.FutureDate)
            notifyConfirmButton()
        }
    }

    /**
     * Additional Info related functions
     */
    internal fun onOutsourceClicked() {
        hideKeyboardAndBottomView {
            // Adding the tag twice is ignored, so the row and button change only on the first tap.
            if (!additionalInfoItem.namesTypes.contains(AdditionalInfoType.Outsource)) {
                additionalInfoItem.namesTypes.add(AdditionalInfoType.Outsource)
                addOrChangeItem(additionalInfoItem)
                makeButtonFull(BottomButtonType.OutsourceNeeded)
                notifyConfirmButton()
            }
        }
    }

    internal fun onSpeechClicked() {
        hideKeyboardAndBottomView {
            invokeVoiceInputDialog()
        }
    }

    internal fun onReportedByGuestClicked() {
        hideKeyboardAndBottomView {
            // Same guard as for outsourcing: ReportedByGuest is added only once.
            if (!additionalInfoItem.namesTypes.contains(AdditionalInfoType.ReportedByGuest)) {
                additionalInfoItem.namesTypes.add(AdditionalInfoType.ReportedByGuest)
                addOrChangeItem(additionalInfoItem)
                makeButtonFull(BottomButtonType.ReportedByGuest)
                notifyConfirmButton()
            }
        }
    }

    /**
     *  Assignment Type related functions
     */
    internal fun onAssignmentTypeClicked() {
        hideKeyboardAndBottomView {
            if (isFinishing) {
                FirebaseCrashlytics.getInstance().recordException(Throwable("Can not show dialog. Activity is finishing. $this"))
            }
            else {
                // Same reuse by tag as the priority dialog, with no arguments passed.
                val assignmentAllocationTypeDialog = supportFragmentManager.findFragmentByTag("assignment_allocation_type_dialog") as? DialogFragment
                    ?: AssignmentAllocationDialog()
                if (!assignmentAllocationTypeDialog.isAdded) {
                    assignmentAllocationTypeDialog.arguments = null
                    assignmentAllocationTypeDialog.show(supportFragmentManager, "assignment_allocation_type_dialog")
                }
            }
        }
    }

    override fun onAllocationTypeChanged(allocationType: AssignmentAllocationType) {
        // The chosen type replaces the item's value, and the row is re-bound.
        assignmentTypeItem.allocationType = allocationType
        addOrChangeItem(assignmentTypeItem)
        notifyConfirmButton()
    }

    /**
     *  Confirmation related functions
     */
    override fun onConfirmClicked() {
        hideKeyboardAndBottomView {
            // confirmed is set first, so a back press while the presenter works finishes directly.
            // The queued upload removals are then applied, and localFileChange also becomes true
            // when new files are present.
            confirmed = true
            tempRemovedUploads.forEach { presenter.removeRequestData(it) }
            localFileChange = localFileChange || photosItem.newFiles.isNotEmpty()
            presenter.onConfirm(
                taskType,
                taskCodeItem.priority,
                taskCodeItem.code?.id,
                taskRoomsItem.spaceWrappers,
                usersItem.users.map { user -> user.id },
                taskDatesItem.dateDue,
                taskDatesItem.dateFuture,
                taskDatesItem.repeating,
                taskMessageItem.message ?: "",
                assignmentTypeItem.allocationType == AssignmentAllocationType.Group,
                additionalInfoItem.namesTypes.contains(AdditionalInfoType.Outsource),
                additionalInfoItem.namesTypes.contains(AdditionalInfoType.ReportedByGuest),
                photosItem.userFiles,
                photosItem.newFiles,
                localFileChange
            )
        }
    }

    // Every event logged here carries the CONFIRM_BUTTON subtype, with the type mapped from the
    // assignment type.
    fun logAnalyticsEvent(action: AnalyticsKeys.Action, type: AssignmentType) {
        (application as FacilityApplication).logAnalyticsEvent(
            action,
            AnalyticsKeys.Type.fromAssignmentType(type),
            AnalyticsKeys.SubType.CONFIRM_BUTTON
        )
    }

    /**
     *  Misc. other functions
     */
    private fun setupBottomSheet(savedInstanceState: Bundle?) {
        // Not hideable, so the sheet moves only between collapsed and expanded. A saved state is
        // restored, defaulting to collapsed when its key is absent.
        bottomSheetBehavior.isHideable = false
        savedInstanceState?.let {
            bottomSheetBehavior.state = it.getInt(EXTRA_ADD_LOFO_BOTTOM_SHEET_STATE, BottomSheetBehavior.STATE_COLLAPSED)
        }
        containerIconBottomSheet.setOnClickListener {
            toggleBottomView()
        }
    }

    private fun showBottomView(show: Boolean) {
        val state = if (show) {
            BottomSheetBehavior.STATE_EXPANDED
        } else {
            BottomSheetBehavior.STATE_COLLAPSED
        }
        bottomSheetBehavior.state = state
    }

    private fun toggleBottomView() {
        // Any state other than expanded, including dragging or settling, leads to expanding.
        showBottomView(bottomSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED)
    }

    // Runs the pending block on collapse and turns the close icon with the slide.
    inner class BottomSheetListener(private var block: (() -> Unit)? = null) : BottomSheetBehavior.BottomSheetCallback() {

        fun setBlock(block: () -> Unit) {
            this.block = block
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            // The offset runs from 0 when collapsed to 1 when expanded, so the icon turns 0°, 90°
            // at 0.5, and 180° when open.
            iconCloseBottomSheet.rotation = slideOffset*180f
        }

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                // The block runs once and is then cleared, so later collapses do not repeat it.
                block?.let { it() }
                block = null
            }
        }
    }

    private fun fillPhotosItem(photosItem: TaskPhotosItem, assignment: Assignment?) {
        // Only image and video files count. For assignment files [image A, pdf B, video C] where
        // the presenter returns [C] as removable, only A is added. The lists are appended to, not
        // cleared, and with no assignment both additions are empty.
        val assignmentFiles = assignment
            ?.userFiles
            ?.filter { userFile -> userFile.type == UserFile.Type.IMAGE.type || userFile.type  == UserFile.Type.VIDEO.type } ?: listOf()
        val filesToRemove = presenter.removeUploadedFiles(assignmentFiles)
        // Pending uploads are looked up by the assignment's document id.
        val possibleUploads = assignment?.run { presenter.getFileRequestData(documentReference.id) } ?: listOf()
        photosItem.userFiles.addAll(assignmentFiles.minus(filesToRemove))
        photosItem.uploadingFiles.addAll(possibleUploads)
    }

    private fun setupBottomButtons(lists: List<List<BottomButtonType>>) {
        // Each inner list becomes one row of buttons. For [[Code, Rooms], [Users]] the result is
        // two rows, and types without a mapping are skipped.
        lists.forEach {
            val buttons = mutableListOf<BottomButton>()
            for(type in it) {
                bottomButtonMapping[type]?.let { button -> buttons.add(button) }
            }
            val holder = ButtonRowHolder(this, buttons)
            holder.addToView(containerButtons)
        }
    }

    private fun hasDataChanges() : Boolean {
        // Spaces are split before comparison: Normal ones by id, Custom ones by name.
        return presenter.hasChanges(
            taskType,
            taskRoomsItem.spaceWrappers.filterIsInstance<SpaceWrapper.Normal>().map { it.id },
            taskRoomsItem.spaceWrappers.filterIsInstance<SpaceWrapper.Custom>().map { it.name },
            taskCodeItem.code?.id,
            taskCodeItem.priority,
            usersItem.users.map { user -> user.id },
            taskDatesItem.dateDue,
            taskDatesItem.dateFuture,
            taskDatesItem.repeating,
            taskMessageItem.message,
            assignmentTypeItem.allocationType,
            additionalInfoItem.namesTypes.contains(AdditionalInfoType.Outsource),
            additionalInfoItem.namesTypes.contains(AdditionalInfoType.ReportedByGuest),
            photosItem.userFiles,
            photosItem.newFiles,
            localFileChange
        )
    }

    override fun onAttachmentsAdded(uris: List<Uri>) {
        // map runs add for every URI before any checks the results, so all URIs are added. Any is
        // not used alone because it would stop at the first success. If nothing new was added,
        // including for an empty list, nothing refreshes.
        if (uris.map { photosItem.newFiles.add(it) }.any { it }) {
            makeButtonFull(BottomButtonType.Attachment)
            addOrChangeItem(photosItem)
            notifyConfirmButton()
        }
    }

    override fun onVoiceInput(text: String) {
        // Voice text replaces the whole message rather than appending to it.
        taskMessageItem.message = text
        recyclerView.scrollToPosition(adapter.getAdapterPosition(taskMessageItem))
        addOrChangeItem(taskMessageItem)
        notifyConfirmButton()
    }

    private fun spacesSubscribe() {
        // The whole space list is replaced. The rooms row stays in the list even when empty, and
        // only its button reflects emptiness.
        selectSpacesDisposable = selectSpacesRelay.subscribe {
            taskRoomsItem.spaceWrappers.clear()
            taskRoomsItem.spaceWrappers.addAll(it)
            addOrChangeItem(taskRoomsItem)
            refreshBottomButton(BottomButtonType.Rooms, taskRoomsItem.spaceWrappers.isNotEmpty())
            notifyConfirmButton()
        }
    }

    private fun codesSubscribe() {
        selectCodeDisposable = selectCodeRelay.subscribe {
            // Each new code fills the code button and re-binds the row.
            taskCodeItem.code = it
            makeButtonFull(BottomButtonType.Code)
            addOrChangeItem(taskCodeItem)
            notifyConfirmButton()
        }
    }

    private fun usersSubscribe() {
        selectUsersDisposable = selectUsersRelay.subscribe { users ->
            usersItem.users.clear()
            usersItem.users.addAll(users)
            // An empty selection removes the users row, while a non-empty one adds or re-binds it.
            if (usersItem.users.isEmpty()) {
                removeItem(usersItem)
            }
            else {
                addOrChangeItem(usersItem)
            }
            refreshBottomButton(BottomButtonType.Users, usersItem.users.isNotEmpty())
            notifyConfirmButton()
        }
    }

    fun completeEntry() {
        // RESULT_OK with the file flag, which ResultContract.parseResult turns into its Boolean.
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_LOCAL_FILE_CHANGES, localFileChange))
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the sheet state plus, for each item with a state key, its own bundle with a flag
        // recording whether it was in the list.
        outState.putInt(EXTRA_ADD_LOFO_BOTTOM_SHEET_STATE, bottomSheetBehavior.state)
        val items = adapter.adapterItems.toList()
        inputMapping.onEach { (_, item) ->
            item.savedInstanceStateKey?.let { key ->
                val bundle = Bundle()
                item.onSaveInstanceState(bundle)
                bundle.putBoolean(EXTRA_ADAPTER_ITEM_VISIBLE, items.contains(item))
                outState.putBundle(key, bundle)
            }
        }
    }

    fun restoreItems(assignment: Assignment?, savedInstanceState: Bundle) {
        // Every item with a saved bundle restores its state, but only those flagged visible go
        // back into the list. The photos item is then refilled from the assignment.
        adapter.set(
            inputMapping.values.mapNotNull { item ->
                item.savedInstanceStateKey?.let {
                    savedInstanceState.getBundle(it)?.let { bundle ->
                        item.onRestoreInstanceState(bundle)
                        if (item is TaskPhotosItem) fillPhotosItem(item, assignment)
                        if (bundle.getBoolean(EXTRA_ADAPTER_ITEM_VISIBLE, false)) {
                            item
                        } else null
                    }
                }
            }.sortedBy { it.sortOrder }
        )
        // After the list is set, the same steps as in showInitialItems follow: attach, refresh
        // buttons, check confirm and subscribe the relays.
        recyclerView.adapter = adapter
        refreshBottomButtons()
        notifyConfirmButton()
        attachmentsSubscribe()
        spacesSubscribe()
        codesSubscribe()
        usersSubscribe()
    }

    fun showInitialItems(data: AddTaskPresenter.AssignmentData) {
        taskRoomsItem.spaceWrappers.clear()
        data.spaceWrappers?.let {
            taskRoomsItem.spaceWrappers.addAll(it)
        }

        usersItem.users.clear()
        data.userNamesIds?.let { usersItem.users.addAll(it) }

        taskCodeItem.code = data.codeItem
        // The assignment's priority is used when its value maps to a known priority. Otherwise, or
        // with no assignment, the type's default applies.
        taskCodeItem.priority = data.assignment?.let { AssignmentPriority.findFromValue(it.priority) }
            ?: presenter.getDefaultPriority(taskType)

        taskMessageItem.message = data.assignment?.message

        taskDatesItem.dateDue = data.assignment?.due
        taskDatesItem.dateFuture = data.assignment?.show_in_future
        taskDatesItem.repeating = data.assignment?.repeatingData

        additionalInfoItem.namesTypes.clear()
        // Tags are turned back into entries: ReportedByGuest and OutSource each add one entry when
        // present.
        if (data.assignment?.tags?.contains(AssignmentTag.ReportedByGuest.value) == true) {
            additionalInfoItem.namesTypes.add(AdditionalInfoType.ReportedByGuest)
        }

        if (data.assignment?.tags?.contains(AssignmentTag.OutSource.value) == true) {
            additionalInfoItem.namesTypes.add(AdditionalInfoType.Outsource)
        }

        fillPhotosItem(photosItem, data.assignment)

        // The presenter decides which InputTypes are visible. Types without an item in
        // inputMapping are dropped.
        adapter.set(
            data.items.mapNotNull { inputMapping[it] }.sortedBy { it.sortOrder }
        )
        // The adapter is attached only now, after the items are filled. The relays subscribe last
        // and replay any picker result that arrived earlier.
        recyclerView.adapter = adapter
        refreshBottomButtons()
        notifyConfirmButton()
        attachmentsSubscribe()
        spacesSubscribe()
        codesSubscribe()
        usersSubscribe()
    }

    override fun onDestroy() {
        selectSpacesDisposable?.dispose()
        selectSpacesDisposable = null

        selectCodeDisposable?.dispose()
        selectCodeDisposable = null

        selectUsersDisposable?.dispose()
        selectUsersDisposable = null

        // Disposed before detaching the presenter, so no relay callback reaches the items
        // afterwards.
        attachmentsDispose()

        presenter.detachView()
        super.onDestroy()
    }

    // Repaints every button from current item state. Priority and Type always show as full, and
    // Users is disabled when reassigning is not allowed.
    private fun refreshBottomButtons() {
        refreshBottomButton(BottomButtonType.Rooms, taskRoomsItem.spaceWrappers.isNotEmpty())
        refreshBottomButton(BottomButtonType.Code, taskCodeItem.code != null)
        refreshBottomButton(BottomButtonType.Priority, true)
        refreshBottomButton(BottomButtonType.Message, !taskMessageItem.message.isNullOrEmpty())
        refreshBottomButton(BottomButtonType.Users, usersItem.users.isNotEmpty(), canReassignUsers())
        refreshBottomButton(BottomButtonType.Attachment, photosItem.userFiles.isNotEmpty() || photosItem.uploadingFiles.isNotEmpty() || photosItem.newFiles.isNotEmpty())
        refreshBottomButton(BottomButtonType.DueDate, taskDatesItem.dateDue != null)
        refreshBottomButton(BottomButtonType.FutureDate, taskDatesItem.dateFuture != null)
        refreshBottomButton(BottomButtonType.ReportedByGuest, additionalInfoItem.namesTypes.contains(AdditionalInfoType.ReportedByGuest))
        refreshBottomButton(BottomButtonType.OutsourceNeeded, additionalInfoItem.namesTypes.contains(AdditionalInfoType.Outsource))
        refreshBottomButton(BottomButtonType.Type, true)
    }

    internal fun notifyConfirmButton() {
        if (hasDataChanges()) {
            // hasChanged is false, so an already visible confirm row is not re-bound on every
            // keystroke.
            addOrChangeItem(confirmButton, false)
        }
        else {
            removeItem(confirmButton)
        }
    }

    // A disabled state wins over the filled state. For example, users present with enabled false
    // still gives a gray button.
    private fun refreshBottomButton(type: BottomButtonType, contains: Boolean, enabled: Boolean = true) {
        if (!enabled) {
            disableButton(type)
        }
        else if (contains) {
            makeButtonFull(type)
        }
        else {
            makeButtonEmpty(type)
        }
    }

    // Does nothing when the type has no view among the visible buttons.
    internal fun makeButtonFull(type: BottomButtonType) {
        containerButtons
            .findViewById<View>(type.id)
            ?.findViewById<ImageView>(R.id.button_image)
            ?.run {
                setBackgroundResource(R.drawable.bg_circle_stroke_full)
                setImageTintRes(R.color.white)
            }
    }

    internal fun makeButtonEmpty(type: BottomButtonType) {
        containerButtons
            .findViewById<View>(type.id)
            ?.findViewById<ImageView>(R.id.button_image)
            ?.run {
                setBackgroundResource(R.drawable.bg_circle_stroke)
                setImageTintRes(R.color.primary)
            }
    }

    // Grays the icon, its background tint and the label, and disables clicks on the button view.
    private fun disableButton(type: BottomButtonType) {
        containerButtons.findViewById<View>(type.id)?.run {
            isEnabled = false
            findViewById<ImageView>(R.id.button_image)?.run {
                setBackgroundResource(R.drawable.bg_circle_stroke)
                setBackgroundTintRes(R.color.gray_bright)
                setImageTintRes(R.color.gray_bright)
            }
            findViewById<TextView>(R.id.button_text)?.run {
                setTextColorRes(R.color.gray_bright)
            }
        }
    }

    // New assignments always allow choosing users. In edit mode the answer comes from
    // UserAssignmentSettings for this type.
    internal fun canReassignUsers() : Boolean {
        return (!isEditing || (isEditing && UserAssignmentSettings.canReassign(taskType)))
    }

    companion object {
        const val EXTRA_ADD_LOFO_BOTTOM_SHEET_STATE = "add_lofo_bottom_sheet_state"
        const val EXTRA_ASSIGNMENT_ID = "EXTRA_ASSIGNMENT_ID"
        const val EXTRA_DOCUMENT_REFERENCE_ID = "EXTRA_DOCUMENT_REFERENCE_ID"
        const val EXTRA_SPACE_ID = "EXTRA_SPACE_ID"
        const val EXTRA_LOCAL_FILE_CHANGES = "EXTRA_LOCAL_FILE_CHANGES"
        const val EXTRA_IS_VIA_SPACE = "EXTRA_IS_VIA_SPACE"
        const val EXTRA_ADAPTER_ITEM_VISIBLE = "adapter_item_visible"
        /**
         * Sentinels returned by getLongExtra when no id was sent. The lazy id properties map them
         * to null.
         */
        const val NO_ASSIGNMENT_ID = -1L
        const val NO_SPACE_ID = -1L
        const val TASK_TYPE = "taskType"
        const val CONFIRM_SAVE_DIALOG = "confirm_save_dialog"

        /**
         * Starts with a fade in and out, and never passes a document reference id.
         */
        fun start(
            context: Context,
            assignmentType: AssignmentType,
            assignmentId: Long? = null,
            spaceId: Long? = null,
            isViaSpace: Boolean = false
        ) {
            context.startActivity(
                getIntent(
                    context,
                    assignmentType,
                    assignmentId = assignmentId,
                    spaceId = spaceId,
                    isViaSpace = isViaSpace
                ),
                ActivityOptions.makeCustomAnimation(context, android.R.anim.fade_in, android.R.anim.fade_out).toBundle()
            )
        }

        /**
         * Only non-null ids are put, so absent extras fall back to the -1 sentinels or null when
         * read.
         */
        private fun getIntent(
            context: Context,
            type: AssignmentType,
            documentReferenceId: String? = null,
            assignmentId: Long? = null,
            spaceId: Long?,
            isViaSpace: Boolean
        ) = Intent(context, AddTaskActivity::class.java).apply {
            documentReferenceId?.let { putExtra(EXTRA_DOCUMENT_REFERENCE_ID, it) }
            assignmentId?.let { putExtra(EXTRA_ASSIGNMENT_ID, it) }
            spaceId?.let { putExtra(EXTRA_SPACE_ID, it) }
            putExtra(EXTRA_IS_VIA_SPACE, isViaSpace)
            putExtra(TASK_TYPE, type)
        }
    }

    // parseResult returns the local file change flag on RESULT_OK with an intent, and null
    // otherwise, as for a cancel.
    class ResultContract : ActivityResultContract<IntentParams, Boolean?>() {
        override fun createIntent(context: Context, input: IntentParams): Intent {
            return getIntent(context, input.assignmentType, input.documentReferenceId, input.assignmentId, input.spaceId, input.isViaSpace)
        }
        override fun parseResult(resultCode: Int, intent: Intent?): Boolean? {
            return if (resultCode == Activity.RESULT_OK && intent != null) intent.getBooleanExtra(EXTRA_LOCAL_FILE_CHANGES, false) else null
        }
    }

}
