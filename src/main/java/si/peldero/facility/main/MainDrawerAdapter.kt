/*
 * Lists drawer entries in a RecyclerView, letting each entry's MenuDrawerItem decide the view
 * type, layout, view holder and its own binding, then putting the entry's title, icon and click on
 * top. Entries whose items report the same type share one layout.
 */
package si.peldero.facility.main

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.mikepenz.materialdrawer.model.AbstractBadgeableDrawerItem

import si.peldero.facility.MenuDrawerItem
import si.peldero.facility.R

/**
 * One drawer row. icon is anything Glide loads: the menu's icon address or a drawable id.
 */
class MainDrawerEntry(
    val identifier: Long,
    val title: String,
    val icon: Any?,
    val item: MenuDrawerItem,
    val onClick: () -> Unit
)

/**
 * The MenuDrawerItem binds its counts and switch; the title, icon and click are bound here.
 */
class MainDrawerAdapter(private val entries: List<MainDrawerEntry>) : RecyclerView.Adapter<AbstractBadgeableDrawerItem.ViewHolder>() {

    override fun getItemViewType(position: Int): Int = entries[position].item.getType()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractBadgeableDrawerItem.ViewHolder {
        // viewType always comes from getItemViewType, so an entry with that type exists; the first
        // such entry's item supplies the layout for every entry of that type.
        val item = entries.first { it.item.getType() == viewType }.item
        return item.getViewHolder(LayoutInflater.from(parent.context).inflate(item.getLayoutRes(), parent, false))
    }

    override fun onBindViewHolder(holder: AbstractBadgeableDrawerItem.ViewHolder, position: Int) {
        val entry = entries[position]
        // The item binds first, so the title, icon and click listener set below replace whatever
        // it set on those views.
        entry.item.bindView(holder, mutableListOf())
        holder.itemView.findViewById<TextView>(R.id.material_drawer_name)?.text = entry.title
        holder.itemView.findViewById<ImageView>(R.id.material_drawer_icon)?.let { Glide.with(it).load(entry.icon).into(it) }
        holder.itemView.setOnClickListener { entry.onClick() }
    }

    override fun getItemCount(): Int = entries.size
}
