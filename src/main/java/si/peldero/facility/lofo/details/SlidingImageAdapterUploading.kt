/*
 * Displays saved photos followed by photos still uploading in one pager, drawing each upload with
 * a status layout that follows its progress. The combined `items` list drives the count, lookups
 * and layout choice. For an upload page, `instantiateItem` builds the view through the base class,
 * then `createView` binds the status views and subscribes through `onSubscribe`. Each update
 * replaces that item's `fileRequestData` and refreshes its views. `destroyItem` disposes the
 * subscription and drops the view references before the base class removes the page.
 */
package si.peldero.facility.lofo.details

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.akexorcist.roundcornerprogressbar.common.AnimatedRoundCornerProgressBar
import com.akexorcist.roundcornerprogressbar.indeterminate.IndeterminateRoundCornerProgressBar
import io.reactivex.disposables.Disposable
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher
import si.peldero.common.models.common.PhotoFile
import si.peldero.facility.R
import si.peldero.facility.common.upload.UploadingPhotoItem
import si.peldero.network.upload.FileRequestData

/**
 * The base class also receives `photoFiles`, but the count, item and list overrides below answer
 * from `items`, so uploads are included wherever those overrides are used.
 */
class SlidingImageAdapterUploading(
    context: Context,
    photoFiles: List<PhotoFile>,
    fileRequestList: List<FileRequestData>,
    sharedPreferences: SharedPreferences,
    private val onSubscribe: (Uri, (FileRequestData) -> Unit) -> Disposable?,
    private val onRetryUpload: (FileRequestData) -> Unit,
    private val onRemoveUpload: (FileRequestData) -> Unit,
    onPhotoClicked: (List<PhotoFile>, Int) -> Unit
) : SlidingImageAdapter(
    context,
    photoFiles,
    sharedPreferences,
    onPhotoClicked
) {
    /**
     * Built once at construction, in this order: saved photos come first, then uploads. With 2
     * photos and 3 uploads, positions 0–1 are `Base` and positions 2–4 are `Local`.
     */
    private val items: List<ItemWrapper> = photoFiles.map { ItemWrapper.Base(it) } +
        fileRequestList.map { ItemWrapper.Local(it, onSubscribe, onRetryUpload, onRemoveUpload) }

    override fun instantiateItem(view: ViewGroup, i: Int): View =
        when (val item = items[i]) {
            is ItemWrapper.Local -> {
                // `layoutRedId` is a single shared field, so each branch sets its own value right
                // before calling `super.instantiateItem`. Otherwise a page would reuse whichever
                // layout the previous call left behind.
                layoutRedId = R.layout.sliding_image_layout_uploading
                val imageLayout = super.instantiateItem(view, i) as View
                val imageView: ImageView = imageLayout.findViewById(R.id.sliding_image_layout_image)
                // The callback redraws the image at this same position, using the view found in
                // the just-built layout.
                item.createView(imageLayout) { drawImage(imageView, i) }
                imageLayout
            }
            is ItemWrapper.Base -> {
                layoutRedId = R.layout.sliding_image_layout
                super.instantiateItem(view, i) as View
            }
        }

    override fun getCount(): Int = items.size

    override fun getItem(i: Int): PhotoFile = items[i].photoFile

    override fun getPhotoList(): List<PhotoFile> = items.map { it.photoFile }

    /**
     * For an upload, this reads the latest `fileRequestData` pushed by the subscription. It is
     * false only while that state is `FILE_NOT_FOUND`.
     */
    override fun fileExists(i: Int): Boolean = when (val item = items[i]) {
        is ItemWrapper.Local -> item.fileRequestData.state != FileRequestData.Attempt.State.FILE_NOT_FOUND
        is ItemWrapper.Base -> true
    }

    override fun destroyItem(container: ViewGroup, i: Int, `object`: Any) {
        (items[i] as? ItemWrapper.Local)?.destroyView()
        super.destroyItem(container, i, `object`)
    }

    /**
     * `photoFile` is fixed at construction. Both subclasses expose it the same way, so `getItem`
     * and `getPhotoList` need no type checks.
     */
    sealed class ItemWrapper(val photoFile: PhotoFile) {
        class Base(photoFile: PhotoFile) : ItemWrapper(photoFile)

        /**
         * Its `photoFile` wraps the `fileUri` present at construction. Later reassignments of
         * `fileRequestData` do not change it.
         */
        class Local(
            var fileRequestData: FileRequestData,
            private val onSubscribe: (Uri, (FileRequestData) -> Unit) -> Disposable?,
            private val onRetryUpload: (FileRequestData) -> Unit,
            private val onRemoveUpload: (FileRequestData) -> Unit
        ) : ItemWrapper(PhotoFile.Local(fileRequestData.fileUri)) {
            /**
             * `Handler()` with no arguments binds to the looper of the thread that builds the
             * adapter. Each upload item gets its own handler.
             */
            private val handler: HandlerDispatcher = Handler().asCoroutineDispatcher("uploading_photo-success_delay_timer")
            /**
             * This holds the pending success-text timeout, so a new timeout can cancel the old
             * one.
             */
            private var handlerDisposable: DisposableHandle? = null
            private var disposable: Disposable? = null
            private var stateView: TextView? = null
            private var progressView: RoundCornerProgressBar? = null
            private var indeterminateView: IndeterminateRoundCornerProgressBar? = null
            private var retryBtn: ImageButton? = null

            fun createView(layout: View, redrawCallback: () -> Unit) {
                stateView = layout.findViewById(R.id.uploading_photo_state_tv)
                progressView = layout.findViewById(R.id.uploading_photo_progress)
                indeterminateView = layout.findViewById(R.id.uploading_photo_indeterminate_progress)
                retryBtn = layout.findViewById(R.id.uploading_photo_retry_upload_btn)
                // The previous state is kept in this local so each update can be compared with the
                // one before it.
                var state = fileRequestData.state
                refreshItemUI(this)
                // `createView` runs again whenever the page is re-instantiated, so any earlier
                // subscription is dropped first to avoid duplicate callbacks.
                disposable?.dispose()
                disposable = onSubscribe.invoke(fileRequestData.fileUri) {
                    fileRequestData = it
                    // The image is redrawn only when the file switches between missing and present
                    when (state) {
                        // Going from `FILE_NOT_FOUND` to `UPLOADING` redraws the image. Going from
                        // `UPLOADING` to `SUCCESS` only refreshes the status views.
                        FileRequestData.Attempt.State.FILE_NOT_FOUND -> {
                            if (it.state != FileRequestData.Attempt.State.FILE_NOT_FOUND) {
                                redrawCallback()
                            }
                        }
                        else -> {
                            if (it.state == FileRequestData.Attempt.State.FILE_NOT_FOUND) {
                                redrawCallback()
                            }
                        }
                    }
                    state = it.state
                    refreshItemUI(this)
                }
            }

            fun destroyView() {
                disposable?.dispose()
                stateView?.text = null
                retryBtn?.setImageDrawable(null)
                stateView = null
                progressView = null
                indeterminateView = null
                retryBtn = null
            }

            /**
             * Every view access is null-safe, so a call after `destroyView` changes nothing. Click
             * listeners capture the `requestData` current at refresh time. The next refresh
             * replaces them, and states that hide the button clear them.
             */
            private fun refreshItemUI(item: Local) {
                val requestData = item.fileRequestData
                val state = requestData.state
                when (state) {
                    FileRequestData.Attempt.State.FILE_NOT_FOUND -> {
                        stateView?.text = state.toString()
                        progressView?.visibility = View.GONE
                        indeterminateView?.visibility = View.GONE
                        retryBtn?.setImageResource(R.drawable.ic_cancel)
                        retryBtn?.setOnClickListener { item.onRemoveUpload.invoke(requestData) }
                        retryBtn?.visibility = View.VISIBLE
                    }
                    FileRequestData.Attempt.State.SUBMITTED -> {
                        stateView?.text = state.toString()
                        progressView?.visibility = View.GONE
                        indeterminateView?.visibility = View.GONE
                        retryBtn?.setImageResource(R.drawable.ic_try_again)
                        retryBtn?.setOnClickListener { item.onRetryUpload.invoke(requestData) }
                        retryBtn?.visibility = View.VISIBLE
                    }
                    FileRequestData.Attempt.State.CONNECTING -> {
                        stateView?.text = state.toString()
                        progressView?.visibility = View.GONE
                        indeterminateView?.visibility = View.VISIBLE
                        retryBtn?.setOnClickListener(null)
                        retryBtn?.visibility = View.GONE
                    }
                    FileRequestData.Attempt.State.UPLOADING -> {
                        stateView?.text = state.toString()
                        retryBtn?.setOnClickListener(null)
                        retryBtn?.visibility = View.GONE
                        // The percentage comes from the last attempt's byte counts: 512 of 2048
                        // bytes written gives 25. Only an `AnimatedRoundCornerProgressBar`
                        // receives the value. With no attempt, the indeterminate bar is shown
                        // instead.
                        requestData.lastAttempt()?.let { attempt ->
                            val progress = attempt.bytesWritten.toDouble() / attempt.contentLength * 100
                            (progressView as? AnimatedRoundCornerProgressBar)?.progress = progress.toFloat()
                            progressView?.visibility = View.VISIBLE
                            indeterminateView?.visibility = View.GONE
                        } ?: run {
                            progressView?.visibility = View.GONE
                            indeterminateView?.visibility = View.VISIBLE
                        }
                    }
                    FileRequestData.Attempt.State.SUCCESS -> {
                        // A positive remaining time shows the state text and schedules a later
                        // refresh. Once the time has run out, the text is hidden.
                        getSuccessDurationMillis().takeIf { it > 0 }?.let {
                            stateView?.text = state.toString()
                            stateView?.visibility = View.VISIBLE
                            handleSuccessTextShowDurationUI()
                        } ?: run {
                            stateView?.visibility = View.GONE
                        }
                        progressView?.visibility = View.GONE
                        indeterminateView?.visibility = View.GONE
                        retryBtn?.setOnClickListener(null)
                        retryBtn?.visibility = View.GONE
                    }
                    FileRequestData.Attempt.State.ERROR -> {
                        stateView?.text = state.toString()
                        progressView?.visibility = View.GONE
                        indeterminateView?.visibility = View.GONE
                        retryBtn?.setImageResource(R.drawable.ic_try_again)
                        retryBtn?.setOnClickListener { item.onRetryUpload.invoke(requestData) }
                        retryBtn?.visibility = View.VISIBLE
                    }
                    else -> {
                    }
                }
            }

            // Refreshes the UI once the success text has been shown long enough
            private fun handleSuccessTextShowDurationUI() {
                // Cancelling the previous timeout leaves at most one pending. When the timeout
                // fires, `refreshItemUI` recomputes the remaining time and normally takes the
                // hiding branch.
                handlerDisposable?.dispose()
                // The timer is set only while the state is still `SUCCESS` and time remains. It
                // runs the refresh on the main dispatcher.
                getSuccessDurationMillis()
                    .takeIf { fileRequestData.state == FileRequestData.Attempt.State.SUCCESS }
                    ?.takeIf { it > 0 }
                    ?.let { millis ->
                        handlerDisposable = handler.invokeOnTimeout(millis, Runnable { refreshItemUI(this) }, Dispatchers.Main)
                    }
            }

            /**
             * The result is the remaining show time: start plus `SUCCESS_TEXT_SHOW_DURATION` minus
             * now. For example, a completion 2000 ms ago with a 3000 ms duration leaves 1000. When
             * `completed` is null, the creation time is used as the start.
             */
            private fun getSuccessDurationMillis(): Long {
                val start = (fileRequestData.completed ?: fileRequestData.created).time
                val end = Calendar.getInstance().time.time
                return start + UploadingPhotoItem.SUCCESS_TEXT_SHOW_DURATION - end
            }
        }
    }
}
