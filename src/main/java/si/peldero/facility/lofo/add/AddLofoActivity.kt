/*
 * Edits one lost and found report, new or existing, as a list of input items plus a bottom sheet
 * of buttons that add or open them. onFirestoreInitialed asks the presenter for the report, which
 * comes back through showData or, given saved state, restoreItems; inputMapping turns input types
 * into items. Each edit goes through addOrChangeItem or removeItem and then notifyConfirmButton,
 * so the confirm row shows only while hasDataChanges holds. Clicks first collapse the sheet
 * through hideKeyboardAndBottomView, and pickers return through activity result launchers. Confirm
 * passes the fields to updateLofo or sendNewLofo.
 */
package si.peldero.facility.lofo.add

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.Timestamp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mikepenz.fastadapter.adapters.FastItemAdapter
import com.mikepenz.fastadapter.diff.FastAdapterDiffUtil
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import si.peldero.common.models.InputType
import si.peldero.common.models.LoFoModel
import si.peldero.common.models.LofoBottomButtonType
import si.peldero.common.models.LofoInputType
import si.peldero.common.models.LofoType
import si.peldero.common.models.SpaceWrapper
import si.peldero.common.models.UserFile
import si.peldero.common.models.common.AnalyticsKeys
import si.peldero.common.models.common.PhotoFile
import si.peldero.common.preferences.getSelectedFacilityId
import si.peldero.common.preferences.getUserId
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.deleteFile
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.BaseEditActivity
import si.peldero.facility.common.dialog.FlexMessageDialog
import si.peldero.facility.common.fastadapter.AbstractSortableItem
import si.peldero.facility.common.fastadapter.CommonMarginItem
import si.peldero.facility.gallery.GalleryActivity
import si.peldero.facility.lofo.add.categories.LofoCategoriesActivity
import si.peldero.facility.lofo.add.guest.LofoGuestsActivity
import si.peldero.facility.lofo.add.spaces.LofoSpacesActivity
import si.peldero.facility.tasks.add.BottomButton
import si.peldero.facility.tasks.add.ButtonRowHolder
import si.peldero.facility.tasks.add.items.ConfirmButtonItem
import si.peldero.facility.tasks.add.items.TaskPhotosItem
import si.peldero.facility.util.dip
import si.peldero.facility.util.hideKeyboard
import si.peldero.facility.util.setImageTintRes
import si.peldero.facility.util.showMessageDialog
import si.peldero.facility.util.showSaveDiscardChangesDialog
import si.peldero.network.upload.FileRequestData

/**
 * The activity is the presenter's view, the confirm row's click listener and the date dialog's
 * listener, so all three call straight back into it.
 */
class AddLofoActivity : BaseEditActivity(),
    AddLofoContractView,
    ConfirmButtonItem.ConfirmedClickedListener,
    LofoDateDialog.Listener
{
    @Inject
    lateinit var presenter: AddLofoPresenter

    // Set on confirm so a back press leaves without the unsaved-changes dialog; showEntryError
    // clears it again when saving fails.
    private var confirmed = false
    // Turns true once files are added or an upload is removed. On update it is sent as customType,
    // and both result paths put it in EXTRA_LOCAL_FILE_CHANGES.
    internal var localFileChange = false

    // Collects uploads removed in the photos item until confirm applies them.
    internal val tempRemovedUploads = mutableListOf<FileRequestData>()

    // Falls back to LOST when the extra is missing or is not a LofoType.
    private val lofoType: LofoType by lazy {
        intent.getSerializableExtra(EXTRA_LOFO_TYPE) as? LofoType ?: LofoType.LOST
    }

    private val documentReferenceId: String? by lazy {
        intent.getStringExtra(EXTRA_DOCUMENT_REFERENCE_ID)
    }

    // Editing depends only on a document id being present; the update path in onConfirmClicked
    // also needs presenter.originLoFoModel.
    private val isEditing by lazy { documentReferenceId != null }

    override val layoutId = R.layout.activity_add_lofo

    internal val recyclerView: RecyclerView by lazy { findViewById(R.id.list) }
    private val bottomSheet by lazy { findViewById<ViewGroup>(R.id.bottom_sheet) }
    private val iconCloseBottomSheet by lazy { findViewById<View>(R.id.icon_close_bottom_sheet) }
    private val containerIconBottomSheet by lazy { findViewById<View>(R.id.container_icon_bottom_sheet) }
    private val containerButtons by lazy { findViewById<LinearLayout>(R.id.container_button_list) }
    // Lazy, so bottom_sheet is first looked up when setupBottomSheet uses it, after the layout is
    // set.
    private val bottomSheetBehavior by lazy { BottomSheetBehavior.from(bottomSheet) }
    // One instance is added in onStart and removed in onStop; it also holds the block that waits
    // for the sheet to collapse.
    private val bottomSheetBehaviorCallback by lazy { BottomSheetListener() }

    internal val adapter by lazy { FastItemAdapterFactory() }

    private val lofoRoomItem by lazy {
        LofoRoomItem(LofoInputType.Rooms, title = TranslationUtil.getString(this, R.string.assigned_spaces))
    }
    private val lofoStorageItem by lazy {
        LofoStorageItem(LofoInputType.Storage, title = TranslationUtil.getString(this, R.string.storage))
    }
    private val lofoCategoryItem by lazy { LofoCategoryItemFactory() }
    // Built through its factory, which wires this activity's speech and text-change callbacks into
    // the item.
    internal val lofoDescriptionItem by lazy { LofoDescriptionItemFactory(this)() }
    internal val lofoModelItem by lazy { LofoModelItemFactory(this)() }
    private val lofoGuestItem by lazy {
        LofoGuestItem(LofoInputType.Guest, title = TranslationUtil.getString(this, R.string.guest))
    }
    private val lofoDateItem by lazy {
        LofoDateItem(LofoInputType.LofoDate, onDateClicked = LofoDateItemDateClick(this))
    }
    // The factory is kept because PhotoRemoveAction needs it on confirm; photosItem is the one
    // instance it builds here.
    private val photosItemFactory by lazy { PhotosItemLambda(this) }
    private val photosItem by lazy { photosItemFactory() }
    private val confirmButton by lazy { ConfirmButtonItem(this, LofoInputType.Confirm.ordinal) }
    private val marginItem by lazy { CommonMarginItem(dip(390), LofoInputType.Margin.ordinal) }

    // Links each input type to its item: turns the presenter's item list into adapter items and
    // drives save and restore.
    private val inputMapping: Map<LofoInputType, AbstractSortableItem<*>> by lazy {
        // An input type with no entry here is dropped by the mapNotNull in showData and never
        // appears.
        mapOf(
            LofoInputType.Rooms to lofoRoomItem,
            LofoInputType.Guest to lofoGuestItem,
            LofoInputType.Attachments to photosItem,
            LofoInputType.LofoCategory to lofoCategoryItem,
            LofoInputType.LofoDescription to lofoDescriptionItem,
            LofoInputType.Storage to lofoStorageItem,
            LofoInputType.Model to lofoModelItem,
            LofoInputType.LofoDate to lofoDateItem,
            LofoInputType.Confirm to confirmButton,
            LofoInputType.Margin to marginItem
        )
    }

    // Only the types returned by getVisibleBottomButtons for this report type get a view; for the
    // others makeButtonFull and makeButtonEmpty find no view and do nothing.
    private val bottomButtonMapping by lazy {
        mapOf(
            LofoBottomButtonType.Rooms to BottomButton(LofoBottomButtonType.Rooms.id,
                TranslationUtil.getString(this, R.string.choose_room), R.drawable.ic_menu_rooms, BottomButtonRoomsClick(this)),
            LofoBottomButtonType.LofoCategory to BottomButton(LofoBottomButtonType.LofoCategory.id,
                TranslationUtil.getString(this, R.string.category), R.drawable.ic_category, BottomButtonCategoryClick(this)),
            LofoBottomButtonType.Photo to BottomButton(LofoBottomButtonType.Photo.id,
                TranslationUtil.getString(this, R.string.add_photo_or_video), R.drawable.ic_photos_card, BottomButtonAttachmentClick(this)),
            LofoBottomButtonType.LofoGuest to BottomButton(LofoBottomButtonType.LofoGuest.id,
                TranslationUtil.getString(this, R.string.guest), R.drawable.ic_person_empty, BottomButtonGuestClick(this)),
            LofoBottomButtonType.LofoModel to BottomButton(LofoBottomButtonType.LofoModel.id,
                TranslationUtil.getString(this, R.string.model), R.drawable.ic_brand, BottomButtonModelClick(this)),
            LofoBottomButtonType.LofoDescription to BottomButton(LofoBottomButtonType.LofoDescription.id,
                TranslationUtil.getString(this, R.string.description), R.drawable.ic_description, BottomButtonMessageClick(this)),
            LofoBottomButtonType.LofoStorage to BottomButton(LofoBottomButtonType.LofoStorage.id,
                TranslationUtil.getString(this, R.string.storage), R.drawable.ic_storage, BottomButtonStorageClick(this)),
            LofoBottomButtonType.LofoDate to BottomButton(LofoBottomButtonType.LofoDate.id,
                TranslationUtil.getString(this, R.string.date), R.drawable.ic_due_date, BottomButtonDateClick(this))
        )
    }

    // Serves both the rooms picker and the storage picker; isTypeStorage in the result says which
    // list to replace.
    private val selectSpaces = registerForActivityResult(LofoSpacesActivity.ResultContract()) { result ->
        result ?: return@registerForActivityResult
        val item = if (result.isTypeStorage) lofoStorageItem.spaceWrappers else lofoRoomItem.spaceWrappers
        // The list is replaced, not merged. A null selectedSpaces empties it and its button, but
        // the item is still added or kept in the list.
        item.clear()
        result.selectedSpaces?.let { item.addAll(it) }
        if (result.isTypeStorage) {
            addOrChangeItem(lofoStorageItem)
            refreshBottomButton(LofoBottomButtonType.LofoStorage, item.isNotEmpty())
        } else {
            addOrChangeItem(lofoRoomItem)
            refreshBottomButton(LofoBottomButtonType.Rooms, item.isNotEmpty())
        }
        notifyConfirmButton()
    }

    private val selectCategory = registerForActivityResult(LofoCategoriesActivity.ResultContract()) { category ->
        category ?: return@registerForActivityResult
        // This picker never clears the category, because a null result returns early, so the
        // button always ends full.
        lofoCategoryItem.category = category
        addOrChangeItem(lofoCategoryItem)
        makeButtonFull(LofoBottomButtonType.LofoCategory)
        notifyConfirmButton()
    }

    private val selectGuests = registerForActivityResult(LofoGuestsActivity.ResultContract()) { guests ->
        guests ?: return@registerForActivityResult
        // The report has one owner, so the first selected guest is taken.
        lofoGuestItem.guestInfo = guests.firstOrNull()
        // An empty selection removes the guest row, and removeItem empties its bottom button.
        if (lofoGuestItem.guestInfo == null) removeItem(lofoGuestItem) else addOrChangeItem(lofoGuestItem)
        refreshBottomButton(LofoBottomButtonType.LofoGuest, lofoGuestItem.guestInfo != null)
        notifyConfirmButton()
    }

    // Added in onFirestoreInitialed, so back presses before that point are not handled by this
    // callback.
    private val callback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // After confirm, or with no changes, back leaves with RESULT_CANCELED; otherwise the
            // save or discard dialog decides in onMessageDialogResult.
            if (confirmed || !hasDataChanges()) {
                discardChanges()
            } else if (!isFinishing) {
                supportFragmentManager.showSaveDiscardChangesDialog(CONFIRM_SAVE_DIALOG, R.string.warning, R.string.changes_not_saved)
            }
        }
    }

    override fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
        // Attached right after injection, before onFirestoreInitialed asks the presenter for data.
        presenter.attachView(this)
    }

    override fun onFirestoreInitialed(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        onBackPressedDispatcher.addCallback(this, callback)

        title = TranslationUtil.getString(this, lofoType.titleResId)

        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        setupBottomSheet(savedInstanceState)
        // The buttons must exist before showItems calls refreshBottomButtons, which finds them by
        // id in containerButtons.
        setupBottomButtons(AddLofoPresenter.getVisibleBottomButtons(lofoType))

        // The description and model items have no branch here; every click is reported as consumed
        // by returning true.
        adapter.onClickListener = { _, _, item, _ ->
            when (item) {
                is LofoRoomItem -> onRoomsClicked()
                is LofoStorageItem -> onStorageClicked()
                is LofoCategoryItem -> onCategoryClicked()
                is LofoGuestItem -> onGuestClicked()
                is LofoDateItem -> onDateClicked()
                is TaskPhotosItem -> onAttachmentClicked()
                is ConfirmButtonItem -> onConfirmClicked()
            }
            true
        }

        // The saved state is passed on because restoreItems, one of the presenter's answers,
        // rebuilds the list from it.
        presenter.getLofoData(documentReferenceId, TranslationUtil.getString(this, R.string.unknown), savedInstanceState)
    }

    override fun onStart() {
        // Registered before super.onStart and removed in onStop, so the icon rotation and any
        // pending block follow the sheet only while started.
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetBehaviorCallback)
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        // Rechecks the file uris each time the screen resumes, such as after returning from a
        // picker or the gallery.
        presenter.checkFileUris()
    }

    override fun onStop() {
        bottomSheetBehavior.removeBottomSheetCallback(bottomSheetBehaviorCallback)
        super.onStop()
    }

    override fun onDestroy() {
        attachmentsDispose()
        presenter.detachView()
        super.onDestroy()
    }

    override fun onMessageDialogResult(tag: String, resultOption: FlexMessageDialog.Option, additionalArgs: Bundle?, result: Bundle) {
        if (tag == CONFIRM_SAVE_DIALOG) {
            when (resultOption) {
                // SAVE runs the same path as tapping the confirm row.
                FlexMessageDialog.Option.SAVE -> onConfirmClicked()
                FlexMessageDialog.Option.DISCARD_CHANGES -> {
                    // Discarding deletes the newly picked files before leaving; files already on
                    // the report are not touched.
                    photosItem.newFiles.forEach { it.deleteFile(this) }
                    discardChanges()
                }
                else -> {}
            }
        }
    }

    // Every item is filled first, visible or not, so hidden items keep their values for
    // hasDataChanges and for a later add.
    override fun showData(data: LofoData) {
        lofoRoomItem.spaceWrappers.clear()
        data.spaceWrappers?.let { lofoRoomItem.spaceWrappers.addAll(it) }
        lofoStorageItem.spaceWrappers.clear()
        data.storageSpaceWrappers?.let { lofoStorageItem.spaceWrappers.addAll(it) }
        lofoGuestItem.guestInfo = data.guestInfo
        lofoCategoryItem.category = data.categoryItem
        lofoDescriptionItem.description = data.lofo?.description
        lofoModelItem.model = data.lofo?.model
        lofoDateItem.date = data.lofo?.lofoTimestamp
        fillPhotosItem(photosItem, data.lofo)

        // data.items decides which rows are shown; for example, Rooms and LofoDate become the room
        // and date items, ordered by sortOrder.
        adapter.set(data.items.mapNotNull { inputMapping[it] }.sortedWith(SpecialSortOrderComparator()))
        showItems()
    }

    // Each item with a savedInstanceStateKey restores itself from its own bundle, and it rejoins
    // the list only if that bundle marks it visible.
    override fun restoreItems(lofo: LoFoModel?, savedInstanceState: Bundle) {
        adapter.set(
            inputMapping.values.mapNotNull { item ->
                item.savedInstanceStateKey?.let { key ->
                    savedInstanceState.getBundle(key)?.let { bundle ->
                        item.onRestoreInstanceState(bundle)
                        // After the item's own restore, its userFiles and uploadingFiles are
                        // rebuilt from the report; newFiles keeps its restored content.
                        if (item is TaskPhotosItem) fillPhotosItem(item, lofo)
                        if (bundle.getBoolean(EXTRA_ADAPTER_ITEM_VISIBLE, false)) item else null
                    }
                }
            }.sortedWith(AddLofoActivityRestoreItemsComparator())
        )
        showItems()
    }

    // The shared end of showData and restoreItems. The adapter is attached only at this point,
    // then the buttons and the confirm row are synced and attachment updates start.
    private fun showItems() {
        recyclerView.adapter = adapter
        refreshBottomButtons()
        notifyConfirmButton()
        attachmentsSubscribe()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so setupBottomSheet can bring the sheet back in the same state.
        outState.putInt(EXTRA_ADD_LOFO_BOTTOM_SHEET_STATE, bottomSheetBehavior.state)
        // A snapshot of the visible items marks each bundle visible or not. Items without a
        // savedInstanceStateKey are skipped and so are absent after restoreItems.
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

    // Only image and video files are shown; pending uploads of this report are added.
    private fun fillPhotosItem(photosItem: TaskPhotosItem, lofo: LoFoModel?) {
        val lofoFiles = lofo?.userfiles
            ?.filter { it.type == UserFile.Type.IMAGE.type || it.type == UserFile.Type.VIDEO.type } ?: listOf()
        // Files the presenter reports as removed uploads are subtracted; for example, files [a, b,
        // c] with b returned become [a, c].
        val filesToRemove = presenter.removeUploadedFiles(lofoFiles)
        photosItem.userFiles.clear()
        photosItem.userFiles.addAll(lofoFiles.minus(filesToRemove))
        photosItem.uploadingFiles.clear()
        // Pending uploads are looked up by the report's document id; with lofo null, as for a new
        // report, the list stays empty.
        lofo?.let { photosItem.uploadingFiles.addAll(presenter.getFileRequestData(it.documentReference.id)) }
    }

    // Only the first wrapper counts as the selected room or storage; save, change checks and the
    // guest picker ignore the rest.
    private val selectedSpace get() = lofoRoomItem.spaceWrappers.firstOrNull()
    private val selectedStorageSpace get() = lofoStorageItem.spaceWrappers.firstOrNull()

    // A Normal room passes its id and a Custom room its title, while storage counts only as
    // Normal. The last argument is true when no document id was given.
    private fun hasDataChanges(): Boolean = presenter.hasChanges(
        lofoCategoryItem.category?.id,
        (selectedSpace as? SpaceWrapper.Normal)?.id,
        (selectedStorageSpace as? SpaceWrapper.Normal)?.id,
        (selectedSpace as? SpaceWrapper.Custom)?.title,
        lofoGuestItem.guestInfo,
        lofoDateItem.date,
        lofoDescriptionItem.description,
        lofoModelItem.model,
        photosItem.userFiles.toSet(),
        photosItem.newFiles,
        !isEditing
    )

    override fun onConfirmClicked() {
        // All save work waits until the bottom sheet is collapsed.
        hideKeyboardAndBottomView {
            confirmed = true
            // Uploads removed in the photos item are dropped only now, on confirm.
            tempRemovedUploads.forEach(PhotoRemoveAction(photosItemFactory))
            // Any newly added file also marks a local file change, even when no upload was
            // removed.
            localFileChange = localFileChange || photosItem.newFiles.isNotEmpty()
            val userId = sharedPreferences.getUserId()
            val customSpace = (selectedSpace as? SpaceWrapper.Custom)?.title
            val spaceId = (selectedSpace as? SpaceWrapper.Normal)?.id
            val storageSpaceId = (selectedStorageSpace as? SpaceWrapper.Normal)?.id
            val origin = presenter.originLoFoModel
            // When an edit has no loaded origin, a new report is sent instead.
            if (isEditing && origin != null) {
                // The date falls back to the origin's report date and then to its creation time.
                presenter.updateLofo(
                    origin,
                    lofoGuestItem.guestInfo,
                    customSpace,
                    lofoDescriptionItem.description,
                    lofoCategoryItem.category?.id,
                    spaceId,
                    storageSpaceId,
                    userId,
                    lofoDateItem.date ?: origin.lofoTimestamp ?: origin.created,
                    lofoType,
                    lofoModelItem.model,
                    photosItem.userFiles.toSet(),
                    photosItem.newFiles.toSet(),
                    customType = localFileChange
                )
            } else {
                // A new report without a picked date is dated now, and the facility comes from the
                // saved selection.
                presenter.sendNewLofo(
                    customSpace,
                    lofoGuestItem.guestInfo,
                    lofoDescriptionItem.description,
                    sharedPreferences.getSelectedFacilityId(),
                    lofoCategoryItem.category?.id,
                    userId,
                    spaceId,
                    storageSpaceId,
                    userId,
                    lofoDateItem.date ?: Timestamp.now(),
                    lofoType,
                    lofoModelItem.model,
                    photosItem.newFiles.toSet()
                )
            }
        }
    }

    override fun entryCompleted() {
        // RESULT_OK carries the file-change flag so the caller can tell whether files changed.
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_LOCAL_FILE_CHANGES, localFileChange))
        finish()
    }

    override fun showEntryError(@StringRes resId: Int) {
        // A dialog cannot be shown while finishing, so the error is recorded to Crashlytics
        // instead.
        if (!isFinishing) {
            // A later back press asks about unsaved changes again.
            confirmed = false
            // The tag differs from CONFIRM_SAVE_DIALOG, so onMessageDialogResult ignores this
            // dialog's result.
            supportFragmentManager.showMessageDialog("missing_field_dialog", R.string.Missing_information, resId)
        } else {
            FirebaseCrashlytics.getInstance().recordException(Throwable("Can not show dialog. Activity is finishing. $this"))
        }
    }

    override fun showError(throwable: Throwable) {
        recordNonFatalException(throwable)
    }

    // Always logged as a confirm-button lost and found event; LogAnalyticsEventParams adds the
    // report type.
    override fun logAnalyticsEvent(action: AnalyticsKeys.Action, type: LofoType) {
        (application as FacilityApplication).logAnalyticsEvent(
            action,
            AnalyticsKeys.Type.LOST_AND_FOUND,
            AnalyticsKeys.SubType.CONFIRM_BUTTON,
            LogAnalyticsEventParams(type)
        )
    }

    private fun discardChanges() {
        // The flag is sent even on cancel, so the caller learns of file changes made before
        // leaving.
        setResult(Activity.RESULT_CANCELED, Intent().putExtra(EXTRA_LOCAL_FILE_CHANGES, localFileChange))
        finish()
    }

    override fun onAttachmentsAdded(uris: List<Uri>) {
        // map is used instead of any so that every uri is added before the check; any would stop
        // at the first add that returned true. The row and confirm state update only if some add
        // returned true.
        if (uris.map { photosItem.newFiles.add(it) }.any { it }) {
            addOrChangeItem(photosItem)
            notifyConfirmButton()
        }
    }

    override fun onVoiceInput(voiceInput: String) {
        // Voice input replaces the whole description; it does not append to it.
        lofoDescriptionItem.description = voiceInput
        addOrChangeItem(lofoDescriptionItem)
        // The item is added before scrolling so it has a position to scroll to.
        recyclerView.scrollToPosition(adapter.getAdapterPosition(lofoDescriptionItem))
        makeButtonFull(LofoBottomButtonType.LofoDescription)
        notifyConfirmButton()
    }

    override fun onDateSelected(dueDate: Timestamp) {
        // The picked date replaces any earlier one and fills the date button.
        lofoDateItem.date = dueDate
        addOrChangeItem(lofoDateItem)
        makeButtonFull(LofoBottomButtonType.LofoDate)
        notifyConfirmButton()
    }

    internal fun onRoomsClicked() {
        hideKeyboardAndBottomView {
            // The picker opens with the current selection; false marks the rooms list, and
            // onStorageClicked passes true for storage.
            selectSpaces.launch(LofoSpacesActivity.IntentParams(lofoRoomItem.spaceWrappers.toList(), false))
        }
    }

    internal fun onStorageClicked() {
        hideKeyboardAndBottomView {
            selectSpaces.launch(LofoSpacesActivity.IntentParams(lofoStorageItem.spaceWrappers.toList(), true))
        }
    }

    internal fun onCategoryClicked() {
        hideKeyboardAndBottomView { selectCategory.launch(lofoCategoryItem.category) }
    }

    internal fun onGuestClicked() {
        hideKeyboardAndBottomView {
            // The guest picker gets the selected Normal room's id, or null for a Custom room or
            // none, plus the current guest if there is one.
            selectGuests.launch(LofoGuestsActivity.IntentParams(
                (selectedSpace as? SpaceWrapper.Normal)?.id,
                listOfNotNull(lofoGuestItem.guestInfo)
            ))
        }
    }

    internal fun onAttachmentClicked() {
        hideKeyboardAndBottomView { invokeMediaDialog() }
    }

    internal fun onMessageClicked() {
        hideKeyboardAndBottomView(LofoMessageClickAction(this))
    }

    internal fun onModelClicked() {
        hideKeyboardAndBottomView(LofoModelClickAction(this))
    }

    internal fun onSpeechClicked() {
        hideKeyboardAndBottomView { invokeVoiceInputDialog() }
    }

    internal fun onDateClicked() {
        hideKeyboardAndBottomView {
            // A dialog already under the tag is reused, otherwise a new one is made; if it is
            // already added, another tap does nothing. Its arguments carry the current date, which
            // may be null.
            val dialog = supportFragmentManager.findFragmentByTag("lofo_date_dialog") as? DialogFragment ?: LofoDateDialog()
            if (!dialog.isAdded) {
                dialog.arguments = LofoDateDialog.generateArgs(lofoDateItem.date)
                dialog.show(supportFragmentManager, "lofo_date_dialog")
            }
        }
    }

    internal fun removePhotos() {
        removeItem(photosItem)
    }

    // An absent item is inserted and the list re-sorted; a present one is rebound when changed.
    internal fun addOrChangeItem(item: AbstractSortableItem<*>, hasChanged: Boolean = true) {
        val adapterItems = adapter.adapterItems
        val idx = adapterItems.indexOf(item)
        if (idx < 0) {
            // The new list goes through FastAdapterDiffUtil, which applies only the difference to
            // the shown rows. Adding photos, category or guest also fills its bottom button.
            FastAdapterDiffUtil.set(adapter.itemAdapter, (adapterItems + item).sortedWith(AddOrChangeItemSortOrderComparator()))
            when (item) {
                is TaskPhotosItem -> makeButtonFull(LofoBottomButtonType.Photo)
                is LofoCategoryItem -> makeButtonFull(LofoBottomButtonType.LofoCategory)
                is LofoGuestItem -> makeButtonFull(LofoBottomButtonType.LofoGuest)
            }
        } else if (hasChanged) {
            adapter.notifyAdapterItemChanged(idx)
        }
    }

    private fun removeItem(item: AbstractSortableItem<*>) {
        val adapterItems = adapter.adapterItems
        // Removing an absent item leaves the list unchanged, but its button is still emptied
        // below.
        if (adapterItems.indexOf(item) >= 0) {
            FastAdapterDiffUtil.set(adapter.itemAdapter, adapterItems.filter { it != item })
        }
        // Only photos and guest empty a button here; other rows set their buttons where their
        // values change.
        when (item) {
            is TaskPhotosItem -> makeButtonEmpty(LofoBottomButtonType.Photo)
            is LofoGuestItem -> makeButtonEmpty(LofoBottomButtonType.LofoGuest)
        }
    }

    // The confirm button is in the list only while there are unsaved changes.
    internal fun notifyConfirmButton() {
        // hasChanged false keeps a confirm row that is already shown from being rebound on every
        // keystroke of the text callbacks.
        if (hasDataChanges()) addOrChangeItem(confirmButton, false) else removeItem(confirmButton)
    }

    private fun refreshBottomButtons() {
        // Sets every button from the items' current values, so the buttons match after showData or
        // a restore.
        refreshBottomButton(LofoBottomButtonType.Rooms, lofoRoomItem.spaceWrappers.isNotEmpty())
        refreshBottomButton(LofoBottomButtonType.LofoStorage, lofoStorageItem.spaceWrappers.isNotEmpty())
        refreshBottomButton(LofoBottomButtonType.LofoCategory, lofoCategoryItem.category != null)
        refreshBottomButton(LofoBottomButtonType.LofoGuest, lofoGuestItem.guestInfo != null)
        refreshBottomButton(LofoBottomButtonType.LofoDescription, !lofoDescriptionItem.description.isNullOrEmpty())
        refreshBottomButton(LofoBottomButtonType.LofoModel, !lofoModelItem.model.isNullOrEmpty())
        refreshBottomButton(LofoBottomButtonType.LofoDate, lofoDateItem.date != null)
        // The photo button is full when any of the three file lists has an entry.
        refreshBottomButton(LofoBottomButtonType.Photo,
            photosItem.userFiles.isNotEmpty() || photosItem.uploadingFiles.isNotEmpty() || photosItem.newFiles.isNotEmpty())
    }

    private fun refreshBottomButton(type: LofoBottomButtonType, contains: Boolean) {
        if (contains) makeButtonFull(type) else makeButtonEmpty(type)
    }

    internal fun makeButtonFull(type: LofoBottomButtonType) {
        // A type with no button in this layout finds no view, and nothing happens.
        containerButtons.findViewById<View>(type.id)?.findViewById<ImageView>(R.id.button_image)?.run {
            // Full is a filled circle with a white icon; makeButtonEmpty restores the outlined
            // circle and the primary icon.
            setBackgroundResource(R.drawable.bg_circle_stroke_full)
            setImageTintRes(R.color.white)
        }
    }

    internal fun makeButtonEmpty(type: LofoBottomButtonType) {
        containerButtons.findViewById<View>(type.id)?.findViewById<ImageView>(R.id.button_image)?.run {
            setBackgroundResource(R.drawable.bg_circle_stroke)
            setImageTintRes(R.color.primary)
        }
    }

    // Each inner list becomes one row of buttons.
    private fun setupBottomButtons(lists: List<List<LofoBottomButtonType>>) {
        // For example, [[Rooms, Photo], [LofoDate]] makes a row of two buttons and a row of one;
        // types missing from bottomButtonMapping are dropped.
        lists.forEach { row ->
            ButtonRowHolder(this, row.mapNotNull { bottomButtonMapping[it] }).addToView(containerButtons)
        }
    }

    // Runs the block at once when the bottom sheet is collapsed, otherwise after it collapses.
    private fun hideKeyboardAndBottomView(block: () -> Unit) {
        // The keyboard is always hidden first, even when the block then runs at once.
        hideKeyboard()
        if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
            block()
            return
        }
        // Only the latest block is kept; a second call before the sheet collapses replaces the
        // first.
        bottomSheetBehaviorCallback.setBlock(block)
        showBottomView(false)
    }

    private fun setupBottomSheet(savedInstanceState: Bundle?) {
        // Not hideable, so the sheet can never be swiped into the hidden state.
        bottomSheetBehavior.isHideable = false
        savedInstanceState?.let {
            // Without saved state, the sheet keeps whatever state the behavior starts in.
            bottomSheetBehavior.state = it.getInt(EXTRA_ADD_LOFO_BOTTOM_SHEET_STATE, BottomSheetBehavior.STATE_COLLAPSED)
        }
        containerIconBottomSheet.setOnClickListener {
            // A tap expands the sheet unless it is already expanded, in which case it collapses.
            showBottomView(bottomSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED)
        }
    }

    private fun showBottomView(show: Boolean) {
        bottomSheetBehavior.state = if (show) BottomSheetBehavior.STATE_EXPANDED else BottomSheetBehavior.STATE_COLLAPSED
    }

    inner class BottomSheetListener(private var block: (() -> Unit)? = null) : BottomSheetBehavior.BottomSheetCallback() {

        fun setBlock(block: () -> Unit) {
            this.block = block
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            // slideOffset runs from 0 when collapsed to 1 when expanded, so the icon turns from 0
            // to 180 degrees; halfway, at 0.5, it is turned 90 degrees.
            iconCloseBottomSheet.rotation = slideOffset * 180f
        }

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                // The block runs once and is then cleared, so later collapses do not repeat it.
                block?.let { it() }
                block = null
            }
        }
    }

    companion object {
        const val EXTRA_LOFO_TYPE = "EXTRA_LOFO_TYPE"
        const val EXTRA_DOCUMENT_REFERENCE_ID = "EXTRA_DOCUMENT_REFERENCE_ID"
        const val EXTRA_LOCAL_FILE_CHANGES = "EXTRA_LOCAL_FILE_CHANGES"
        const val EXTRA_ADD_LOFO_BOTTOM_SHEET_STATE = "add_lofo_bottom_sheet_state"
        const val EXTRA_ADAPTER_ITEM_VISIBLE = "adapter_item_visible"
        const val CONFIRM_SAVE_DIALOG = "confirm_save_dialog"

        fun getIntent(context: Context, type: LofoType, documentReferenceId: String?) =
            Intent(context, AddLofoActivity::class.java).apply {
                putExtra(EXTRA_LOFO_TYPE, type)
                // Without an id the extra is left out, so documentReferenceId reads null and
                // isEditing is false.
                documentReferenceId?.let { putExtra(EXTRA_DOCUMENT_REFERENCE_ID, it) }
            }

        /**
         * The result carries EXTRA_LOCAL_FILE_CHANGES; a null document reference id adds a new report.
         */
        fun startFoResult(activity: Activity, requestCode: Int, type: LofoType, documentReferenceId: String?) {
            // The result goes to the given activity's onActivityResult under requestCode.
            activity.startActivityForResult(getIntent(activity, type, documentReferenceId), requestCode)
        }
    }

    /**
     * Holds the activity for as long as the attachment button keeps this callback.
     */
    internal class BottomButtonAttachmentClick(private val activity: AddLofoActivity) : () -> Unit {
        override fun invoke() {
            activity.onAttachmentClicked()
        }
    }

    /**
     * Holds the activity for as long as the category button keeps this callback.
     */
    internal class BottomButtonCategoryClick(private val activity: AddLofoActivity) : () -> Unit {
        override fun invoke() {
            activity.onCategoryClicked()
        }
    }

    /**
     * Uses the same onDateClicked handler as the date item, so both open alike.
     */
    internal class BottomButtonDateClick(private val activity: AddLofoActivity) : () -> Unit {
        override fun invoke() {
            activity.onDateClicked()
        }
    }

    /**
     * Holds the activity for as long as the guest button keeps this callback.
     */
    internal class BottomButtonGuestClick(private val activity: AddLofoActivity) : () -> Unit {
        override fun invoke() {
            activity.onGuestClicked()
        }
    }

    /**
     * Holds the activity for as long as the message button keeps this callback.
     */
    internal class BottomButtonMessageClick(private val activity: AddLofoActivity) : () -> Unit {
        override fun invoke() {
            activity.onMessageClicked()
        }
    }

    /**
     * Holds the activity for as long as the model button keeps this callback.
     */
    internal class BottomButtonModelClick(private val activity: AddLofoActivity) : () -> Unit {
        override fun invoke() {
            activity.onModelClicked()
        }
    }

    /**
     * Holds the activity for as long as the rooms button keeps this callback.
     */
    internal class BottomButtonRoomsClick(private val activity: AddLofoActivity) : () -> Unit {
        override fun invoke() {
            activity.onRoomsClicked()
        }
    }

    /**
     * Holds the activity for as long as the storage button keeps this callback.
     */
    internal class BottomButtonStorageClick(private val activity: AddLofoActivity) : () -> Unit {
        override fun invoke() {
            activity.onStorageClicked()
        }
    }

    /**
     * Uses the same onDateClicked handler as the bottom date button.
     */
    internal class LofoDateItemDateClick(private val activity: AddLofoActivity) : () -> Unit {
        override fun invoke() {
            activity.onDateClicked()
        }
    }

    /**
     * Reaches the activity through the factory, not through its own reference.
     */
    internal class LofoDescriptionSpeechClick(private val owner: LofoDescriptionItemFactory) : () -> Unit {
        override fun invoke() {
            owner.activity.onSpeechClicked()
        }
    }

    // Keeps the description button and the confirm row in step with the text as it is typed.
    internal class LofoDescriptionTextChanged(private val owner: LofoDescriptionItemFactory) : (CharSequence?) -> Unit {
        override fun invoke(it: CharSequence?) {
            // Null and empty both count as empty; whitespace-only text counts as filled.
            if (it == null || it.isEmpty()) {
                owner.activity.makeButtonEmpty(LofoBottomButtonType.LofoDescription)
            } else {
                owner.activity.makeButtonFull(LofoBottomButtonType.LofoDescription)
            }
            // Runs on every change, in both branches, after the button state is set.
            owner.activity.notifyConfirmButton()
        }
    }

    internal class LofoModelTextChanged(private val owner: LofoModelItemFactory) : (CharSequence?) -> Unit {
        override fun invoke(it: CharSequence?) {
            // Null and empty both count as empty; whitespace-only text counts as filled.
            if (it == null || it.isEmpty()) {
                owner.activity.makeButtonEmpty(LofoBottomButtonType.LofoModel)
            } else {
                owner.activity.makeButtonFull(LofoBottomButtonType.LofoModel)
            }
            // Runs on every change, in both branches, after the button state is set.
            owner.activity.notifyConfirmButton()
        }
    }

    // Runs after the sheet collapses: it adds the description row if needed, scrolls to it and
    // then focuses it.
    internal class LofoMessageClickAction(val activity: AddLofoActivity) : () -> Unit {
        override fun invoke() {
            with(activity) {
                // Must run before getAdapterPosition so the item already has an adapter position.
                addOrChangeItem(lofoDescriptionItem)
                recyclerView.scrollToPosition(adapter.getAdapterPosition(lofoDescriptionItem))
                // scrollToPosition lays out later, so focus is deferred 200 ms past it.
                recyclerView.postDelayed(LofoMessageFocusRunnable(this@LofoMessageClickAction), 200L)
            }
        }
    }

    internal class LofoMessageFocusRunnable(private val owner: LofoMessageClickAction) : Runnable {
        override fun run() {
            // Reads lofoDescriptionItem when the runnable runs, not when it was posted.
            owner.activity.lofoDescriptionItem.focusAndShowKeyboard()
        }
    }

    // Does the same steps as LofoMessageClickAction, but for the model row.
    internal class LofoModelClickAction(val activity: AddLofoActivity) : () -> Unit {
        override fun invoke() {
            with(activity) {
                // Must run before getAdapterPosition so the item already has an adapter position.
                addOrChangeItem(lofoModelItem)
                recyclerView.scrollToPosition(adapter.getAdapterPosition(lofoModelItem))
                // scrollToPosition lays out later, so focus is deferred 200 ms past it.
                recyclerView.postDelayed(LofoModelFocusRunnable(this@LofoModelClickAction), 200L)
            }
        }
    }

    internal class LofoModelFocusRunnable(private val owner: LofoModelClickAction) : Runnable {
        override fun run() {
            // Reads lofoModelItem when the runnable runs, not when it was posted.
            owner.activity.lofoModelItem.focusAndShowKeyboard()
        }
    }

    internal class LogAnalyticsEventParams(private val type: LofoType) : (Bundle) -> Unit {
        override fun invoke(params: Bundle) {
            // putString replaces any earlier value under the "lofo_type" key in the bundle.
            params.putString("lofo_type", type.value)
        }
    }

    internal class PhotoGalleryAction(private val owner: PhotosItemLambda) : (List<PhotoFile>, Int) -> Unit {
        override fun invoke(it: List<PhotoFile>, index: Int) {
            // The index is passed through unchanged; no bounds check happens here.
            GalleryActivity.newInstance(owner.activity, it, index)
        }

    }

    // Applied on confirm to each upload held in tempRemovedUploads.
    internal class PhotoRemoveAction(private val owner: PhotosItemLambda) : (FileRequestData) -> Unit {
        override fun invoke(fileRequestData: FileRequestData) {
            with(owner.activity) {
                // Set before the removal so code reacting to it already sees the flag.
                localFileChange = true
                presenter.removeRequestData(fileRequestData)
            }
        }
    }

    internal class PhotoRetryAction(private val owner: PhotosItemLambda) : (FileRequestData) -> Unit {
        override fun invoke(it: FileRequestData) {
            // The presenter is looked up per call, not captured when this is built.
            owner.activity.presenter.retryFileUpload(it)
        }
    }

    internal class PhotoSubscribeAction(private val owner: PhotosItemLambda) : (Uri, (FileRequestData) -> Unit) -> Disposable {
        /**
         * The presenter is looked up per call; the caller owns and disposes the result.
         */
        override fun invoke(fileUri: Uri, block: (FileRequestData) -> Unit) =
            owner.activity.presenter.subscribeToChanges(fileUri, block)
    }

    /**
     * A factory: each call builds a new TaskPhotosItem wired to this activity's callbacks.
     */
    internal class PhotosItemLambda(val activity: AddLofoActivity) : () -> TaskPhotosItem {

        /**
         * A removed upload is only queued in tempRemovedUploads and applied on confirm, so leaving
         * without confirm never passes it to removeRequestData. onAllRemoved drops the row and
         * empties its button through removePhotos.
         */
        override fun invoke(): TaskPhotosItem {
            return TaskPhotosItem(
                    InputType.Attachments,
                    onUploadRemoved = { fileRequestData ->
                        activity.localFileChange = true
                        activity.tempRemovedUploads.add(fileRequestData)
                        activity.notifyConfirmButton()
                    },
                    onFileRemoved = {
                        activity.notifyConfirmButton()
                    },
                    onAllRemoved = {
                        activity.removePhotos()
                    },
                    onPhotoClicked = PhotoGalleryAction(this),
                    onSubscribe = PhotoSubscribeAction(this),
                    onRetryUpload = PhotoRetryAction(this)
            )
        }
    }

    /**
     * Each call returns a new, empty adapter, so callers never share one instance.
     */
    internal object FastItemAdapterFactory : () -> FastItemAdapter<AbstractSortableItem<out RecyclerView.ViewHolder>> {
        override fun invoke() = FastItemAdapter<AbstractSortableItem<out RecyclerView.ViewHolder>>()
    }

    /**
     * Each call builds a new category item; no instance is cached or reused.
     */
    internal object LofoCategoryItemFactory : () -> LofoCategoryItem {
        override fun invoke() = LofoCategoryItem(LofoInputType.LofoCategory)
    }

    // Its activity field lets the speech and text-change callbacks reach the activity.
    internal class LofoDescriptionItemFactory(val activity: AddLofoActivity) : () -> LofoDescriptionItem {
        /**
         * hasVoiceInput is read once per build; the item keeps that Boolean afterwards.
         */
        override fun invoke() = LofoDescriptionItem(
            LofoInputType.LofoDescription,
            null,
            activity.hasVoiceInput(),
            LofoDescriptionSpeechClick(this),
            LofoDescriptionTextChanged(this)
        )
    }

    // The model item gets only a text-change callback and no speech callback.
    internal class LofoModelItemFactory(val activity: AddLofoActivity) : () -> LofoModelItem {
        override fun invoke() = LofoModelItem(LofoInputType.Model, null, LofoModelTextChanged(this))
    }

    class AddLofoActivityRestoreItemsComparator<T> : java.util.Comparator<T> {

        /**
         * Sorts by sortOrder ascending; an element that is not an AbstractSortableItem throws
         * ClassCastException.
         */
        override fun compare(o1: T, o2: T): Int = compareValues((o1 as AbstractSortableItem<*>).sortOrder, (o2 as AbstractSortableItem<*>).sortOrder)
    }

    /**
     * Ascending by sortOrder; compareValues puts a null sort order before any value.
     */
    class AddOrChangeItemSortOrderComparator<T : AbstractSortableItem<*>> : Comparator<T> {

        override fun compare(o1: T, o2: T): Int {
            return compareValues(o1.sortOrder, o2.sortOrder)
        }
    }

    /**
     * Ascending by sortOrder; compareValues puts a null sort order before any value.
     */
    class SpecialSortOrderComparator<T : AbstractSortableItem<*>> : Comparator<T> {

        override fun compare(o1: T, o2: T): Int {
            return compareValues(o1.sortOrder, o2.sortOrder)
        }
    }
}
