package si.peldero.facility.common.upload

import kotlin.jvm.internal.Ref
import si.peldero.network.upload.FileRequestData

private class UploadingPhotoItemBindCallback(
    private val holder: UploadingPhotoItem.ViewHolder,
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
        holder.refreshUI(item)
    }
}
