/*
 * Shows a questionnaire answer's photos and pending uploads in a nested list, and lets the user
 * remove them in an edit mode that can be confirmed or cancelled. On each bind, the view holder
 * rebuilds the item's original lists from `Data`, then `redrawItem` fills the inner adapter for
 * either the normal or the editable state. Entering edit mode copies the originals into temp
 * lists, and row removals only touch those temp lists. Confirm reports the differences through
 * `removeFilesListener` and promotes temp to original. Cancel discards temp, so the removed rows
 * come back on redraw.
 */
package si.peldero.facility.questionnaires.add.question.items

import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.FastItemAdapter
import io.reactivex.disposables.Disposable
import si.peldero.common.models.Answer
import si.peldero.common.models.common.PhotoFile
import si.peldero.facility.R
import si.peldero.facility.common.fastadapter.AbstractSortableItem
import si.peldero.facility.common.upload.FlexPhotoItem
import si.peldero.facility.common.upload.PhotoItem
import si.peldero.facility.common.upload.UploadingFlexPhotoItem
import si.peldero.facility.questionnaires.add.question.QuestionnaireInputType
import si.peldero.network.upload.FileRequestData
import timber.log.Timber

/**
 * The four callbacks are passed on to every `UploadingFlexPhotoItem` built in `bindView`.
 * `onPhotoClicked` receives the models of all visible rows plus the index of the tapped one.
 */
class QuestionFilesItem(
    inputType: QuestionnaireInputType,

    private val data: Data,

    private val onSubscribe: (uri: Uri, onImageDownloaded: (FileRequestData) -> Unit) -> Disposable,
    private var onRetryUpload: (FileRequestData) -> Unit,
    private var onRemoveUpload: (FileRequestData) -> Unit,
    private val onPhotoClicked: (List<PhotoFile>, Int) -> Unit,

    // photoFiles, deletedPhotoFiles, deletedFileRequests, isEmpty
    private val removeFilesListener: (List<PhotoFile>, List<PhotoFile.Local> , List<FileRequestData>, Boolean) -> Unit,

    private val sharedPreferences: SharedPreferences

) : AbstractSortableItem<QuestionFilesItem.ViewHolder>() {

    /**
     * Items sort by where `inputType` sits in its enum declaration.
     */
    override val sortOrder = inputType.ordinal

    override var savedInstanceStateKey: String? = null

    /**
     * Holds working copies of the original lists while editing. They contain the same item
     * objects, not clones, and are emptied again on confirm or cancel.
     */
    private val tempPhotoFiles: MutableList<FlexPhotoItem<*>> = mutableListOf()
    private val originalPhotoFiles: MutableList<FlexPhotoItem<*>> = mutableListOf()

    /**
     * These lists hold uploading items built from `Data.fileRequests`. They are kept separate from
     * the photo lists so that confirm can report removed uploads on their own.
     */
    private val tempFileRequestData = mutableListOf<UploadingFlexPhotoItem>()
    private val originalFileRequestData = mutableListOf<UploadingFlexPhotoItem>()

    /**
     * It is set while both lists are still empty, so it starts out `true`. Only the confirm
     * handler changes it afterwards.
     */
    var isEmpty: Boolean = originalPhotoFiles.isEmpty() && originalFileRequestData.isEmpty()

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    override fun onSaveInstanceState(outState: Bundle) {
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
    }

    override val layoutRes: Int = R.layout.item_question_files
    override val type: Int = R.id.item_question_files

    class ViewHolder(view: View) : FastAdapter.ViewHolder<QuestionFilesItem>(view) {

        private val recyclerView: RecyclerView = view.findViewById(R.id.recycler_photos)
        private val btnEditFiles = view.findViewById<ImageButton>(R.id.btn_edit_files)
        private val btnEditFilesConfirm = view.findViewById<ImageButton>(R.id.btn_edit_files_confirm)
        private val btnEditFilesCancel = view.findViewById<ImageButton>(R.id.btn_edit_files_cancel)

        /**
         * This is the inner list of photo rows. It is refilled by `redrawItem` and emptied in
         * `unbindView`.
         */
        private val fastAdapter = FastItemAdapter<PhotoItem<*>>()
        init {
            recyclerView.adapter = fastAdapter
            // No item animator is set, so `set()` and `remove()` swap rows in place without change
            // animations.
            recyclerView.itemAnimator = null
        }

        /**
         * Each call stamps the new state onto the shared item objects before handing them to the
         * adapter, and it rewires all three buttons. In the normal state only the edit button is
         * shown; in the editable state only confirm and cancel are shown.
         */
        private fun redrawItem(item: QuestionFilesItem, State: String) {

            when(State) {

                "STATE_NORMAL" -> {
                    Timber.i("bindView - state: $State")
                    // Rows are ordered as uploaded photos, then file requests, then local photos.
                    // For example, photos [Local A, Uploaded B] with request R display as B, R, A.
                    val items = item.originalPhotoFiles.asSequence()
                        .map {
                            when(it.model) {
                                is PhotoFile.Uploaded -> {
                                    it.state = "STATE_NORMAL"
                                    it
                                }
                                else -> null
                            }
                        }.filterNotNull()
                        .toMutableList<PhotoItem<*>>()

                    items.addAll(
                        item.originalFileRequestData.asSequence()
                            .map {
                                it.state = "STATE_NORMAL"
                                it
                            }
                            .toMutableList()
                    )

                    items.addAll(
                        item.originalPhotoFiles.asSequence()
                            .map {
                                when(it.model) {
                                    is PhotoFile.Local -> {
                                        it.state = "STATE_NORMAL"
                                        it
                                    }
                                    else -> null
                                }
                            }.filterNotNull()
                            .toMutableList()
                    )

                    Timber.i("bindView - items: $items")

                    fastAdapter.set(items)

                    btnEditFilesConfirm.setOnClickListener(null)
                    btnEditFilesConfirm.visibility = View.GONE

                    btnEditFilesCancel.setOnClickListener(null)
                    btnEditFilesCancel.visibility = View.GONE

                    // Temp is refreshed from the originals on every entry, so removals made during
                    // an earlier cancelled edit do not carry over.
                    btnEditFiles.setOnClickListener {
                        item.tempPhotoFiles.clear()
                        item.tempFileRequestData.clear()
                        item.tempPhotoFiles.addAll(item.originalPhotoFiles)
                        item.tempFileRequestData.addAll(item.originalFileRequestData)

                        redrawItem(item, "STATE_EDITABLE")
                    }
                    btnEditFiles.visibility = View.VISIBLE

                }

                "STATE_EDITABLE" -> {

                    val items = item.originalPhotoFiles.asSequence()
                        .map {
                            when(it.model) {
                                is PhotoFile.Uploaded -> {
                                    it.state = "STATE_EDITABLE"
                                    it
                                }
                                else -> null
                            }
                        }
                        .filterNotNull()
                        .toMutableList<PhotoItem<*>>()

                    // File requests are taken from the temp list, while photos are taken from the
                    // originals. On entry the two hold the same items, so the shown rows match.
                    items.addAll(
                        item.tempFileRequestData.asSequence()
                            .map {
                                it.state = "STATE_EDITABLE"
                                it
                            }
                            .toMutableList()
                    )

                    items.addAll(
                        item.originalPhotoFiles.asSequence()
                            .map {
                                when(it.model) {
                                    is PhotoFile.Local -> {
                                        it.state = "STATE_EDITABLE"
                                        it
                                    }
                                    else -> null
                                }
                            }
                            .filterNotNull()
                            .toMutableList()
                    )

                    Timber.i("bindView - items: $items")
                    fastAdapter.set(items)

                    btnEditFilesConfirm.setOnClickListener {
                        // Emptiness is judged on what remains after the edit, not on the
                        // originals.
                        item.isEmpty = item.tempPhotoFiles.isEmpty() && item.tempFileRequestData.isEmpty()

                        val originalLocalFiles: List<PhotoFile.Local> = item.originalPhotoFiles
                            .map { it.model as PhotoFile }
                            .filterIsInstance<PhotoFile.Local>()

                        val alteredLocalFiles: List<PhotoFile.Local> = item.tempPhotoFiles
                            .map { it.model as PhotoFile }
                            .filterIsInstance<PhotoFile.Local>()

                        // List subtraction uses equality, not index. With original locals [A, C]
                        // and remaining [C], this yields [A]. Uploaded photos are filtered out on
                        // both sides, so they are never reported here.
                        val deletedLocalFiles = originalLocalFiles - alteredLocalFiles

                        // Removed uploads are found the same way, by comparing their
                        // `FileRequestData` values.
                        val deletedUploadedFileRequests: List<FileRequestData> = item.originalFileRequestData
                            .map { it.fileRequestData } - item.tempFileRequestData.map { it.fileRequestData }

                        item.removeFilesListener.invoke(
                            item.tempPhotoFiles.map { it.model as PhotoFile },
                            deletedLocalFiles,
                            deletedUploadedFileRequests,
                            item.isEmpty
                        )

                        // Promotion happens after the listener runs, so the listener still sees
                        // the pre-edit originals reflected in the deleted lists.
                        item.originalPhotoFiles.clear()
                        item.originalPhotoFiles.addAll(item.tempPhotoFiles)
                        item.tempPhotoFiles.clear()

                        item.originalFileRequestData.clear()
                        item.originalFileRequestData.addAll(item.tempFileRequestData)
                        item.tempFileRequestData.clear()

                        redrawItem(item, "STATE_NORMAL")
                    }
                    btnEditFilesConfirm.visibility = View.VISIBLE

                    // Cancel only drops the temp lists. The redraw rebuilds rows from the
                    // untouched originals, so every removed row reappears.
                    btnEditFilesCancel.setOnClickListener {
                        item.tempPhotoFiles.clear()
                        item.tempFileRequestData.clear()
                        redrawItem(item, "STATE_NORMAL")
                    }
                    btnEditFilesCancel.visibility = View.VISIBLE

                    btnEditFiles.setOnClickListener(null)
                    btnEditFiles.visibility = View.GONE
                }
            }
        }

        override fun bindView(item: QuestionFilesItem, payloads: List<Any>) {

            // Editable is chosen only when the payload list contains that exact string. A full
            // bind with no payloads always comes back in the normal state.
            val state = if(payloads.contains("STATE_EDITABLE")) "STATE_EDITABLE" else "STATE_NORMAL"

            val answer: Answer = item.data.answer
            val fileRequests: List<FileRequestData> = item.data.fileRequests

            // One counter numbers photos first and then file requests, so ids never clash. Two
            // photos and one request get ids 0, 1 and 2.
            var idSequence = 0L

            // populate originalPhotoFiles from the answer's photo files
            item.originalPhotoFiles.clear()
            // `Data.answer` is re-read on every bind, so the originals always mirror the current
            // answer. Any confirmed changes not yet written back to it are lost here.
            item.originalPhotoFiles.addAll(
                answer.photoFiles.map { file ->
                    FlexPhotoItem(
                        idSequence++,
                        file,
                        item.sharedPreferences,
                        state = state,
                        onClickItem = {
                            onImageClick(item, file)
                        },
                        onRemoveItem = {
                            fastAdapter.remove(fastAdapter.getAdapterPosition(it))
                            item.tempPhotoFiles.remove(it)
                        }
                    )
                }
            )

            item.originalFileRequestData.clear()
            item.originalFileRequestData.addAll(
                fileRequests.map {
                    // Each upload row removes itself from the adapter before calling the outer
                    // `onRemoveUpload`. Removal during editing goes through `onRemoveItem`
                    // instead, which only touches the temp list.
                    UploadingFlexPhotoItem(
                        id = idSequence++,
                        fileRequestData = it,
                        sharedPreferences = item.sharedPreferences,
                        state = state,
                        onSubscribe = item.onSubscribe,
                        onRetryUpload = item.onRetryUpload,
                        onRemoveUpload = { fileRequestData: FileRequestData ->
                            fastAdapter.remove(fastAdapter.adapterItems.indexOfFirst {
                                // The row to remove is matched by file URI rather than by
                                // identity. This lets a `FileRequestData` that arrives from the
                                // upload side find its own row.
                                it is UploadingFlexPhotoItem && it.fileRequestData.fileUri == fileRequestData.fileUri
                            })
                            item.onRemoveUpload.invoke(fileRequestData)
                        },
                        onClickItem = {
                            onImageClick(item, it.model)
                        },
                        onRemoveItem = {
                            fastAdapter.remove(fastAdapter.getAdapterPosition(it))
                            item.tempFileRequestData.remove(it)
                        }
                    )
                }
            )

            redrawItem(item, state)
        }

        /**
         * The position is looked up among the current adapter rows using model equality. The index
         * therefore matches the list passed to `onPhotoClicked`, which is in display order.
         */
        fun onImageClick(item: QuestionFilesItem, file: PhotoFile) {

            val clickedModelPosition: Int = fastAdapter.adapterItems
                .map { it.model as PhotoFile }
                .indexOfFirst { it == file }

            // A model that no longer has a row, for example one removed during editing, gets no
            // callback.
            if(clickedModelPosition > -1) {
                item.onPhotoClicked.invoke(
                    fastAdapter.adapterItems.map { it.model as PhotoFile },
                    clickedModelPosition
                )
            }
        }

        /**
         * Each upload's subscription is disposed and the button listeners are cleared, so a
         * recycled holder does not act on the previous item.
         */
        override fun unbindView(item: QuestionFilesItem) {
            item.originalFileRequestData.forEach { it.disposable?.dispose() }
            fastAdapter.clear()
            btnEditFiles.setOnClickListener(null)
            btnEditFilesConfirm.setOnClickListener(null)
            btnEditFilesCancel.setOnClickListener(null)
        }
    }

    /**
     * Both properties call their lambda on every read, so each bind sees the current answer and
     * requests rather than a snapshot taken at construction.
     */
    class Data (
        private val answerListener: () -> Answer,
        private val fileRequestListener: () -> List<FileRequestData>
    ) {
        val answer: Answer get() = answerListener.invoke()
        val fileRequests: List<FileRequestData> get() = fileRequestListener.invoke()
    }

    companion object {
    }
}
