/*
 * Shows one lost-and-found entry as a RecyclerView list of adapter items: a picture/video pager,
 * an info card, an optional timeline and a comments section. initUI reads a document reference id
 * or a numeric id from the intent and asks the presenter to load the entry. showData builds the
 * first list, stores categories and users, and attaches the adapter; updateData rebuilds the same
 * items from those stored lists and only replaces the adapter contents. The options menu depends
 * on the presenter's originLoFoModel and is refreshed on each render. The presenter is attached in
 * injectDependencies and detached in onDestroy.
 */
package si.peldero.facility.lofo.details

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.FastItemAdapter
import javax.inject.Inject
import si.peldero.common.models.FlexUser
import si.peldero.common.models.Guest
import si.peldero.common.models.LoFoCategories
import si.peldero.common.models.LoFoModel
import si.peldero.common.models.LofoState
import si.peldero.common.models.Settings
import si.peldero.common.models.UserFile
import si.peldero.common.preferences.getDefaultFacilityName
import si.peldero.common.preferences.getLanguageId
import si.peldero.common.preferences.getUserId
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.UserSettings
import si.peldero.facility.FacilityApplication
import si.peldero.facility.R
import si.peldero.facility.common.BaseDetailsActivity
import si.peldero.facility.common.dialog.FlexMessageDialog
import si.peldero.facility.lofo.LofoStateDialog
import si.peldero.facility.lofo.LofoStateListener
import si.peldero.facility.lofo.add.AddLofoActivity
import si.peldero.facility.lofo.details.items.LofoCommentsItem
import si.peldero.facility.lofo.details.items.LofoContentInfoItem
import si.peldero.facility.lofo.details.items.LofoContentItem
import si.peldero.facility.lofo.details.items.LofoDetailsPictureViewPagerItem
import si.peldero.facility.lofo.details.items.LofoDetailsTimelineItem
import si.peldero.facility.lofo.details.items.LofoTimelineMoreLessItem
import si.peldero.facility.util.getOwnerName
import si.peldero.facility.util.getFullName
import si.peldero.facility.util.showDeleteCancelDialog

class LoFoDetailsActivity : BaseDetailsActivity(), LoFoDetailsContract.View,
    LofoStateListener, LofoTimelineMoreLessItem.Listener {

    /**
     * Lazy, so the translation lookup runs only on first use, when the activity is a usable
     * context.
     */
    private val titleText: String by lazy {
        TranslationUtil.getString(this, R.string.detailed)
    }

    override fun getScreenTitle(): String = titleText

    /**
     * Resolved by findViewById on first access and cached after that.
     */
    private val recycler_view: RecyclerView by lazy { findViewById(R.id.recycler_view) }

    private val fastAdapter: FastItemAdapter<IItem<out RecyclerView.ViewHolder>> by lazy {
        FastItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    }

    /**
     * Both are assigned only in showData. updateData reads them, so calling updateData before
     * showData throws UninitializedPropertyAccessException.
     */
    private lateinit var users: List<FlexUser>
    private lateinit var categories: List<LoFoCategories>

    @Inject
    lateinit var loFoDetailsPresenter: LoFoDetailsPresenter

    /**
     * Injection must come before attachView because loFoDetailsPresenter is lateinit and is only
     * set by inject.
     */
    override fun injectDependencies() {
        FacilityApplication.observableComponent.inject(this)
        loFoDetailsPresenter.attachView(this)
    }

    override fun initUI(bundle: Bundle?) {
        // Pans the window instead of resizing it when the soft keyboard opens, for example while
        // typing a comment.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        recycler_view.layoutManager = LinearLayoutManager(this)
        (recycler_view.itemAnimator as? SimpleItemAnimator)?.changeDuration = 0

        // The document reference id wins. When it is present the numeric id is ignored and passed
        // as null. Otherwise the numeric id is used only if it is above 0, and the default of 0
        // becomes null. For example, with only arg_lost_and_found_id=42 the call is getData(42,
        // null).
        val lofoDocumentReferenceId = intent.getStringExtra("arg_document_reference_id")
        val lofoIdReferenceId = if (lofoDocumentReferenceId == null) {
            val lofoId = intent.getLongExtra("arg_lost_and_found_id", 0)
            if (lofoId > 0) lofoId else null
        } else {
            null
        }
        loFoDetailsPresenter.getData(lofoIdReferenceId, lofoDocumentReferenceId)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, including after the edit screen closes, so file
        // URIs are checked again each time.
        loFoDetailsPresenter.checkFileUris()
    }

    override val layoutId: Int = R.layout.lofo_details_activity

    override fun showData(lofoDetailsClass: LofoDetailsClass) {
        categories = lofoDetailsClass.categories
        users = lofoDetailsClass.users
        // Makes onPrepareOptionsMenu run again against the presenter's current originLoFoModel.
        invalidateOptionsMenu()
        val items = ArrayList<IItem<out RecyclerView.ViewHolder>>()
        // Only image and video attachments go to the pager. Other file types are dropped here.
        val uploadedFiles =
            lofoDetailsClass.lofo.userfiles.filter { it.type == UserFile.Type.IMAGE.type || it.type == UserFile.Type.VIDEO.type }
        // minus removes whatever removeUploadedFiles returns. If there are 3 media files and it
        // returns 1 of them, the pager gets the other 2.
        val filesNotUploaded =
            uploadedFiles.minus(loFoDetailsPresenter.removeUploadedFiles(uploadedFiles))
            // The lambdas route subscription, retry, removal and state clicks from the pager back
            // to the presenter and to openLofoStateDialog.
            items.add(
                LofoDetailsPictureViewPagerItem(lofoDetailsClass.lofo, filesNotUploaded,
                    loFoDetailsPresenter.getFileRequestData(lofoDetailsClass.lofo.documentReference.id), sharedPreferences,
                    categories, users,
                    { model, onFileChanged ->
                        loFoDetailsPresenter.subscribeToChanges(model, onFileChanged)
                    },
                    { loFoDetailsPresenter.retryFileUpload(it) },
                    { file ->
                        loFoDetailsPresenter.removeRequestData(file)
                    }, { documentReferenceId ->
                        openLofoStateDialog(documentReferenceId)
                    }))

        val infoList = ArrayList<LofoContentItem>()
        lofoDetailsClass.lofo.description.let {description ->
            if (!description.isNullOrEmpty()) {
                infoList.add(
                    LofoContentItem(
                        R.drawable.ic_description, R.string.description,
                        description
                    )
                )
            }
        }
        // No matching category adds nothing. A match with no title for the current language id
        // adds "", which the filter below then drops.
        categories.find { it.id == lofoDetailsClass.lofo.lofoCategoryId }?.let { lofoCategory ->
            (lofoCategory.lang_title?.get(sharedPreferences.getLanguageId()) ?: "")
        }?.let { category ->
            infoList.add(
                LofoContentItem(
                    R.drawable.ic_category, R.string.category,
                    category
                )
            )
        }

        // Always added. A null model becomes "" and is then filtered out.
        lofoDetailsClass.lofo.model.let { model ->
            infoList.add(LofoContentItem(R.drawable.ic_brand, R.string.model, model ?: ""))
        }

        // Records whether the guest map produced a name, so the owner name is used only as a
        // fallback.
        var guestAdded = false

        // A guestId with no entry in guestMap leaves guestAdded false.
        lofoDetailsClass.lofo.guestId?.let { guestId ->
            lofoDetailsClass.guestMap[guestId]?.let { guest ->
                guestAdded = true
                infoList.add(
                    LofoContentItem(
                        R.drawable.ic_person_empty, R.string.guest, guest.getFullName(this))
                )
            }
        }
        if (!guestAdded && !lofoDetailsClass.lofo.ownerFirstName.isNullOrBlank()) {
            infoList.add(
                LofoContentItem(
                    R.drawable.ic_person_empty,
                    R.string.guest,
                    lofoDetailsClass.lofo.getOwnerName(this)
                )
            )
        }

        // The facility name from preferences is added for every entry.
        sharedPreferences.getDefaultFacilityName().let { it ->
            infoList.add(LofoContentItem(R.drawable.ic_consumption_of_supplies, R.string.facility, it))
        }

        // Looked up by storageSpaceId as a string, then by language id. The final let has no safe
        // call, so it also runs when the lookup is null and adds "", which is filtered out.
        Settings.spaces_lang?.get(lofoDetailsClass.lofo.storageSpaceId.toString())
                ?.get(sharedPreferences.getLanguageId()).let { storage ->
                    infoList.add(LofoContentItem(R.drawable.ic_storage, R.string.storage, storage ?: ""))
        }

        // Drops every row whose text is blank, so empty model, category or storage values never
        // show.
        val infoItemList = infoList.filter { !it.description.isBlank() }
        items.add(LofoContentInfoItem(infoItemList))

        // Newest entries come first. Identifier 10L is how expandTimeline and collapseTimeline
        // find this item.
        if (lofoDetailsClass.lofo.timeline.isNotEmpty()) {
            items.add(
                LofoDetailsTimelineItem(
                    lofoDetailsClass.lofo.timeline.sortedByDescending { timelineItem -> timelineItem.created },
                    sharedPreferences.getLanguageId(), this
                ).withIdentifier(10L))
        }

        // The comments item is added even when there are no comments. A submitted comment is
        // posted with the current user id from preferences.
        items.add(LofoCommentsItem(lofoDetailsClass.lofo.comments, users) { comment ->
            onAddCommentClicked(sharedPreferences.getUserId(), comment, lofoDetailsClass.lofo)
        })

        // The adapter is attached only here. updateData just replaces its items.
        fastAdapter.set(items)
        recycler_view.adapter = fastAdapter

    }

    /**
     * The first parameter carries the user id from getUserId and is passed to addComment as is.
     */
    private fun onAddCommentClicked(sharedPreferences: Long, comment: String, lofoModel: LoFoModel) {
        loFoDetailsPresenter.addComment(sharedPreferences, lofoModel, comment)
    }

    /**
     * Same item layout as showData. The guest comes in as an argument here, whereas showData looks
     * it up in guestMap.
     */
    override fun updateData(lofo: LoFoModel, guest: Guest?) {
        invalidateOptionsMenu()
        val timeline = lofo.timeline
        val uploadedFiles =
            lofo.userfiles.filter { it.type == UserFile.Type.IMAGE.type || it.type == UserFile.Type.VIDEO.type }
        val filesNotUploaded =
            uploadedFiles.minus(loFoDetailsPresenter.removeUploadedFiles(uploadedFiles))
        // Pager request data is keyed by the entry's document reference id.
        val viewPagerRequest = loFoDetailsPresenter.getFileRequestData(lofo.documentReference.id)
        val pictureViewPagerItem =
            LofoDetailsPictureViewPagerItem(
                lofo,
                filesNotUploaded,
                viewPagerRequest,
                sharedPreferences,
                categories,
                users,
                onSubscribe = { model, onFileChanged ->
                    loFoDetailsPresenter.subscribeToChanges(model, onFileChanged)
                },
                onRetryUpload = { loFoDetailsPresenter.retryFileUpload(it) },
                onRemoveUpload = { file ->
                    loFoDetailsPresenter.removeRequestData(file)
                }, onItemStateClickListener = { documentReferenceId ->
                    openLofoStateDialog(documentReferenceId)
                })
        val adapterList = ArrayList<IItem<out RecyclerView.ViewHolder>>()
        adapterList.add(pictureViewPagerItem)

        val infoList = ArrayList<LofoContentItem>()
        lofo.description.let { desc ->
            if (!desc.isNullOrEmpty()) {
                infoList.add(
                    LofoContentItem(
                        R.drawable.ic_description,
                        R.string.description,
                        desc
                    )
                )
            }
        }
        categories.find { category -> category.id == lofo.lofoCategoryId }?.let { lofoCategory ->
            (lofoCategory.lang_title?.get(sharedPreferences.getLanguageId()) ?: "")
        }?.let { category ->
            infoList.add(
                LofoContentItem(
                    R.drawable.ic_category, R.string.category,
                    category
                )
            )
        }
        lofo.model.let { modelString ->
            infoList.add(LofoContentItem(R.drawable.ic_brand, R.string.model, modelString ?: ""))
        }

        // A non-null guest takes priority. Otherwise the owner name is used, but only if
        // ownerFirstName is not blank.
        guest.also {
            if (it != null) {
                infoList.add(LofoContentItem(
                    R.drawable.ic_person_empty, R.string.guest, it.getFullName(this)
                ))
            } else if (!lofo.ownerFirstName.isNullOrBlank()) {
                infoList.add(LofoContentItem(R.drawable.ic_person_empty, R.string.guest, lofo.getOwnerName(this)))
            }
        }

        sharedPreferences.getDefaultFacilityName().let { facilityString ->
            infoList.add(LofoContentItem(R.drawable.ic_consumption_of_supplies, R.string.facility, facilityString))
        }

        Settings.spaces_lang?.get(lofo.storageSpaceId.toString())
            ?.get(sharedPreferences.getLanguageId()).let { storageString ->
                infoList.add(LofoContentItem(R.drawable.ic_storage, R.string.storage, storageString ?: ""))
            }
        // Same blank filter as in showData, so both paths show the same rows for the same data.
        val onlyFilledInfoItems = infoList.filter { infoItem -> !infoItem.description.isBlank() }
        adapterList.add(LofoContentInfoItem(onlyFilledInfoItems))

        // The check uses lofo.timeline and the sort uses the local timeline, which is the same
        // list.
        if (lofo.timeline.isNotEmpty()) {
            adapterList.add(
                LofoDetailsTimelineItem(
                    timeline.sortedByDescending { timelineItem ->
                        timelineItem.created
                    }, sharedPreferences.getLanguageId(), this
                ).withIdentifier(10L)
            )
        }

        adapterList.add(LofoCommentsItem(lofo.comments, users) { comment ->
            onAddCommentClicked(sharedPreferences.getUserId(), comment, lofo)
        })

        fastAdapter.set(adapterList)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Menu actions do nothing until the presenter has an originLoFoModel. super is still
        // called in every case.
        loFoDetailsPresenter.originLoFoModel?.let { originLoFo ->
            when (item.itemId) {
                R.id.menu_complete_item -> {
                    // Opens the edit screen for a result. Request code 7327 is the value
                    // onActivityResult checks.
                    AddLofoActivity.startFoResult(this, 7327, originLoFo.lofoType, originLoFo.documentReferenceId)
                }
                R.id.menu_delete_item -> {
                    // While the activity is finishing, no dialog is shown. A non-fatal exception
                    // is recorded to Crashlytics instead.
                    if (!isFinishing) {
                        val fm = this.supportFragmentManager
                        val bundle = Bundle().apply {
                            // onMessageDialogResult reads the id back from data under this same
                            // key.
                            putString("arg_document_reference_id", originLoFo.documentReferenceId)
                        }
                        fm.showDeleteCancelDialog("confirm_delete_lofo_item_dialog", R.string.lost_found_delete, R.string.lost_found_question_delete, bundle)
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(Throwable("Can not show dialog. Activity is finishing. $this"))
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Does nothing when the presenter has no entry for this document reference id.
     */
    fun openLofoStateDialog(documentReferenceId: String) {
        loFoDetailsPresenter.getLostAndFound(documentReferenceId)?.let { lostAndFound ->
            if (!isFinishing) {
                val fm = this.supportFragmentManager
                val args = LofoStateDialog.generateArgs(lostAndFound.documentReferenceId, lostAndFound.lofoState)
                // Reuses a dialog already registered under the tag. Showing only when it is not
                // added keeps repeated taps from opening a second copy.
                val dialogFragment = (fm.findFragmentByTag("lofo_state_dialog") as? DialogFragment) ?: LofoStateDialog()
                if (!dialogFragment.isAdded) {
                    dialogFragment.arguments = args
                    dialogFragment.show(fm, "lofo_state_dialog")
                }
            } else {
                FirebaseCrashlytics.getInstance().recordException(Throwable("Can not show dialog. Activity is finishing. $this"))
            }
        }
    }

    override fun onMessageDialogResult(tag: String, option: FlexMessageDialog.Option, data: Bundle?, result: Bundle) {
        // Acts only when data carries a document id. Only the DELETE option on the
        // delete-confirmation tag triggers deletion; every other tag or option is ignored.
        data?.getString("arg_document_reference_id")?.let { lofoDocumentReferenceId ->
            when (tag) {
                "confirm_delete_lofo_item_dialog" -> {
                    when (option) {
                        FlexMessageDialog.Option.DELETE -> {
                            loFoDetailsPresenter.delete(lofoDocumentReferenceId)
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.menu_lofo_details, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // A local extension that turns a color resource id into a color int for the current
        // context.
        fun Int.getColor(): Int = ContextCompat.getColor(this@LoFoDetailsActivity, this)
        menu?.run {
            val white = R.color.bg_white.getColor()
            val gray = R.color.gray_dark.getColor()
            val menuCompleteItem = findItem(R.id.menu_complete_item)
            val menuDeleteItem = findItem(R.id.menu_delete_item)

            // Both icons are tinted white first. Visibility and the completed state are applied
            // below.
            menuCompleteItem?.icon?.setTint(white)
            menuDeleteItem?.icon?.setTint(white)

            val originLoFo = loFoDetailsPresenter.originLoFoModel
            // Both actions stay hidden until the entry has loaded into the presenter.
            if (originLoFo == null) {
                menuCompleteItem?.isVisible = false
                menuDeleteItem?.isVisible = false
            } else {
                val isCompleted = originLoFo.isCompleted
                menuCompleteItem?.run {
                    // Complete is offered only for editable entries that are not yet completed.
                    isVisible = originLoFo.canEditLofo() && !isCompleted
                }
                menuDeleteItem?.run {
                    // Delete also needs the delete permission from UserSettings. On completed
                    // entries it stays visible but is grayed out and disabled.
                    isVisible = originLoFo.canEditLofo() && UserSettings.canDeleteLofoItem()
                    icon?.setTint(if (isCompleted) gray else white)
                    isEnabled = !isCompleted
                }
            }
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The argument is ignored. Any removal closes the screen.
     */
    override fun removeData(lofo: LoFoModel?) {
        finish()
    }

    override fun showError(cause: Throwable) {
        // Every reported error goes to the presenter's logout, together with the base context.
        loFoDetailsPresenter.logout(this.baseContext, cause)
    }

    /**
     * The toolbar Up button behaves like Back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onLofoStateChanged(documentReferenceId: String, state: LofoState) {
        loFoDetailsPresenter.changeLofoState(documentReferenceId, state)
    }

    /**
     * Leaves the screen through the same back path as the Up button.
     */
    override fun exitLofoDetailed() {
        this.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching here pairs with attachView in injectDependencies.
        loFoDetailsPresenter.detachView()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun expandTimeline() {
        // getPosition returns -1 when no item has identifier 10L, which happens when the timeline
        // was empty and never added.
        val pos = fastAdapter.getPosition(10L)
        if (pos > -1) {
            val item = fastAdapter.getItem(pos) as? LofoDetailsTimelineItem
            item?.let {
                // Changes the state on the existing item and redraws only its row, without
                // rebuilding the list.
                it.state = LofoTimelineMoreLessItem.State.EXPANDED
                fastAdapter.notifyAdapterItemChanged(pos)
            }
        }
    }

    override fun collapseTimeline() {
        val pos = fastAdapter.getPosition(10L)
        if (pos > -1) {
            val item = fastAdapter.getItem(pos) as? LofoDetailsTimelineItem
            item?.let {
                // Mirrors expandTimeline with the collapsed state.
                it.state = LofoTimelineMoreLessItem.State.COLLAPSED
                fastAdapter.notifyAdapterItemChanged(pos)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The rebuild happens only for request 7327 with a non-null intent whose
        // EXTRA_LOCAL_FILE_CHANGES is true. It uses the presenter's origin model and looks up the
        // guest in guestMap by guestId.
        if (requestCode == 7327 && data != null) {
            val fileChange = data.getBooleanExtra("EXTRA_LOCAL_FILE_CHANGES", false)
            if (fileChange) {
                loFoDetailsPresenter.originLoFoModel?.let { lofo ->
                    updateData(lofo, loFoDetailsPresenter.guestMap[lofo.guestId])
                }
            }
        }
    }

    companion object {
        /**
         * Starts the screen with a document reference id, which initUI prefers over a numeric id.
         */
        fun newInstance(context: Context, documentReferenceId: String) {
            val intent = Intent(context, LoFoDetailsActivity::class.java)
            val bundle = Bundle().apply {
                putString("arg_document_reference_id", documentReferenceId)
            }
            intent.putExtras(bundle)
            context.startActivity(intent)
        }

        /**
         * Starts the screen with a numeric id. initUI treats a value of 0 or below as absent and
         * passes null.
         */
        fun newInstance(context: Context, lofoId: Long) {
            val intent = Intent(context, LoFoDetailsActivity::class.java)
            val bundle = Bundle().apply {
                putLong("arg_lost_and_found_id", lofoId)
            }
            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }
}
