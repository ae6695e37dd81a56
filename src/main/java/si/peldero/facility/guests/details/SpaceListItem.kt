/*
 * Renders one guest reservation as a row: the stay-duration text, then a three-column grid of
 * space items, then an optional notes section. The item's model is its list of SpaceItem entries.
 * On each bind these are pushed into a FastItemAdapter owned by the view holder, and the
 * reservation is held beside the model.
 */
package si.peldero.facility.guests.details

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.FastItemAdapter
import com.mikepenz.fastadapter.items.ModelAbstractItem
import si.peldero.common.models.Reservation
import si.peldero.facility.R
import si.peldero.facility.spaces.OnSpaceItemClicked
import si.peldero.facility.spaces.SpaceItem
import si.peldero.facility.util.getDateLocale
import si.peldero.facility.util.getStayDurationText

class SpaceListItem(spaceItems: MutableList<SpaceItem>,
                    val reservation: Reservation,
                    private val onSpaceItemClicked: OnSpaceItemClicked): ModelAbstractItem<List<SpaceItem>, SpaceListItem.ViewHolder>(spaceItems) {

    /**
     * FastAdapter calls this with the view inflated from layoutRes.
     */
    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    override val layoutRes: Int
        get() = R.layout.guest_space_list_item_layout

    /**
     * This id marks the item's view type, so holders are recycled only among SpaceListItem rows.
     */
    override val type: Int
        get() = R.id.guest_space_list_item_id

    class ViewHolder(view: View) : FastAdapter.ViewHolder<SpaceListItem>(view) {
        private val reservationDate = view.findViewById(R.id.reservation_date) as TextView
        private val recyclerView = view.findViewById(si.peldero.common.R.id.recycler_view) as RecyclerView
        private val separator = view.findViewById(R.id.view5) as View
        private val notesTitle = view.findViewById(R.id.notes_title) as TextView

        private val notes = view.findViewById(R.id.notes) as TextView
        /**
         * Each holder owns a single adapter, created on first use in init and kept across binds.
         */
        private val fastAdapter : FastItemAdapter<SpaceItem> by lazy {
            FastItemAdapter<SpaceItem>()
        }

        init {
            // Set up the recyclerview.
            recyclerView.adapter = fastAdapter
            // Three columns; for example, five spaces lay out as a row of 3 and a row of 2.
            recyclerView.layoutManager = GridLayoutManager(recyclerView.context, 3)
        }

        override fun bindView(item: SpaceListItem, payloads: List<Any>) {
            val context = itemView.context
            val locale = context.getDateLocale()

            reservationDate.text = item.reservation.getStayDurationText(locale)
            // set replaces the adapter's contents, so a recycled holder does not keep the previous
            // reservation's spaces.
            fastAdapter.set(item.model)

            for (trace in item.reservation.traces) {
                trace.message
            }

            val notesText = ""

            // The notes body, its title and the separator are shown or hidden together, so no
            // empty heading or divider is left behind.
            if(notesText.isEmpty()) {
                notes.visibility = View.GONE
                notesTitle.visibility = View.GONE
                separator.visibility = View.GONE
            } else{
                notes.visibility = View.VISIBLE
                notesTitle.visibility = View.VISIBLE
                separator.visibility = View.VISIBLE
            }

            notes.text = notesText
        }

        /**
         * Nothing needs releasing, because the nested adapter is overwritten on the next bind.
         */
        override fun unbindView(item: SpaceListItem) {
        }
    }
}
