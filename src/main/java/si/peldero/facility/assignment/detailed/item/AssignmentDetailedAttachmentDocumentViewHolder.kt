/*
 * Binds one cell of the attachment grid. It sets side margins from the item's row position, then
 * either fills a document card or hides the card while keeping its space. Card and download-button
 * clicks pass the item's UserFile to the two callbacks, and onDestroy clears text, image and
 * listeners.
 */
package si.peldero.facility.assignment.detailed.item

import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.view.isInvisible
import androidx.core.view.isVisible

import si.peldero.common.models.UserFile
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListAdapter
import si.peldero.facility.util.showIf

class AssignmentDetailedAttachmentDocumentViewHolder(
    view: View,
    private val onClickListener: (UserFile) -> Unit,
    private val onDownloadListener: (UserFile) -> Unit,
    private val itemMargin: Int,
) : FlexListAdapter.ViewHolder<AssignmentDetailedAttachmentItem>(view) {

    private val cardView: CardView = view.findViewById(R.id.item_assignment_details_documents_item)
    private val documentIcon: ImageView = view.findViewById(R.id.document)
    private val documentName: TextView = view.findViewById(R.id.document_name)
    private val documentDownload: ImageButton = view.findViewById(R.id.document_download_btn)

    override fun onBind(position: Int, item: AssignmentDetailedAttachmentItem, payloads: List<Any>) {
        // The cast throws unless the parent supplies MarginLayoutParams. Both margins are always
        // reassigned, so a recycled view drops its old margins; a row's only item, first and last,
        // gets itemMargin on both sides.
        itemView.layoutParams = (itemView.layoutParams as ViewGroup.MarginLayoutParams).apply {
            marginStart = if (item.firstInRow) itemMargin else 0
            marginEnd = if (item.lastInInRow) itemMargin else 0
        }

        // Uses invisible rather than gone, so a non-document item still fills its grid slot.
        cardView.isInvisible = item !is AssignmentDetailedAttachmentItem.Document

        if (item is AssignmentDetailedAttachmentItem.Document) {
            documentName.text = item.documentName
            documentIcon.setImageResource(item.imageResId)
            documentDownload.showIf { (item as AssignmentDetailedAttachmentItem.Document).canDownload }
            documentDownload.setOnClickListener {
                onDownloadListener((item as AssignmentDetailedAttachmentItem.Document).userFile)
            }

            cardView.setOnClickListener {
                onClickListener((item as AssignmentDetailedAttachmentItem.Document).userFile)
            }
        } else {
            // Hides any button left visible from an earlier Document bind of this recycled view.
            documentDownload.isVisible = false
        }
    }

    override fun onDestroy() {
        documentName.text = null
        documentIcon.setImageDrawable(null)
        documentDownload.setOnClickListener(null)
        cardView.setOnClickListener(null)
    }

}
