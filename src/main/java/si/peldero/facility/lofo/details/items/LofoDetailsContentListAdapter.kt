/*
 * A plain RecyclerView adapter that inflates one row layout per LofoContentItem. Each row is
 * filled with its icon drawable, its title string resource and its description text. A separator
 * border is drawn under every row except the last. Rows come straight from the list given at
 * construction, by position.
 */
package si.peldero.facility.lofo.details.items

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import si.peldero.facility.R

class LofoDetailsContentListAdapter(
    private val contentItems: List<LofoContentItem>) :
    RecyclerView.Adapter<LofoDetailsContentListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(
            R.layout.lofo_details_content_list_item_layout,
            viewGroup,
            false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder:ViewHolder, position: Int) {
        val contentItem = contentItems[position]
        viewHolder.icon.setImageResource(contentItem.iconDrawable)
        // The title is an Int, so setText resolves it as a string resource id rather than showing
        // the number.
        viewHolder.title.setText(contentItem.title)
        // An empty description is shown as "/" so the row never appears blank.
        if (contentItem.description.isEmpty()) {
            viewHolder.description.text = "/"
        } else {
            viewHolder.description.text = contentItem.description
        }


        // The border is hidden only on the final position: with 4 items, position 3 hides it and
        // positions 0 to 2 show it. The else branch restores visibility for recycled holders that
        // were last before.
        if (position == (contentItems.size - 1)) {
            viewHolder.border.visibility = View.GONE
        } else {
            viewHolder.border.visibility = View.VISIBLE

        }

    }
    override fun getItemCount(): Int {
        return contentItems.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal val title: TextView =
            view.findViewById(R.id.content_title)
        internal val description: TextView =
            view.findViewById(R.id.content_description)
        internal val icon: ImageView =
            view.findViewById(R.id.icon)

        internal val border: View =
            view.findViewById(R.id.border)

    }

}
