/*
 * Shows the upload status of a locally added attachment in a list row, on top of the remote
 * attachment row it extends. On each bind the row is drawn from the current upload state, then a
 * subscription to updates for the file's URI redraws it on every change. The base row is rebound
 * when the file goes missing or reappears. After a successful upload the state text stays visible
 * only until a window after completion ends, and a delayed refresh on the main looper hides it.
 * onDestroy releases both the subscription and the timer.
 */
package si.peldero.facility.assignment.detailed.item

import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.view.isVisible
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.akexorcist.roundcornerprogressbar.indeterminate.IndeterminateRoundCornerProgressBar
import io.reactivex.disposables.Disposable
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.android.asCoroutineDispatcher
import si.peldero.common.models.common.PhotoFile
import si.peldero.facility.R
import si.peldero.facility.common.upload.UploadingPhotoItem
import si.peldero.network.upload.FileRequestData
import si.peldero.network.upload.FileRequestData.Attempt.State

/**
 * onSubscribe receives the file URI and an update callback, and returns a Disposable that this
 * holder keeps and disposes itself.
 */
internal class AssignmentDetailedAttachmentLocalViewHolder(
    view: View,
    private val onSubscribe: (Uri, (FileRequestData) -> Unit) -> Disposable,
    val onRetryUpload: (FileRequestData) -> Unit,
    val onRemoveUpload: (FileRequestData) -> Unit,
    onClickListener: (PhotoFile) -> Unit,
    fileExists: (AssignmentDetailedAttachmentItem) -> Boolean = { true },
    showType: (AssignmentDetailedAttachmentItem) -> Boolean = { true },
    itemMargin: Int,
    sharedPreferences: SharedPreferences
) : AssignmentDetailedAttachmentRemoteViewHolder(
    view = view,
    onClickListener = onClickListener,
    fileExists = fileExists,
    showType = showType,
    itemMargin = itemMargin,
    sharedPreferences = sharedPreferences
) {

    // Uploading Status UI
    private val stateView: TextView = view.findViewById(R.id.state_view)
    private val retryView: ImageButton = view.findViewById(R.id.retry_view)
    private val progressView: RoundCornerProgressBar = view.findViewById(R.id.progress_view)
    private val indeterminateView: IndeterminateRoundCornerProgressBar = view.findViewById(R.id.indeterminate_progress_view)

    // Subscriptions
    private var disposable: Disposable? = null
    // Dispatcher over a main-looper Handler, used only to schedule the delayed refresh that ends
    // the success text.
    private val handler = Handler(Looper.getMainLooper()).asCoroutineDispatcher("uploading_photo-success_delay_timer")
    // Pending success-text timer; disposing it cancels the scheduled refresh.
    private var handlerDisposable: DisposableHandle? = null

    // Expects only Local items; the cast throws for any other item type.
    override fun onBind(position: Int, item: AssignmentDetailedAttachmentItem, payloads: List<Any>) {
        val uploadingPhoto = item as AssignmentDetailedAttachmentItem.Local
        val fileRequestData = uploadingPhoto.fileRequestData

        // Captured before subscribing so the callback can detect a change into or out of
        // FILE_NOT_FOUND.
        var oldState = fileRequestData.state

        // The base row is bound first, so the status views drawn next sit on a fully bound row.
        super.onBind(position, item, payloads)
        refreshUI(fileRequestData)

        // Holders are reused, so the previous item's subscription is dropped first; otherwise its
        // updates would keep redrawing this row.
        disposable?.dispose()
        disposable = onSubscribe(fileRequestData.fileUri) { newFileRequestData ->

            when (oldState) {
                // The base row is rebound only on a transition, for example FILE_NOT_FOUND to
                // UPLOADING, or UPLOADING to FILE_NOT_FOUND; updates within the same group only
                // refresh the status views.
                State.FILE_NOT_FOUND -> {
                    if(newFileRequestData.state != State.FILE_NOT_FOUND)
                        super.onBind(position, item, payloads)
                }
                else->{
                    if(newFileRequestData.state == State.FILE_NOT_FOUND)
                        super.onBind(position, item, payloads)
                }
            }

            oldState = fileRequestData.state

            refreshUI(newFileRequestData)
        }
    }

    // Cancels the subscription and the timer so no callback updates the row after it is destroyed.
    override fun onDestroy() {
        disposable?.dispose()
        disposable = null
        handlerDisposable?.dispose()
        handlerDisposable = null
        stateView.text = null
        super.onDestroy()
    }

    // Every handled branch sets the visibility of all five status views, so nothing from the
    // previously drawn state stays on screen.
    private fun refreshUI(fileRequestData: FileRequestData){
        when (val state = fileRequestData.state) {
            State.FILE_NOT_FOUND -> {
                stateView.text = "$state"
                stateView.isVisible = true
                progressView.isVisible = false
                indeterminateView.isVisible = false
                errorView.isVisible = true
                // A missing file gets a cancel icon that removes the upload, while SUBMITTED and
                // ERROR get a retry icon.
                retryView.setImageResource(R.drawable.ic_cancel)
                retryView.setOnClickListener { onRemoveUpload(fileRequestData) }
                retryView.isVisible = true
            }
            State.SUBMITTED -> {
                stateView.text = "$state"
                stateView.isVisible = true
                progressView.isVisible = false
                indeterminateView.isVisible = false
                errorView.isVisible = false
                retryView.setImageResource(R.drawable.ic_try_again)
                retryView.setOnClickListener { onRetryUpload(fileRequestData) }
                retryView.isVisible = true
            }
            State.CONNECTING -> {
                stateView.text = "$state"
                stateView.isVisible = true
                progressView.isVisible = false
                indeterminateView.isVisible = true
                errorView.isVisible = false
                retryView.setOnClickListener(null)
                retryView.isVisible = false
            }
            State.UPLOADING -> {
                stateView.text = "$state"
                stateView.isVisible = true
                errorView.isVisible = false
                retryView.setOnClickListener(null)
                retryView.isVisible = false
                fileRequestData.lastAttempt()?.let { lastAttempt ->

                    val progress = (lastAttempt.bytesWritten.toDouble() / lastAttempt.contentLength.toDouble() * 100).toFloat()
                    progressView.progress = progress
                    progressView.isVisible = true
                    indeterminateView.isVisible = false
                } ?: run {
                    progressView.isVisible = false
                    indeterminateView.isVisible = true
                }
            }
            State.SUCCESS -> {
                val successDurationMillis = getSuccessDurationMillis(fileRequestData)
                // A positive value means the success window is still open, so the text is shown
                // and a timer is set to end it.
                if(successDurationMillis > 0){
                    stateView.text = "$state"
                    stateView.isVisible = true
                    handleSuccessTextShowDurationUI(fileRequestData)
                } else {
                    stateView.isVisible = false
                }
                progressView.isVisible = false
                indeterminateView.isVisible = false
                errorView.isVisible = false
                retryView.setOnClickListener(null)
                retryView.isVisible = false
            }
            State.ERROR -> {
                stateView.text = "$state"
                stateView.isVisible = true
                progressView.isVisible = false
                indeterminateView.isVisible = false
                errorView.isVisible = true
                retryView.setImageResource(R.drawable.ic_try_again)
                retryView.setOnClickListener { onRetryUpload(fileRequestData) }
                retryView.isVisible = true
            }
            else -> {}
        }
    }

    // Replaces any pending timer so that only one delayed refresh exists per row.
    private fun handleSuccessTextShowDurationUI(fileRequestData: FileRequestData){

        handlerDisposable?.dispose()

        val successDurationMillis =
            if (fileRequestData.state == State.SUCCESS) getSuccessDurationMillis(fileRequestData) else null
        successDurationMillis?.let {
            if (successDurationMillis > 0) {
                // When the delay ends, refreshUI recomputes the remaining time, now zero or less,
                // so it hides the text and schedules nothing further.
                handlerDisposable = handler.invokeOnTimeout(successDurationMillis, Runnable {
                    refreshUI(fileRequestData)
                }, Dispatchers.Main)
            }
        }
    }

    // Milliseconds left in the success window, counted from completion or from creation when
    // completed is null. For example, if the constant is 3000 and completion was 1000 ms ago, the
    // result is 2000; it turns negative once the window has passed.
    private fun getSuccessDurationMillis(data: FileRequestData): Long{
        val completedPlusSuccessTextShowDuration: Long =
            (data.completed ?: data.created).time + UploadingPhotoItem.SUCCESS_TEXT_SHOW_DURATION
        return completedPlusSuccessTextShowDuration - Calendar.getInstance().time.time
    }

    companion object{
        private val successDurationMillis = TimeUnit.SECONDS.toMillis(2)
    }
}
