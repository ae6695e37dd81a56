/*
 * Keeps an assignment's attachments in three collections and shows them as one horizontal
 * RecyclerView inside a single form item. The outer item owns the collections and callbacks. Its
 * ViewHolder rebuilds the inner list from scratch on each bind, with one removable photo item per
 * file. Each remove callback changes the matching collection, reports through onFileRemoved, and
 * then either rebinds the holder or, once all three collections are empty, calls onAllRemoved.
 * Click callbacks pass the combined photoFiles list and the tapped index, so the gallery order
 * matches the row order.
 */
package si.peldero.facility.tasks.add.items

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.FastItemAdapter

import io.reactivex.disposables.Disposable

import si.peldero.common.models.InputType
import si.peldero.common.models.UserFile
import si.peldero.common.models.common.PhotoFile
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.deleteFile
import si.peldero.facility.R
import si.peldero.facility.common.fastadapter.AbstractSortableItem
import si.peldero.facility.common.upload.RemovablePhotoItem
import si.peldero.facility.common.upload.UploadingRemovablePhotoItem
import si.peldero.network.upload.FileRequestData

/**
 * The attachments of an assignment being added or edited: files already on the server
 * (userFiles), uploads still running (uploadingFiles) and files picked in this session
 * (newFiles), shown in one horizontal row. Removing the last one calls onAllRemoved.
 */
internal class TaskPhotosItem(
    inputType: InputType,
    val userFiles: MutableSet<UserFile> = linkedSetOf(),
    val uploadingFiles: MutableList<FileRequestData> = mutableListOf(),
    val newFiles: MutableSet<Uri> = linkedSetOf(),
    private val onUploadRemoved: (FileRequestData) -> Unit,
    private val onFileRemoved: () -> Unit,
    private val onAllRemoved: () -> Unit,
    private val onPhotoClicked: (List<PhotoFile>, Int) -> Unit = { _, _ -> },
    private val onSubscribe: ((Uri, (FileRequestData) -> Unit) -> Disposable)? = null,
    private val onRetryUpload: (FileRequestData) -> Unit = {}
) : AbstractSortableItem<TaskPhotosItem.ViewHolder>() {

    override val layoutRes: Int
        get() = R.layout.item_task_photos
    override val type: Int
        get() = R.id.task_photos_item_id
    // The sort position follows the input type's declaration order: for example, a type declared
    // third sorts as 2.
    override val sortOrder = inputType.ordinal
    override val savedInstanceStateKey: String
        get() = "add_task_photos_item"

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    /**
     * Only the files picked in this session are saved. Server files and uploads are filled again
     * from the assignment after a restore.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Copying into an ArrayList keeps the linked set's insertion order, so the restored picks
        // keep their order.
        outState.putParcelableArrayList("new_files", ArrayList(newFiles))
    }

    // All three collections are cleared first, so a restore never mixes stale server files or
    // uploads with the restored picks. If the key is missing, newFiles stays empty.
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        userFiles.clear()
        uploadingFiles.clear()
        newFiles.clear()
        savedInstanceState.getParcelableArrayList<Uri>("new_files")?.let { newFiles.addAll(it) }
    }

    /**
     * Server files first, then uploads, then the files picked in this session.
     */
    private val photoFiles: List<PhotoFile>
        get() = userFiles.map { PhotoFile.Uploaded(it) } +
                uploadingFiles.map { PhotoFile.Local(it.fileUri) } +
                newFiles.map { PhotoFile.Local(it) }

    private fun isEmpty() = userFiles.isEmpty() && uploadingFiles.isEmpty() && newFiles.isEmpty()

    // This runs after a collection has already dropped the removed file. onFileRemoved always
    // fires. Then onAllRemoved runs if nothing is left; otherwise the holder is rebound directly
    // with empty payloads to rebuild the row without the file. For example, with one server file
    // and one pick, removing the pick causes a rebind, and removing the server file after that
    // calls onAllRemoved.
    private fun afterRemove(holder: ViewHolder) {
        onFileRemoved()
        if (isEmpty()) onAllRemoved() else holder.bindView(this, mutableListOf())
    }

    class ViewHolder(view: View) : FastAdapter.ViewHolder<TaskPhotosItem>(view) {

        private val title: TextView? = view.findViewById(R.id.item_title)
        private val recyclerView: RecyclerView = view.findViewById(R.id.photos_list)
        /**
         * There is one inner adapter per holder, kept across binds. Each bind replaces its items
         * through set.
         */
        private val fastAdapter = FastItemAdapter<IItem<out RecyclerView.ViewHolder>>()

        init {
            recyclerView.layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
            recyclerView.adapter = fastAdapter
        }

        override fun bindView(item: TaskPhotosItem, payloads: List<Any>) {
            val context = itemView.context
            val preferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            title?.text = TranslationUtil.getString(context, R.string.media)
            // This snapshot is taken once per bind. Every click lambda below indexes into it, so
            // it reflects the collections as of this bind until the next rebind.
            val files = item.photoFiles
            val items = mutableListOf<IItem<out RecyclerView.ViewHolder>>()
            item.userFiles.forEach { userFile ->
                val photoFile = PhotoFile.Uploaded(userFile)
                items.add(RemovablePhotoItem(
                    photoFile,
                    preferences,
                    onClickItem = { item.onPhotoClicked(files, files.indexOf(photoFile)) },
                    onRemoveItem = {
                        item.userFiles.remove(userFile)
                        item.afterRemove(this)
                    }
                ))
            }
            // Read once, so every upload in this bind takes the same branch.
            val onSubscribe = item.onSubscribe
            // removeUpload is passed to the uploading item and also used by its remove button.
            // Whatever request it is given, it removes the captured upload, notifies
            // onUploadRemoved and then runs afterRemove.
            item.uploadingFiles.forEach { upload ->
                val removeUpload: (FileRequestData) -> Unit = {
                    item.uploadingFiles.remove(upload)
                    item.onUploadRemoved(upload)
                    item.afterRemove(this)
                }
                // With a subscribe function, the upload is shown by UploadingRemovablePhotoItem,
                // which also gets onRetryUpload. Without one, it is shown as a plain local photo
                // that can still be removed.
                if (onSubscribe != null) {
                    // The click index is the first Local entry with this upload's URI. Uploads
                    // come before newFiles in photoFiles, so an upload's own entry is found first.
                    items.add(UploadingRemovablePhotoItem(
                        upload,
                        preferences,
                        onSubscribe,
                        item.onRetryUpload,
                        removeUpload,
                        onClickItem = { item.onPhotoClicked(files, files.indexOfFirst { it is PhotoFile.Local && it.fileUri == upload.fileUri }) },
                        onRemoveItem = { removeUpload(upload) }
                    ))
                } else {
                    val photoFile = PhotoFile.Local(upload.fileUri)
                    items.add(RemovablePhotoItem(
                        photoFile,
                        preferences,
                        onClickItem = { item.onPhotoClicked(files, files.indexOf(photoFile)) },
                        onRemoveItem = { removeUpload(upload) }
                    ))
                }
            }
            // Picks are listed last, matching their place in photoFiles.
            item.newFiles.forEach { uri ->
                val photoFile = PhotoFile.Local(uri)
                items.add(RemovablePhotoItem(
                    photoFile,
                    preferences,
                    onClickItem = { item.onPhotoClicked(files, files.indexOf(photoFile)) },
                    onRemoveItem = {
                        // A file picked in this session is never saved once removed, so it is
                        // deleted as when the changes are discarded.
                        item.newFiles.remove(uri)
                        uri.deleteFile(context)
                        item.afterRemove(this)
                    }
                ))
            }
            // set replaces the inner list completely, so files removed since the last bind
            // disappear from the row.
            fastAdapter.set(items)
        }

        override fun unbindView(item: TaskPhotosItem) {
            // Clearing drops the photo items, and with them the lambdas that capture this
            // TaskPhotosItem, when the holder is recycled.
            fastAdapter.clear()
        }
    }
}
