/*
 * Shows one row per RealmModel with the hotel name and the realm in parentheses, and reports a
 * tapped row to chooseRealmListener. The list can be replaced at any time through updateList.
 */
package si.peldero.facility.login

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import si.peldero.common.models.RealmModel
import si.peldero.facility.R

class ChooseRealmListAdapter(
        val chooseRealmListener: ChooseRealmListener,
        private var realms: List<RealmModel>
) : RecyclerView.Adapter<ChooseRealmListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal val realmName: TextView = view.findViewById(R.id.realm_name)
        internal val hotelName: TextView = view.findViewById(R.id.hotel_name)
    }

    override fun onCreateViewHolder(
            viewGroup: ViewGroup,
            viewType: Int
    ): ChooseRealmListAdapter.ViewHolder {

        val view =
                LayoutInflater.from(viewGroup.context).inflate(
                        R.layout.choose_realm_adapter_row,
                        viewGroup,
                        false
                )

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return realms.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val realmModel: RealmModel = realms[position]
        viewHolder.hotelName.text = realmModel.hotelName
        // Wraps the realm in brackets, so realm "abc" is displayed as "(abc)".
        viewHolder.realmName.text = "(${realmModel.realm})"

        // The click handler captures this row's model, so a tap reports the realm that was bound
        // here.
        viewHolder.itemView.setOnClickListener {
            chooseRealmListener.onRealmChosen(realmModel)
        }
    }

    /**
     * Swaps the list reference and redraws every row, since no per-item changes are computed.
     */
    fun updateList(list: List<RealmModel>){
        realms = list
        notifyDataSetChanged()
    }
}
