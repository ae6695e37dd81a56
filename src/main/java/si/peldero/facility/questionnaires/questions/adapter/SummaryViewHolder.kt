/*
 * Binds a SummaryDataItem's three counts as plain numbers into the header's text views and routes
 * clicks on the whole row to the item's listener. onDestroy undoes that binding.
 */
package si.peldero.facility.questionnaires.questions.adapter

import android.view.View
import android.widget.TextView
import si.peldero.facility.R
import si.peldero.facility.common.list.AbstractParentViewHolder

class SummaryViewHolder(view: View) : AbstractParentViewHolder<SummaryDataItem>(view) {
    private val commentCountView: TextView = view.findViewById(R.id.item_questionnaire_header_comment_count)
    private val severityCountView: TextView = view.findViewById(R.id.item_questionnaire_header_severity_count)
    private val filesCountView: TextView = view.findViewById(R.id.item_questionnaire_header_files_count)

    override fun onBind(position: Int, item: SummaryDataItem, payloads: List<Any>) {
        commentCountView.text = item.commentCount.toString()
        severityCountView.text = item.severityCount.toString()
        filesCountView.text = item.filesCount.toString()
        // Replaced on every bind, so a click reports the item bound most recently rather than one
        // from an earlier bind.
        itemView.setOnClickListener { item.onClickListener(item, this) }
    }

    override fun onDestroy() {
        // Clearing the texts and the click listener drops the row's hold on the old item and its
        // lambda.
        commentCountView.text = null
        severityCountView.text = null
        filesCountView.text = null
        itemView.setOnClickListener(null)
    }

    override fun onExpand() {
    }

    override fun onCollapse() {
    }
}
