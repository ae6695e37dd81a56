/*
 * Shows a "Comments" card whose body is a nested list built anew on each bind. Every comment is
 * paired with its author by matching userId against the users list. It is wrapped in a
 * LofoCommentItem that also gets the device's date locale and a last-row flag. An add-comment row
 * always follows the comments and receives the callback that is handed the entered comment text.
 */
package si.peldero.facility.lofo.details.items

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.FastItemAdapter
import com.mikepenz.fastadapter.items.AbstractItem
import si.peldero.common.models.FlexUser
import si.peldero.common.models.LofoComment
import si.peldero.common.utils.TranslationUtil
import si.peldero.facility.R
import si.peldero.facility.util.getDateLocale

/**
 * A null comments list is allowed and yields a card holding only the add-comment row.
 */
class LofoCommentsItem(
    private val comments: List<LofoComment>?,
    private val users: List<FlexUser>,
    private val onAddCommentClicked: (commentText: String) -> Unit
) : AbstractItem<LofoCommentsItem.ViewHolder>() {

    override val layoutRes: Int
        get() = R.layout.item_lofo_comments

    override val type: Int
        get() = 2131362712

    override fun getViewHolder(v: View): LofoCommentsItem.ViewHolder {
        return ViewHolder(v)
    }

    class ViewHolder(view: View) : FastAdapter.ViewHolder<LofoCommentsItem>(view) {
        private val title: TextView = view.findViewById(R.id.item_card_header_title)
        private val recyclerView: RecyclerView = view.findViewById(R.id.recyclerView)

        override fun bindView(item: LofoCommentsItem, payloads: List<Any>) {
            // A new adapter is built on each bind, so rows from a previously bound item never
            // carry over into the nested list.
            val itemAdapter = FastItemAdapter<AbstractItem<*>>()
            title.text = TranslationUtil.getString(itemView.context, R.string.comments)
            item.comments?.let { comments ->
                comments.forEachIndexed { i, comment ->
                    // Every comment must have a matching author, otherwise this throws
                    item.users.first { it.id == comment.userId }.let { user ->
                        itemAdapter.add(
                            LofoCommentItem(
                                comment,
                                user,
                                itemView.context.getDateLocale(),
                                i == comments.size - 1
                            )
                        )
                    }
                }
            }

            // Appended after the loop, the add-comment row always sits at the bottom, even when
            // there are no comments.
            itemAdapter.add(LofoCommentAddItem(true, item.onAddCommentClicked))
            recyclerView.layoutManager = LinearLayoutManager(itemView.context)
            recyclerView.adapter = itemAdapter
        }

        override fun unbindView(item: LofoCommentsItem) {

        }

    }
}
