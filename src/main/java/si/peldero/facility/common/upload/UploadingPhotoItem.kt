/*
 * Shows a photo that is being uploaded, with the upload's state, progress and a retry or remove
 * button laid over it. When a ViewHolder binds an item, it draws the current state through
 * refreshUI and subscribes through onSubscribe with an UploadingPhotoItemBindCallback. Each
 * FileRequestData the subscription emits is stored on the item. The photo part is rebound only
 * when the file flips between found and not found, and then the overlay is refreshed. A SUCCESS
 * state posts a delayed runnable that hides the success text later. Unbinding or rebinding the
 * holder disposes its subscription and cancels that runnable. The small private classes at the end
 * are the getters, listeners and callbacks the holder uses.
 */
package si.peldero.facility.common.upload

import android.content.SharedPreferences
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.view.isVisible
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.akexorcist.roundcornerprogressbar.indeterminate.IndeterminateRoundCornerProgressBar
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.disposables.Disposable
import kotlin.jvm.internal.Ref
import si.peldero.common.models.common.PhotoFile
import si.peldero.facility.R
import si.peldero.network.upload.FileRequestData
import si.peldero.network.upload.FileRequestData.Attempt.State

/**
 * Photo item of a file being uploaded: shows the upload state over the photo and follows the upload
 * through onSubscribe while bound.
 */
open class UploadingPhotoItem(
    var fileRequestData: FileRequestData,
    sharedPreferences: SharedPreferences,
    internal val onSubscribe: (Uri, (FileRequestData) -> Unit) -> Disposable,
    internal val onRetryUpload: (FileRequestData) -> Unit,
    internal val onRemoveUpload: (FileRequestData) -> Unit,
    onClickItem: (UploadingPhotoItem) -> Unit
) : PhotoItem<PhotoFile>(PhotoFile.Local(fileRequestData.fileUri), sharedPreferences, UploadingPhotoItemClickAdapter(onClickItem)) {

    /** The upload subscription of the holder that bound this item last. */
    var disposable: Disposable? = null

    /**
     * The view type id lets the adapter keep these rows apart from plain photo rows when recycling
     * holders.
     */
    override val type: Int
        get() = R.id.uploading_photo_item_type

    override val layoutRes: Int
        get() = R.layout.uploading_photo_item

    /**
     * The holder must be built on the uploading_photo_item layout, whose root the view getters
     * cast to UploadingPhotoView.
     */
    override fun getViewHolder(v: View): FastAdapter.ViewHolder<out IItem<out RecyclerView.ViewHolder>> =
        ViewHolder<UploadingPhotoItem>(v)

    /**
     * Being an inner class gives the holder access to the outer item; V lets subclasses bind their
     * own item types.
     */
    open inner class ViewHolder<V : UploadingPhotoItem>(view: View) : PhotoItem<PhotoFile>.ViewHolder<V>(view) {

        // lazy runs the getter once, on first access, and the result is cached for the holder's
        // lifetime.
        open val uploadingPhotoView: UploadingPhotoView by lazy(UploadingPhotoItemUploadingPhotoViewGetter(this))

        // Every child view is reached through uploadingPhotoView, so all of them depend on that
        // cast succeeding.
        override val photoView: PhotoView by lazy(UploadingPhotoItemPhotoViewGetter(this))
        internal val stateView: TextView by lazy(UploadingPhotoItemStateViewGetter(this))
        internal val retryView: ImageButton by lazy(UploadingPhotoItemRetryViewGetter(this))
        internal val progressView: RoundCornerProgressBar by lazy(UploadingPhotoItemProgressViewGetter(this))
        internal val indeterminateView: IndeterminateRoundCornerProgressBar by lazy(UploadingPhotoItemIndeterminateViewGetter(this))

        /**
         * The item bound last; refreshes triggered later read it.
         */
        internal lateinit var item: UploadingPhotoItem

        // This is the holder's own subscription; item.disposable only mirrors the latest one, and
        // the holder is what disposes it.
        private var disposable: Disposable? = null
        // A single runnable instance per holder lets removeCallbacks cancel exactly the refresh
        // that refreshUI posted.
        private val successRefresh = UploadingPhotoItemSuccessRefreshRunnable(this)

        override fun bindView(item: V, payloads: List<Any>) {
            // item is assigned before anything else, so a success refresh that fires later reads
            // the item bound now.
            this.item = item
            super.bindView(item, payloads)
            // The overlay is drawn from the current data before the subscription delivers anything
            // new.
            refreshUI(item)

            // A recycled holder still follows the previous item's upload, so that is dropped first.
            disposable?.dispose()
            // The Ref holds the last seen state and is shared with the callback, which updates it
            // across emissions.
            val state = Ref.ObjectRef<State>().apply { element = item.fileRequestData.state }
            // The callback captures this bind's payloads, so a later photo rebind reuses them.
            disposable = item.onSubscribe(item.fileRequestData.fileUri, UploadingPhotoItemBindCallback(this, item, state, payloads))
            // The item records the subscription too, so code holding only the item can reach it.
            item.disposable = disposable
        }

        /**
         * Binds the photo part again, without subscribing anew.
         */
        @Suppress("UNCHECKED_CAST")
        internal fun bindViewWithPayloads(item: UploadingPhotoItem, payloads: List<Any>) = super.bindView(item as V, payloads)

        override fun unbindView(item: V) {
            // Disposing here stops emissions from reaching a holder that may be reused for another
            // item.
            disposable?.dispose()
            disposable = null
            // The pending success refresh is cancelled so it can't redraw a recycled holder.
            itemView.removeCallbacks(successRefresh)
            stateView.text = null
            super.unbindView(item)
        }

        // Reports the file as missing only in the FILE_NOT_FOUND state; every other state counts
        // as found.
        override fun fileExists(item: V) = item.fileRequestData.state != State.FILE_NOT_FOUND

        internal fun refreshUI(item: UploadingPhotoItem) {
            val fileRequestData = item.fileRequestData
            // The old refresh is cancelled first, so at most one success refresh is pending at a
            // time, whatever the new state is.
            itemView.removeCallbacks(successRefresh)
            // The shown text is the state's string form, "$state".
            when (val state = fileRequestData.state) {
                State.FILE_NOT_FOUND -> {
                    showState("$state", progress = false, indeterminate = false, error = true)
                    // A missing file cannot be retried, so the button removes the upload instead.
                    retryView.setImageResource(R.drawable.ic_cancel)
                    retryView.setOnClickListener(UploadingPhotoItemRemoveClickListener(item, fileRequestData))
                    retryView.isVisible = true
                }
                // A submitted upload that hasn't started can be retried by hand.
                State.SUBMITTED -> {
                    showState("$state", progress = false, indeterminate = false, error = false)
                    retryView.setImageResource(R.drawable.ic_try_again)
                    retryView.setOnClickListener(UploadingPhotoItemRetryClickListener(item, fileRequestData))
                    retryView.isVisible = true
                }
                // While connecting no byte counts exist, so only the indeterminate bar is shown.
                State.CONNECTING -> {
                    showState("$state", progress = false, indeterminate = true, error = false)
                    hideRetry()
                }
                State.UPLOADING -> {
                    // Without an attempt no ratio is known, so the indeterminate bar is shown.
                    val lastAttempt = fileRequestData.lastAttempt()
                    showState("$state", progress = lastAttempt != null, indeterminate = lastAttempt == null, error = false)
                    lastAttempt?.let {
                        // Example: 512 bytes written of 2048 give 512 / 2048 * 100 = 25.0 on the
                        // bar.
                        progressView.progress = (it.bytesWritten.toDouble() / it.contentLength.toDouble() * 100).toFloat()
                    }
                    hideRetry()
                }
                State.SUCCESS -> {
                    // The success text is shown for SUCCESS_TEXT_SHOW_DURATION after completion,
                    // then a refresh hides it.
                    val remaining = (fileRequestData.completed ?: fileRequestData.created).time + SUCCESS_TEXT_SHOW_DURATION - System.currentTimeMillis()
                    showState("$state", progress = false, indeterminate = false, error = false)
                    // showState has just made the text visible; this hides it again once the
                    // success window has passed.
                    stateView.isVisible = remaining > 0
                    if (remaining > 0) itemView.postDelayed(successRefresh, remaining)
                    hideRetry()
                }
                // An error keeps the error view visible and offers a retry.
                State.ERROR -> {
                    showState("$state", progress = false, indeterminate = false, error = true)
                    retryView.setImageResource(R.drawable.ic_try_again)
                    retryView.setOnClickListener(UploadingPhotoItemRetryClickListener2(item, fileRequestData))
                    retryView.isVisible = true
                }
            }
        }

        // Every state goes through here, so the visibility of the state text and the bars is
        // always set together.
        private fun showState(text: String, progress: Boolean, indeterminate: Boolean, error: Boolean) {
            stateView.text = text
            stateView.isVisible = true
            progressView.isVisible = progress
            indeterminateView.isVisible = indeterminate
            // errorView is not declared in this class.
            errorView.isVisible = error
        }

        // Clearing the listener as well as hiding the button means it holds no stale item or data.
        private fun hideRetry() {
            retryView.setOnClickListener(null)
            retryView.isVisible = false
        }
    }

    companion object {
        /**
         * How long, in milliseconds after completion, the success state stays shown.
         */
        const val SUCCESS_TEXT_SHOW_DURATION = 2000L
    }
}

/**
 * Follows one holder's subscription. It is created per bind with the state seen at bind time, so
 * the first emission is compared against that state.
 */
private class UploadingPhotoItemBindCallback(
    private val holder: UploadingPhotoItem.ViewHolder<*>,
    private val item: UploadingPhotoItem,
    private val state: Ref.ObjectRef<FileRequestData.Attempt.State>,
    private val payloads: List<Any>
) :
    (FileRequestData) -> Unit {
        /**
         * Stores the new data on the item first, so both the rebind and refreshUI read it.
         */
        override fun invoke(it: FileRequestData) {
        item.fileRequestData = it
        // Rebind the whole view only when the file switches between found and not found
        when (state.element) {
            // For example, a previous state of FILE_NOT_FOUND followed by any other state rebinds,
            // and so does the reverse. Two calls in a row with the same state only refresh.
            FileRequestData.Attempt.State.FILE_NOT_FOUND -> if (it.state != FileRequestData.Attempt.State.FILE_NOT_FOUND) holder.bindViewWithPayloads(
                item,
                payloads
            )
            else -> if (it.state == FileRequestData.Attempt.State.FILE_NOT_FOUND) holder.bindViewWithPayloads(
                item,
                payloads
            )
        }
        // Updated after the comparison, so the next callback compares against this state.
        state.element = it.state
        // The overlay is refreshed after any rebind, so it is drawn on top of the rebound photo
        // state.
        holder.refreshUI(item)
    }
}

/**
 * The lazy delegate calls this once per holder, so the view it returns is cached by the holder.
 */
private class UploadingPhotoItemIndeterminateViewGetter(private val holder: UploadingPhotoItem.ViewHolder<*>) :
    () -> IndeterminateRoundCornerProgressBar {
        /**
         * Fetches the view on each call, because the property behind it runs findViewById every
         * time.
         */
        override fun invoke(): IndeterminateRoundCornerProgressBar {
        return holder.uploadingPhotoView.indeterminateView
    }
}

/**
 * Used by the overridden photoView, so the parent class's photo logic works on the view inside the
 * uploading layout.
 */
private class UploadingPhotoItemPhotoViewGetter(private val holder: UploadingPhotoItem.ViewHolder<*>) :
    () -> PhotoView {
        /**
         * Resolved on every call and never cached in this object.
         */
        override fun invoke(): PhotoView {
        return holder.uploadingPhotoView.photoView
    }
}

private class UploadingPhotoItemProgressViewGetter(private val holder: UploadingPhotoItem.ViewHolder<*>) :
    () -> RoundCornerProgressBar {
        /**
         * Resolved on every call and never cached in this object.
         */
        override fun invoke(): RoundCornerProgressBar {
        return holder.uploadingPhotoView.progressView
    }
}

/**
 * Set only for FILE_NOT_FOUND, where the button shows a cancel icon and removes the upload.
 */
private class UploadingPhotoItemRemoveClickListener(
    private val item: UploadingPhotoItem,
    private val fileRequestData: FileRequestData
) :
    View.OnClickListener {
        /**
         * Passes the data captured at construction, not what the item holds at click time.
         */
        override fun onClick(v: View) {
        item.onRemoveUpload.invoke(fileRequestData)
    }
}

/**
 * Retry listener for the SUBMITTED state.
 */
private class UploadingPhotoItemRetryClickListener(
    private val item: UploadingPhotoItem,
    private val fileRequestData: FileRequestData
) :
    View.OnClickListener {
        /**
         * Passes the data captured at construction, not what the item holds at click time.
         */
        override fun onClick(v: View) {
        item.onRetryUpload.invoke(fileRequestData)
    }
}

/**
 * Retry listener for the ERROR state; it behaves the same as the SUBMITTED one.
 */
private class UploadingPhotoItemRetryClickListener2(
    private val item: UploadingPhotoItem,
    private val fileRequestData: FileRequestData
) :
    View.OnClickListener {
        /**
         * Passes the data captured at construction, not what the item holds at click time.
         */
        override fun onClick(v: View) {
        item.onRetryUpload.invoke(fileRequestData)
    }
}

/**
 * Resolves the retry button through the holder's UploadingPhotoView.
 */
private class UploadingPhotoItemRetryViewGetter(private val holder: UploadingPhotoItem.ViewHolder<*>) :
    () -> ImageButton {
        /**
         * Resolved on every call and never cached in this object.
         */
        override fun invoke(): ImageButton {
        return holder.uploadingPhotoView.retryView
    }
}

/**
 * Resolves the state text through the holder's UploadingPhotoView.
 */
private class UploadingPhotoItemStateViewGetter(private val holder: UploadingPhotoItem.ViewHolder<*>) :
    () -> TextView {
        /**
         * Resolved on every call and never cached in this object.
         */
        override fun invoke(): TextView {
        return holder.uploadingPhotoView.stateView
    }
}

/**
 * refreshUI posts this on the item view when the state is SUCCESS; removeCallbacks in refreshUI
 * and unbindView cancels it.
 */
private class UploadingPhotoItemSuccessRefreshRunnable(
    private val holder: UploadingPhotoItem.ViewHolder<*>
) :
    Runnable {
        /**
         * Reads holder.item when it runs, so it refreshes whichever item the holder holds then.
         */
        override fun run() {
        holder.refreshUI(holder.item)
    }
}

/**
 * Backs the holder's uploadingPhotoView, which every other getter goes through.
 */
private class UploadingPhotoItemUploadingPhotoViewGetter(private val holder: UploadingPhotoItem.ViewHolder<*>) :
    () -> UploadingPhotoView {
        override fun invoke(): UploadingPhotoView {
        // The holder's itemView must be an UploadingPhotoView, or the cast throws.
        return holder.itemView as UploadingPhotoView
    }
}
