/*
 * Binds a questionnaire header row and animates its arrow on expand and collapse. The arrow sits
 * at 180 degrees when expanded and 0 when collapsed. The title, arrow and row all take their
 * activated state from isExpanded. A click hands both the item and this holder to the item's
 * listener.
 */
package si.peldero.facility.questionnaires.questions.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import si.peldero.facility.R
import si.peldero.facility.common.list.AbstractParentViewHolder

class QuestionnaireViewHolder(view: View) : AbstractParentViewHolder<QuestionnaireDataItem>(view) {

    private val questionnaireTitle = view.findViewById<TextView>(R.id.item_questionnaire_title)
    private val arrow = view.findViewById<ImageView>(R.id.arrow)

    override fun onBind(position: Int, item: QuestionnaireDataItem, payloads: List<Any>) {
        questionnaireTitle.isActivated = item.isExpanded
        questionnaireTitle.text = item.titleText

        arrow.clearAnimation()
        arrow.isActivated = item.isExpanded
        // Rotation is set directly, without animation, so a rebound row shows its current state at
        // once.
        arrow.rotation = if (item.isExpanded) 180f else 0f

        itemView.isActivated = item.isExpanded

        itemView.setOnClickListener { item.onClickListener.invoke(item, this) }
    }

    override fun onExpand() = toggle(true)
    override fun onCollapse() = toggle(false)

    override fun onDestroy() {
        questionnaireTitle.text = null
        itemView.setOnClickListener(null)
    }

    /**
     * Animates to the same angles that onBind sets directly, so animated and rebound rows end in
     * the same position.
     */
    private fun toggle(expand: Boolean) {
        ViewCompat.animate(arrow)
            .rotation(if (expand) 180f else 0f)
            .start()
    }
}
